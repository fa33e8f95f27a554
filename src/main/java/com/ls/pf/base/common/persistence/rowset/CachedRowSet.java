package com.ls.pf.base.common.persistence.rowset;

/**
 * 读入内存的结果集，其语句在读入后即已关闭。元数据中的列名为查询给出的名称(别名)。
 */
public interface CachedRowSet extends javax.sql.rowset.CachedRowSet {

	/**
	 * @return 结果集的行数
	 */
	int getRowCount();
}
