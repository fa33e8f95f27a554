package com.ls.pf.base.common.persistence.engine;

/**
 * 多实例对象
 *
 */

public class DistributedObject extends NamedObject {

	/**
	 * Table name, sequence values and primary key are held per instance rather than per class.
	 * DistributedPersistentDriver reads them from here.
	 */
	private static final long serialVersionUID = 7040313764333827646L;

	/** 表名 */
	private String tableName;

	/** 缓存序列值 */
	private String cacheSeqValue;
	
	/** 非缓存序列值 */
	private String noCacheSeqValue;

	/** 主键 */
	private String[] keys;
	
	/** 驼峰主键 */
	private String[] camelKeys;

	public DistributedObject() {

    }

    public DistributedObject(String id) {
        super(id);
    }

    protected DistributedObject(long seq) {
        super.setSeq(seq);
    }

    /**
     * 获取表名
     *
     * @return
     */
	@Override
    public String getTableName() {
        return tableName;
    }

    /**
     * 设置表名
     *
     * @param tableName
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 获取缓存序列值
     *
     * @return
     */
	@Override
    public String getCacheSeqValue() {
        return cacheSeqValue;
    }

    /**
     * 设置缓存序列值
     *
     * @param cacheSeqValue
     */
    public void setCacheSeqValue(String cacheSeqValue) {
       this.cacheSeqValue = cacheSeqValue;
    }
    
    /**
     * 获取非缓存序列值
     *
     * @return
     */
	@Override
    public String getNoCacheSeqValue() {
        return noCacheSeqValue;
    }

    /**
     * 设置非缓存序列值
     *
     * @param noCacheSeqValue
     */
	public void setNoCacheSeqValue(String noCacheSeqValue) {
		this.noCacheSeqValue = noCacheSeqValue;
	}

	/**
     * 获取显示的表名，即将下划线转换为驼峰显示，以便转换前台展示
     *
     * @return
     */
	public final String getDisplayTableName() {
		// For example, "sys_user" gives "sysUser", and a null table name gives null.
		return ConvertUtil.convertUnderlineToCamelReg(getTableName());
	}

    /**
     * 获取主键
     *
     * @return
     */
    public String[] getPrimaryKey() {
        return keys;
    }
    
    /**
     * 获取驼峰形式的主键，在设置主键时已将主键名称转为驼峰形式<br>
     *
     * @return String[]
     */
    public String[] getPrimaryCamelKey() {
       return camelKeys;
    }

    /**
     * 设置主键
     *
     * @param keys
     */
    public void setPrimaryKey(String[] keys) {
        // Camel keys are derived here, so {"USER_NO","ORG_ID"} gives {"userNo","orgId"}. With null
        // keys, the previous camel keys stay.
        this.keys = keys;
        if (keys != null) {
        	this.camelKeys = new String[keys.length];
        	for (int i = 0; i < keys.length; i++) {
        		//将主键名称下划线转为驼峰大小写模式
        		camelKeys[i] = ConvertUtil.convertUnderlineToCamelReg(keys[i]);
        	}
        }
    }

    /**
     * 设置主键
     *
     * @param key
     */
    public void setPrimaryKey(String key) {
        // Null or empty input leaves the current keys unchanged.
        if (key == null || "".equals(key)) {
            return;
        }

        // The string is split on commas only, without trimming, so "user_no, org_id" keeps the
        // space in " org_id".
        setPrimaryKey(key.split(","));
    }

    /**
     * 复制表名，缓存和主键
     *
     * @param o
     */
    @Override
    public void clone(Object o) {
        super.clone(o);
        if (o instanceof DistributedObject) {
            DistributedObject obj = (DistributedObject) o;
            // A source without its own values, such as a row built by a load, keeps this
            // object's table and sequences.
            if (obj.tableName != null) this.tableName = obj.tableName;
            if (obj.cacheSeqValue != null) this.cacheSeqValue = obj.cacheSeqValue;
            if (obj.noCacheSeqValue != null) this.noCacheSeqValue = obj.noCacheSeqValue;
            
            String[] srcKeys = obj.keys;
            if (srcKeys != null) {
                // Keys and their camel-case forms are copied into new arrays, so later changes to
                // the source arrays do not show here.
                this.keys = new String[srcKeys.length];
                this.camelKeys = new String[srcKeys.length];
                for (int i = 0; i < srcKeys.length; i++) {
                    this.keys[i] = obj.keys[i];
                    this.camelKeys[i] = obj.camelKeys[i];
                }
            }
        }
    }
}
