package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.utils.tools.exception.ChainException;
import com.ls.pf.base.utils.tools.exception.UserException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A persistence engine holds one connection per instance, opened lazily from the alias pool or
 * supplied by the caller. It runs entity lifecycle hooks around the shared manager's create,
 * update, delete and load work, and manages transaction state on that connection.
 */
public class PersistentEngine {
	public static final String MYSQL = "mysql";
	public static final String ORACLE = "oracle";
	/**
	 * One manager instance is shared by every engine. The engine passes itself to each call, so
	 * the SQL it builds follows this engine's settings.
	 */
	private static PersistentManage manage = PersistentManage.getInstance();// 持久管理器
	private String alias = DBConstant.DEFAULT_CONNECTION_NAME;// 连接池别名
	private boolean isXA = false;// 是否XA事务
	private Connection con = null;// 数据库连接
	private boolean autoCommit = true;// 事务是否自动提交
	boolean isAppendMode = false;// 当向同一Main对象追加由同一Sub对象集构成的多个在触发器中不同的属性时，通过此标识来指定更新模式为Append模式
	boolean isDistribute = false;// 是否分布式结构编号方式


	/**
	 * 缺省构造函数
	 */
	public PersistentEngine() {
	}

	public PersistentEngine(boolean isXA) {
		this.isXA = isXA;
	}

	public PersistentEngine(String alias) {
		this.alias = alias;
	}

	public PersistentEngine(String alias, boolean isXA) {
		this.alias = alias;
		this.isXA = isXA;
	}

	/**
	 * The engine uses the given connection, and commit, rollback and close() will close it. Once
	 * closed, getConnection() takes a new connection from the default alias pool, not from the
	 * caller.
	 */
	public PersistentEngine(Connection conn) {
		this.con = conn;
	}

	public void setDistribute(boolean isDistribute) {
		this.isDistribute = isDistribute;
	}

	public void setAppendMode(boolean mode) {
		isAppendMode = mode;
	}

	public static String getDatabaseType(String connName) {
		return MYSQL;
	}

	public String getDatabaseType() {
		return MYSQL;
	}

	/**
	 * 获取数据库连接，若连接不存在则，则创建
	 *
	 * @return Connection 数据库连接
	 * @throws ChainException
	 */
	private Connection getConnection() throws ChainException {
		// The connection is opened lazily from the alias pool on first use. It is kept for every
		// later call until close() runs.
		if(con == null) {// 若数据库连接不存在则新建
			con = DBUtils.getConnection(alias);
		}
		return con;
	}

	/**
	 * 获取连接池别名
	 *
	 * @return String 连接池别名
	 */
	protected String getAlias() {
		return alias;
	}

	/**
	 * 获取CallableStatement
	 *
	 * @param sql
	 *            String CallableStatement
	 * @return CallableStatement CallableStatement
	 * @throws ChainException
	 * @throws SQLException
	 */
	protected CallableStatement prepareCall(String sql) throws ChainException, SQLException {
		return getConnection().prepareCall(sql);
	}

	/**
	 * 是否处于事务状态
	 *
	 * @return boolean 处于事务状态
	 * @throws ChainException
	 */
	public boolean isInTransaction() throws ChainException {
		try {
			// beginTransaction turns auto-commit off; commit and rollback release the connection,
			// and the next one starts with auto-commit on.
			return !getConnection().getAutoCommit();
		} catch(SQLException e) {
			throw new UserException(e);
		}
	}

	/**
	 * 启动事务
	 *
	 * @throws ChainException
	 */
	public void beginTransaction() throws ChainException {
		try {
			// Records the auto-commit state the connection had before this call, so commit and
			// rollback can restore it. If auto-commit is already off, nothing below runs, and a
			// repeated or nested begin leaves the connection as it is.
			autoCommit = getConnection().getAutoCommit();
			if(autoCommit) {
				getConnection().setAutoCommit(false);
				// The isolation level is changed only for non-XA engines. XA connections keep
				// whatever level they already have.
				if(!isXA) getConnection().setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);//将数据库事务隔离级别设置为读已提交
			}
		} catch(SQLException e){
			throw new UserException(e);
		}
	}

	/**
	 * 提交事务并释放连接
	 */
	public void commit() throws ChainException {
		try {
			// For non-XA connections this always commits. For XA connections it commits only when
			// the connection's current auto-commit differs from the value saved in
			// beginTransaction, that is, when beginTransaction switched auto-commit off itself.
			// autoCommit starts as true, so an XA engine that never called beginTransaction and
			// still has auto-commit on issues no commit here.
			if(!isXA || this.autoCommit != getConnection().getAutoCommit()) getConnection().commit();
		} catch(SQLException e){
			throw new UserException(e);
		} finally {
			try {
				// This restores auto-commit only when it was on before beginTransaction. It sits
				// in finally, so it also runs when the commit throws. close() then always releases
				// the connection, and the next call opens a fresh one through getConnection().
				if(this.autoCommit) getConnection().setAutoCommit(true);
			} catch(Exception e){}
			close();
		}
	}

	/**
	 * 释放连接
	 *
	 * @throws ChainException
	 */
	public void close() throws ChainException {
		if(con != null) {
			try {
				con.close();
			} catch(SQLException e) {
				e.printStackTrace();
			} finally {
				// Clearing the field in finally, even when close fails, makes the next
				// getConnection() fetch a new connection from the pool instead of reusing a closed
				// one. A close failure is printed, not thrown.
				con = null;
			}
		}
	}

	/**
	 * 释放结果集
	 *
	 * @throws ChainException
	 */
	public void close(ResultSet rs) throws ChainException {
		// Null and CachedRowSet results are skipped: a cached row set is left as it is, and its
		// statement is not closed here.
		if(rs != null && !(rs instanceof CachedRowSet)) {
			try {
				// The statement is read before the result set is closed, because JDBC throws on
				// calls to a closed ResultSet. It is closed afterwards, so the statement does not
				// stay open.
				Statement stat = rs.getStatement();
				try {
					rs.close();
				} catch(Exception e) {
				}
				close(stat);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放Statement
	 *
	 * @throws ChainException
	 */
	protected void close(Statement stat) throws ChainException {
		if(stat != null) {
			try {
				stat.close();
			} catch(SQLException e) {
				throw new UserException(e);
			}
		}
	}

	/**
	 * 回滚事务并释放连接
	 */
	public void rollback() throws ChainException {
		try {
			// Same rule as commit: non-XA always rolls back, and XA rolls back only when
			// beginTransaction turned auto-commit off. The finally block below restores
			// auto-commit and closes the connection even when the rollback fails.
			if(!isXA || this.autoCommit != getConnection().getAutoCommit()) getConnection().rollback();
		} catch(SQLException e) {
			throw new UserException(e);
		} finally {
			try {
				if(this.autoCommit) getConnection().setAutoCommit(true);
			} catch(Exception e){}
			close();
		}
	}

	/**
	 * 创建一个EntityObject
	 *
	 * @param obj
	 *            创建的对象
	 * @throws ChainException
	 */
	public void createObject(EntityObject obj) throws ChainException {
		try {
			// Only a UserException is rewrapped, with code 01020102 and the object's ID. Other
			// ChainExceptions pass through unchanged. A failure in any step skips the steps after
			// it.
			obj.beforeHandleCreate(this); // 创建前触发事件
			obj.handleCreate(this); // 创建数据库记录
			obj.afterHandleCreate(this); // 创建后触发事件
		} catch(UserException e) {
			throw new UserException(e, "01020102", obj.getID());
		}
	}

	/**
	 * 与创建一个EntityObject对象数组
	 *
	 * @param obj
	 *            EntityObject[] 创建的对象数组
	 * @throws ChainException
	 */
	public void createObject(EntityObject[] obj) throws ChainException {
		// All before-create hooks run before any record is written, so an exception in any hook
		// stops the whole batch before the manager is called. After-create hooks run only once the
		// whole batch has been written. Unlike the single-object form, exceptions are not wrapped
		// with an error code here.
		for(EntityObject obj1 : obj) {
			obj1.beforeHandleCreate(this); // 创建前触发事件
		}
		manage.handleCreate(this, obj); // 创建数据库记录
		for(EntityObject obj1 : obj) {
			obj1.afterHandleCreate(this); // 创建后触发事件
		}
	}

	/**
	 * 删除一个EntityObject对象
	 *
	 * @param obj
	 *            EntityObject 删除的对象
	 * @throws ChainException
	 */
	public void deleteObject(EntityObject obj) throws ChainException {
		try {
			// Only a UserException is rewrapped, with code 01020103 and the object's ID. A failing
			// before-delete hook prevents the delete.
			obj.beforeHandleDelete(this); // 删除前触发事件
			obj.handleDelete(this); // 删除数据库记录
			obj.afterHandleDelete(this); // 删除后触发事件
		} catch(UserException e) {
			throw new UserException(e, "01020103", obj.getID());
		}
	}

	/**
	 * 删除一个EntityObject对象数组
	 *
	 * @param obj
	 *            EntityObject[] 删除的对象数组
	 * @throws ChainException
	 */
	public void deleteObject(EntityObject[] obj) throws ChainException {
		for(EntityObject obj1 : obj) {
			obj1.beforeHandleDelete(this); // 删除前触发事件
		}
		manage.handleDelete(this, obj); // 删除数据库记录
		for(EntityObject obj1 : obj) {
			obj1.afterHandleDelete(this); // 删除后触发事件
		}
	}

	/**
	 * 更新一个EntityObject
	 *
	 * @param obj
	 *            EntityObject 更新的对象
	 * @throws ChainException
	 */
	public void updateObject(EntityObject obj) throws ChainException {
		try {
			// Only a UserException is rewrapped, with code 01020104 and the object's ID.
			obj.beforeHandleUpdate(this); // 更新前触发事件
			obj.handleUpdate(this); // 更新数据库记录
			obj.afterHandleUpdate(this); // 更新后触发事件
		} catch(UserException e) {
			throw new UserException(e, "01020104", obj.getID());
		}
	}

	/**
	 * 批量更新EntityObject对象数组
	 *
	 * @param obj
	 *            EntityObject[] 更新的对象数组
	 * @throws ChainException
	 */
	public void updateObject(EntityObject[] obj) throws ChainException {
		for(EntityObject obj1 : obj) {
			obj1.beforeHandleUpdate(this); // 更新前触发事件
		}
		manage.handleUpdate(this, obj); // 更新数据库记录
		for(EntityObject obj1 : obj) {
			obj1.afterHandleUpdate(this); // 更新后触发事件
		}
	}

	/**
	 * 更新一个EntityObject
	 *
	 * @param obj
	 *            EntityObject 更新的对象
	 * @throws ChainException
	 */
	public void updateExObject(EntityObject obj) throws ChainException {
		// Unlike updateObject, exceptions are not wrapped with an error code or object ID here.
		obj.beforeHandleUpdateEx(this); // 更新前触发事件
		manage.handleUpdateEx(this, obj); // 更新数据库记录
		obj.afterHandleUpdateEx(this); // 更新后触发事件
	}

	/**
	 * 批量更新EntityObject对象数组
	 *
	 * @param obj
	 *            EntityObject[] 更新的对象数组
	 * @throws ChainException
	 */
	public void updateExObject(EntityObject[] obj) throws ChainException {
		for(EntityObject obj1 : obj) {
			obj1.beforeHandleUpdateEx(this); // 更新前触发事件
		}
		manage.handleUpdateEx(this, obj); // 更新数据库记录
		for(EntityObject obj1 : obj) {
			obj1.afterHandleUpdateEx(this); // 更新后触发事件
		}
	}

	/**
	 * 载入其他EntityObject中未载入的子数据
	 *
	 * @param obj
	 *            EntityObject 载入的对象
	 * @return boolean 如果有新数据载入返回true，否则false
	 * @throws ChainException
	 */
	public boolean loadObject(EntityObject obj) throws ChainException {
		try {
			obj.beforeHandleLoad(this); // 加载子数据前触发事件
			// The result of handleLoad is kept and returned only after the after-load hook
			// completes. A UserException is rewrapped without an error code or ID.
			boolean result = obj.handleLoad(this); // 加载子数据
			obj.afterHandleLoad(this); // 加载子数据后触发事件
			return result;
		} catch(UserException e) {
			throw new UserException(e);
		}
	}

	/**
	 * 载入EntityObject对象
	 *
	 * @param objClass
	 *            Class 载入对象的Class
	 * @param filterSql
	 *            String 过滤sql
	 * @param filterParams
	 *            Object[] 过滤参数
	 * @param sorts
	 *            SortOption[] 排序选项
	 * @return EntityObject[] 载入的对象数组
	 * @throws ChainException
	 */
	public EntityObject[] loadObject(Class objClass, String filterSql, Object[] filterParams, SortOption[] sorts) throws ChainException {
		// Child data is always loaded by this overload.
		return loadObject(objClass, filterSql, filterParams, sorts, true);
	}

	/**
	 * 载入EntityObject对象
	 *
	 * @param objClass
	 *            Class 载入对象的Class
	 * @param filterSql
	 *            String 过滤sql
	 * @param filterParams
	 *            Object[] 过滤参数
	 * @param sorts
	 *            SortOption[] 排序选项
	 * @param isLoadChild
	 *            boolean 是否载入子数据
	 * @return EntityObject[] 载入的对象数组
	 * @throws ChainException
	 */
	public EntityObject[] loadObject(Class objClass, String filterSql, Object[] filterParams, SortOption[] sorts, boolean isLoadChild) throws ChainException {
		return manage.handleLoad(this, objClass, filterSql, filterParams, sorts, isLoadChild);
	}

	/**
	 * 获取类对应表名
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 */
	public static String getTableName(Class objClass) {
		return manage.getTableName(objClass);
	}

	/**
	 * 获取属性名对应的字段名
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 * @param propName
	 *            String 属性名
	 * @return String 字段名
	 */
	public static String getMapName(Class objClass, String propName) {
		return manage.getMapName(objClass, propName);
	}

	/**
	 * 获取字段名对应的属性名
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 * @param mapName
	 *            String 字段名
	 * @return String 属性名
	 */
	public static String getPropName(Class objClass, String mapName) {
		return manage.getPropName(objClass, mapName);
	}

	/**
	 * 获取类对应表名
	 *
	 * @param obj
	 *            EntityObject 目标对象
	 */
	public static String getTableName(EntityObject obj) {
		return manage.getTableName(obj);
	}

	/**
	 * 获取属性名对应的字段名
	 *
	 * @param obj
	 *            EntityObject 目标对象
	 * @param propName
	 *            String 属性名
	 * @return String 字段名
	 */
	public static String getMapName(EntityObject obj, String propName) {
		return manage.getMapName(obj, propName);
	}

	/**
	 * 获取字段名对应的属性名
	 *
	 * @param obj
	 *            EntityObject 目标对象
	 * @param mapName
	 *            String 字段名
	 * @return String 属性名
	 */
	public static String getPropName(EntityObject obj, String mapName) {
		return manage.getPropName(obj, mapName);
	}

	// ---------EntityObject更新、删除、创建、载入等通用sql操作-------------------------------------------------
	/**
	 * 获取数据库编号Sql语句
	 *
	 * @param obj
	 *            EntityObject 待编号对象
	 * @return String 编号Sql语句
	 */
	public String getIDSql(EntityObject obj) throws ChainException {
		return manage.getIDSql(this, obj);
	}

	/**
	 * 获取查询Sql
	 *
	 * @param obj
	 *            EntityObject 将查询对象
	 * @param fieldSql
	 *            String Select字段名Sql
	 * @return String 查询Sql
	 */
	protected String getSql(EntityObject obj, String fieldSql) throws ChainException {
		return manage.getSql(this, obj, fieldSql);
	}

	/**
	 * 获取查询Sql语句
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 * @param filterSql
	 *            String 过滤Sql
	 * @param sorts
	 *            SortOption[] 排序选项
	 * @return String 处理Sql
	 */
	public String getSql(Class objClass, String filterSql, SortOption[] sorts) throws ChainException {
		return manage.getSql(this, objClass, filterSql, sorts);
	}

	/**
	 * 获取查询Sql语句
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 * @param filterSql
	 *            String 过滤Sql
	 * @param sorts
	 *            SortOption[] 排序选项
	 * @param props
	 *            String[] 属性数组
	 * @return String 处理Sql
	 */
	public String getSql(Class objClass, String filterSql, SortOption[] sorts, String[] props) throws ChainException {
		return manage.getSql(this, objClass, filterSql, sorts, props);
	}

	/**
	 * 获取查询Sql语句
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 * @param filterSql
	 *            String 过滤Sql
	 * @param sorts
	 *            SortOption[] 排序选项
	 * @param fieldSql
	 *            String Select字段名Sql
	 * @return String 过滤Sql
	 */
	public String getSql(Class objClass, String filterSql, SortOption[] sorts, String fieldSql) throws ChainException {
		return manage.getSql(this, objClass, filterSql, sorts, fieldSql);
	}

	/**
	 * 获取一个查询ID字段名Sql语句
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 * @param filterSql
	 *            String 过滤Sql
	 * @param sorts
	 *            SortOption[] 排序选项
	 * @return String 过滤Sql
	 */
	public String getIDSql(Class objClass, String filterSql, SortOption[] sorts) throws ChainException {
		// Selects only the column mapped to the property "id", so each row carries just that key.
		return manage.getSql(this, objClass, filterSql, sorts, this.getMapName(objClass, "id"));
	}

	/**
	 * 获取一个查询Name字段名Sql语句
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 * @param filterSql
	 *            String 过滤Sql
	 * @param sorts
	 *            SortOption[] 排序选项
	 * @return String 过滤Sql
	 */
	public String getNameSql(Class objClass, String filterSql, SortOption[] sorts) throws ChainException {
		return manage.getSql(this, objClass, filterSql, sorts, this.getMapName(objClass, "name"));
	}

	/**
	 * 获取一个查询Seq字段名Sql语句
	 *
	 * @param objClass
	 *            Class EntityObject的Class
	 * @param filterSql
	 *            String 过滤Sql
	 * @param sorts
	 *            SortOption[] 排序选项
	 * @return String 过滤Sql
	 */
	public String getSeqSql(Class objClass, String filterSql, SortOption[] sorts) throws ChainException {
		return manage.getSql(this, objClass, filterSql, sorts, this.getMapName(objClass, "seq"));
	}

	/**
	 * 获取Select Sql语句参数
	 *
	 * @param obj
	 *            EntityObject 将查询对象
	 * @return Object[] 处理参数集
	 */
	public Object[] getParams(EntityObject obj) throws ChainException {
		return manage.getParams(this, obj);
	}

	/**
	 * 获取Select Sql语句参数
	 *
	 * @param objClass
	 *            Class EntityObject类
	 * @param params
	 *            Object[] 过滤参数集
	 * @return Object[] 处理参数集
	 */
	public Object[] getParams(Class objClass, Object[] params) throws ChainException {
		return manage.getParams(this, objClass, params);
	}

	/**
	 * 获取新建键sql
	 *
	 * @param engine
	 *            PersistentEngine
	 * @param obj
	 *            EntityObject 新建对象
	 * @return String sql语句
	 */
	protected String getCreateKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
		return manage.getCreateKeySql(engine, obj);
	}

	/**
	 * 获取新建键查询参数
	 *
	 * @param engine
	 *            PersistentEngine
	 * @param obj
	 *            EntityObject 新建对象
	 * @return Object[] sql语句参数
	 */
	protected Object[] getCreateKeyParams(PersistentEngine engine, EntityObject obj) {
		return manage.getCreateKeyParams(engine, obj);
	}

	/**
	 * 获取更新主键查sql
	 *
	 * @param engine
	 *            PersistentEngine
	 * @param obj
	 *            EntityObject 更新对象
	 * @return String sql语句
	 * @throws ChainException
	 */
	protected String getUpdateKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
		return manage.getUpdateKeySql(engine, obj);
	}

	/**
	 * 获取更新主键查询参数
	 *
	 * @param engine
	 *            PersistentEngine
	 * @param obj
	 *            EntityObject 更新对象
	 * @return Object[] sql语句参数
	 */
	protected Object[] getUpdateKeyParams(PersistentEngine engine, EntityObject obj) {
		return manage.getUpdateKeyParams(engine, obj);
	}

	/**
	 * 获取删除主键查sql
	 *
	 * @param engine
	 *            PersistentEngine
	 * @param obj
	 *            EntityObject 更新对象
	 * @return String sql语句
	 * @throws ChainException
	 */
	protected String getDeleteKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
		return manage.getDeleteKeySql(engine, obj);
	}

	/**
	 * 获取删除主键查询参数
	 *
	 * @param engine
	 *            PersistentEngine
	 * @param obj
	 *            EntityObject 更新对象
	 * @return Object[] sql语句参数
	 */
	protected Object[] getDeleteKeyParams(PersistentEngine engine, EntityObject obj) {
		return manage.getDeleteKeyParams(engine, obj);
	}

	/**
	 * 获取载入主键查sql
	 *
	 * @param engine
	 *            PersistentEngine
	 * @param obj
	 *            EntityObject 更新对象
	 * @return String sql语句
	 * @throws ChainException
	 */
	protected String getLoadKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
		return manage.getLoadKeySql(engine, obj);
	}

	/**
	 * 获取载入主键查询参数
	 *
	 * @param engine
	 *            PersistentEngine
	 * @param obj
	 *            EntityObject 更新对象
	 * @return Object[] sql语句参数
	 */
	protected Object[] getLoadKeyParams(PersistentEngine engine, EntityObject obj) {
		return manage.getLoadKeyParams(engine, obj);
	}

	/**
	 * 执行查询Sql语句，获取结果集
	 *
	 * @param sql
	 *            String 查询Sql
	 * @return ResultSet 结果集
	 * @throws ChainException
	 */
	public ResultSet executeQuery(String sql) throws ChainException {
		// The cast selects the Object[] overload. A bare null would be ambiguous between the
		// Object and Object[] forms. A null array means "no parameters", while executeQuery(sql,
		// null-valued arg) sends one null parameter.
		return executeQuery(sql, (Object[]) null);
	}

	/**
	 * 执行查询Sql语句，获取结果集
	 *
	 * @param sql
	 *            String 查询Sql
	 * @param arg1
	 *            Object 参数
	 * @return ResultSet 结果集
	 * @throws ChainException
	 */
	public ResultSet executeQuery(String sql, Object arg1) throws ChainException {
		return executeQuery(sql, new Object[]{arg1});
	}

	/**
	 * 执行查询Sql语句，获取结果集
	 *
	 * @param sql
	 *            String 查询Sql
	 * @param arg1
	 *            Object 参数
	 * @param arg2
	 *            Object 参数
	 * @return ResultSet 结果集
	 * @throws ChainException
	 */
	public ResultSet executeQuery(String sql, Object arg1, Object arg2) throws ChainException {
		return executeQuery(sql, new Object[]{arg1, arg2});
	}

	/**
	 * 执行查询Sql语句，获取结果集
	 *
	 * @param sql
	 *            String 查询Sql
	 * @param arg1
	 *            Object 参数
	 * @param arg2
	 *            Object 参数
	 * @param arg3
	 *            Object 参数
	 * @return ResultSet 结果集
	 * @throws ChainException
	 */
	public ResultSet executeQuery(String sql, Object arg1, Object arg2, Object arg3) throws ChainException {
		return executeQuery(sql, new Object[]{arg1, arg2, arg3});
	}

	/**
	 * 执行查询Sql语句，获取结果集
	 *
	 * @param sql
	 *            String 查询Sql
	 * @param arg1
	 *            Object 参数
	 * @param arg2
	 *            Object 参数
	 * @param arg3
	 *            Object 参数
	 * @param arg4
	 *            Object 参数
	 * @return ResultSet 结果集
	 * @throws ChainException
	 */
	public ResultSet executeQuery(String sql, Object arg1, Object arg2, Object arg3, Object arg4) throws ChainException {
		return executeQuery(sql, new Object[]{arg1, arg2, arg3, arg4});
	}

	/**
	 * 执行查询Sql语句，获取结果集
	 *
	 * @param sql
	 *            String 查询Sql
	 * @param arg1
	 *            Object 参数
	 * @param arg2
	 *            Object 参数
	 * @param arg3
	 *            Object 参数
	 * @param arg4
	 *            Object 参数
	 * @param arg5
	 *            Object 参数
	 * @return ResultSet 结果集
	 * @throws ChainException
	 */
	public ResultSet executeQuery(String sql, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) throws ChainException {
		return executeQuery(sql, new Object[]{arg1, arg2, arg3, arg4, arg5});
	}

	/**
	 * 执行查询Sql语句，获取结果集
	 *
	 * @param sql
	 *            String 查询Sql
	 * @param params
	 *            Object[] 参数集
	 * @return ResultSet 结果集
	 * @throws ChainException
	 */
	public ResultSet executeQuery(String sql, Object[] params) throws ChainException {
		// Runs on this engine's connection, so it takes part in any open transaction. Release the
		// result with close(ResultSet), which also closes its statement but not the connection.
		return DBUtils.executeQuery(getConnection(), sql, params);
	}

	/**
	 * 执行单条Sql语句
	 *
	 * @param sql
	 *            String Sql语句
	 * @return int 受影响记录数
	 * @throws ChainException
	 */
	public int execute(String sql) throws ChainException {
		// Cast needed because a bare null matches the Object, Object[] and Object[][] overloads
		// alike. The null array runs the statement with no parameters.
		return execute(sql, (Object[]) null);
	}

	/**
	 * 执行单条Sql语句
	 *
	 * @param sql
	 *            String Sql语句
	 * @param arg1
	 *            Object 参数
	 * @return int 受影响记录数
	 * @throws ChainException
	 */
	public int execute(String sql, Object arg1) throws ChainException {
		return execute(sql, new Object[]{arg1});
	}

	/**
	 * 执行单条Sql语句
	 *
	 * @param sql
	 *            String Sql语句
	 * @param arg1
	 *            Object 参数
	 * @param arg2
	 *            Object 参数
	 * @return int 受影响记录数
	 * @throws ChainException
	 */
	public int execute(String sql, Object arg1, Object arg2) throws ChainException {
		return execute(sql, new Object[]{arg1, arg2});
	}

	/**
	 * 执行单条Sql语句
	 *
	 * @param sql
	 *            String Sql语句
	 * @param arg1
	 *            Object 参数
	 * @param arg2
	 *            Object 参数
	 * @param arg3
	 *            Object 参数
	 * @return int 受影响记录数
	 * @throws ChainException
	 */
	public int execute(String sql, Object arg1, Object arg2, Object arg3) throws ChainException {
		return execute(sql, new Object[]{arg1, arg2, arg3});
	}

	/**
	 * 执行单条Sql语句
	 *
	 * @param sql
	 *            String Sql语句
	 * @param arg1
	 *            Object 参数
	 * @param arg2
	 *            Object 参数
	 * @param arg3
	 *            Object 参数
	 * @param arg4
	 *            Object 参数
	 * @return int 受影响记录数
	 * @throws ChainException
	 */
	public int execute(String sql, Object arg1, Object arg2, Object arg3, Object arg4) throws ChainException {
		return execute(sql, new Object[]{arg1, arg2, arg3, arg4});
	}

	/**
	 * 执行单条Sql语句
	 *
	 * @param sql
	 *            String Sql语句
	 * @param arg1
	 *            Object 参数
	 * @param arg2
	 *            Object 参数
	 * @param arg3
	 *            Object 参数
	 * @param arg4
	 *            Object 参数
	 * @param arg5
	 *            Object 参数
	 * @return int 受影响记录数
	 * @throws ChainException
	 */
	public int execute(String sql, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) throws ChainException {
		return execute(sql, new Object[]{arg1, arg2, arg3, arg4, arg5});
	}

	/**
	 * 执行单条Sql语句
	 *
	 * @param sql
	 *            String Sql语句
	 * @param params
	 *            Object[] 参数集
	 * @return int 受影响记录数
	 * @throws ChainException
	 */
	public int execute(String sql, Object[] params) throws ChainException {
		return DBUtils.executeUpdate(getConnection(), sql, params);
	}

	/**
	 * 执行批处理Sql语句
	 *
	 * @param sql
	 *            String Sql语句
	 * @param params
	 *            Object[][] 参数集
	 * @return int[] 受影响记录数集
	 * @throws ChainException
	 */
	public int[] execute(String sql, Object[][] params) throws ChainException {
		// Java picks this overload only when the argument's static type is Object[][]. The same
		// array typed as Object[] goes to the single-statement execute instead. Each inner array
		// is one batch entry, and the result has one count per entry.
		return DBUtils.execBatchUpdate(getConnection(), sql, params);
	}
	// ---------------EntityObject更新、删除、创建、载入等通用sql操作结束-------------------------------------------------
}
