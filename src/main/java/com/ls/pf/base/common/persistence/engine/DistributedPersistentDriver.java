package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

import java.util.List;

/**
 * 多实例驱动
 *
 */

public class DistributedPersistentDriver extends NamedPersistentDriver {

    @Override
	protected boolean isAttrOrTableNameToLowerCase() {
		return false;// 由用户当前显示的大小写决定，即驼峰写法则驼峰显示，下划线则下划线显示
	}

	/**
     * 获取多实例对象的表名
     *
     * @param obj EntityObject
     * @return
     */
    @Override
	public String getTableName(EntityObject obj) {
        // Table and sequences come from the instance, so objects of one class can map to different
        // tables.
        return obj.getTableName();
    }

    /**
     * 获取多实例对象的缓存序列值
     *
     * @param obj EntityObject
     * @return
     */
    @Override
	public String getCacheSeqValue(EntityObject obj) {
        return obj.getCacheSeqValue();
    }
    
    /**
     * 获取多实例对象的非缓存序列值
     *
     * @param obj EntityObject
     * @return
     */
    @Override
	public String getNoCacheSeqValue(EntityObject obj) {
        return obj.getNoCacheSeqValue();
    }

    /**
     *
     * 生成实体对象戳字段
     *
     * @param obj
     *            实体对象
     * @param list
     *            戳字段
     * @throws ChainException
     */
    @Override
	protected void doGetStamp(EntityObject obj, List<String> list) throws ChainException {
        super.doGetStamp(obj, list);
        // These are added to the inherited stamp fields because they differ per instance rather
        // than per class.
        list.add("tableName");
        list.add("cacheSeqValue");
    }
}
