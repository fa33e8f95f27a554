package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.utils.tools.PropertyFieldUtils;
import com.ls.pf.base.utils.tools.dbutils.BlobField;
import com.ls.pf.base.utils.tools.exception.UserException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import javax.sql.RowSetMetaData;
import javax.sql.rowset.RowSetProvider;

/**
 * JDBC helpers of the engine. Every SQLException becomes a UserException.
 */
public class DBUtils {

	/**
	 * 取得别名对应的数据库连接，设置为persistence.properties中的&lt;alias&gt;.url、.user、.password
	 */
	public static Connection getConnection(String alias) {
		Properties settings = new Properties();
		try (InputStream in = DBUtils.class.getResourceAsStream("/persistence.properties")) {
			settings.load(in);
			return DriverManager.getConnection(settings.getProperty(alias + ".url"),
					settings.getProperty(alias + ".user"), settings.getProperty(alias + ".password"));
		} catch (IOException | SQLException e) {
			throw new UserException(e);
		}
	}

	/**
	 * A null array binds nothing; a null element binds SQL NULL, a BlobField its bytes, and a
	 * DBParameter is registered as an OUT parameter.
	 */
	private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			if (params[i] instanceof BlobField) {
				ps.setBytes(i + 1, ((BlobField) params[i]).getBytes());
			} else if (params[i] instanceof DBParameter) {
				((CallableStatement) ps).registerOutParameter(i + 1, ((DBParameter) params[i]).sqlType);
			} else {
				ps.setObject(i + 1, params[i]);
			}
		}
	}

	/**
	 * Reads all rows into memory and closes the statement. Each column's name in the metadata is
	 * the label the query gave it, so aliases can be read back by name.
	 */
	public static CachedRowSet executeQuery(Connection con, String sql, Object[] params) {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			setParams(ps, params);
			javax.sql.rowset.CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			try (ResultSet rs = ps.executeQuery()) {
				rows.populate(rs);
			}
			RowSetMetaData data = (RowSetMetaData) rows.getMetaData();
			for (int i = 1; i <= data.getColumnCount(); i++) {
				data.setColumnName(i, data.getColumnLabel(i));
			}
			return (CachedRowSet) Proxy.newProxyInstance(CachedRowSet.class.getClassLoader(),
					new Class[] { CachedRowSet.class }, (proxy, method, args) -> {
						if ("getRowCount".equals(method.getName())) {
							return rows.size();
						}
						try {
							return method.invoke(rows, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
		} catch (SQLException e) {
			throw new UserException(e);
		}
	}

	/**
	 * A statement with a DBParameter is prepared as a call, and each OUT value is put into its
	 * parameter field as the parameter's type.
	 */
	public static int executeUpdate(Connection con, String sql, Object[] params) {
		boolean isCall = params != null && Arrays.stream(params).anyMatch(p -> p instanceof DBParameter);
		try (PreparedStatement ps = isCall ? con.prepareCall(sql) : con.prepareStatement(sql)) {
			setParams(ps, params);
			int count = ps.executeUpdate();
			for (int i = 0; isCall && i < params.length; i++) {
				if (params[i] instanceof DBParameter) {
					DBParameter param = (DBParameter) params[i];
					param.parameter = PropertyFieldUtils.coverTo(((CallableStatement) ps).getObject(i + 1), param.type);
				}
			}
			return count;
		} catch (SQLException e) {
			throw new UserException(e);
		}
	}

	/**
	 * Runs the statement once per row of params and returns one count per row.
	 */
	public static int[] execBatchUpdate(Connection con, String sql, Object[][] params) {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (Object[] row : params) {
				setParams(ps, row);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new UserException(e);
		}
	}
}
