package com.ls.pf.base.common.persistence.engine;

import com.ls.pf.base.utils.tools.exception.ChainException;

/** 实现分布式对象的辅助PersistentDriver
 *在这个类中处理了分布式对象的主键，父类没有主键时使用primary key配置的主键属性，
 *这样就可以在Load,Store,Remove时的主键查询条件中支持分布式对象
 */
public class CamelDistributedPersistentDriver extends DistributedPersistentDriver {

	/**
	 * 序列化版本号
	 */
	private static final long serialVersionUID = -7434205846737066739L;

	/** 判断对象是否有主键
	 *父类判断有主键，或配置了primary key属性时，视为有主键
	 * @param engine PersistentEngine对象
	 * @param obj 实体对象
	 * @throws ChainException 异常信息
	 * @return 如果对象有主键返回true
	 * @see #doGetKeySql(PersistentEngine, EntityObject)
	 */
	protected boolean doHasKey(PersistentEngine engine, EntityObject obj) throws ChainException {
		// Configured primary keys count only when the array is non-empty. A null or empty array
		// leaves the answer to the base driver.
		if (obj instanceof CamelDistributedObject) {
			CamelDistributedObject camelObj = (CamelDistributedObject) obj;
			String[] priKeys = camelObj.getPrimaryKey();
			if (priKeys == null)
				return super.doHasKey(engine, obj) || false; //兼容原来的配置方式，不带primary key的属性
			else
				return super.doHasKey(engine, obj) || priKeys.length > 0; //只要主键的个数大于0，就视为已经有主键了
		}
		else
			return super.doHasKey(engine, obj);
	}

	/** 判断字段名是否是主键的字段
	 * @param engine PersistentEngine对象
	 * @param obj 实体对象
	 * @param propName 字段名
	 * @return 如果字段名是主键返回true
	 * @throws ChainException 异常信息
	 */
	protected boolean doIsKey(PersistentEngine engine, EntityObject obj, String propName) throws ChainException {
		if (obj instanceof CamelDistributedObject) {
			CamelDistributedObject camelObj = (CamelDistributedObject) obj;
			// The configured keys are consulted only when the base driver finds no key. Names are
			// compared case-insensitively.
			if (!super.doHasKey(engine, obj)) {
				//只有原来没有主键的情况下，才从primary key里面取
				String priKeys[] = camelObj.getPrimaryCamelKey();
				if (priKeys != null) {
					for (int i = 0; i < priKeys.length; i++) {
						if (priKeys[i].equalsIgnoreCase(propName)) {
							return true;
						}
					}
				}
			}
		}
		return super.doIsKey(engine, obj, propName);
	}

	/** 判断主键是否需要更新，总是需要更新
	 * @param engine PersistentEngine对象
	 * @param obj 实体对象
	 * @throws ChainException 异常信息
	 * @return 总是返回true
	 * @see #doGetKeySql(PersistentEngine, EntityObject)
	 * @see #doGetKeyParams(PersistentEngine, EntityObject)
	 */
	protected boolean doRequireUpdate(PersistentEngine engine, EntityObject obj) throws ChainException {
		return true;
	}

	/** 生成主键的sql语句
	 * @param engine PersistentEngine对象
	 * @param obj 实体对象
	 * @throws ChainException 异常信息
	 * @return 主键的sql语句字符串
	 * @see #doHasKey(PersistentEngine, EntityObject)
	 * @see #doGetKeyParams(PersistentEngine, EntityObject)
	 */
	protected String doGetKeySql(PersistentEngine engine, EntityObject obj) throws ChainException {
		if (obj instanceof CamelDistributedObject) {
			CamelDistributedObject camelObj = (CamelDistributedObject) obj;
			String keySql = super.doGetKeySql(engine, obj);
			// When the base driver yields key SQL, the configured primary key is not used.
			if (keySql != null)
				return super.doGetKeySql(engine, obj); //兼容原来的配置方式，不带primary key的属性
			//由primary key指出的主键属性，生成特有的keySql
			String priKeys[] = camelObj.getPrimaryKey();
			// This branch returns null, because a non-null keySql has already been returned.
			if (priKeys == null || priKeys.length <= 0) {
				return keySql;
			}
			else {
				// Example: keys {"org_id","user_id"} give "org_id=?  and user_id=? ".
				StringBuilder sb = new StringBuilder(128);
				sb.append(priKeys[0]).append("=? ");
				for (int i = 1; i < priKeys.length; i++) {
					sb.append(" and ").append(priKeys[i]).append("=? ");
				}
				return sb.toString();
			}
		}
		else
			return super.doGetKeySql(engine, obj);
	}

	/** 为主键的sql语句的占位符设置参数值
	 * @param engine PersistentEngine对象
	 * @param obj 实体对象
	 * @throws ChainException 异常信息
	 * @return 主键的sql语句的占位符值对象数组
	 * @see #doHasKey(PersistentEngine, EntityObject)
	 * @see #doGetKeySql(PersistentEngine, EntityObject)
	 */
	protected Object[] doGetKeyParams(PersistentEngine engine, EntityObject obj) throws ChainException {
		if (obj instanceof CamelDistributedObject) {
			CamelDistributedObject camelObj = (CamelDistributedObject) obj;
			Object[] params = super.doGetKeyParams(engine, obj);
			// Base parameters take precedence.
			if (params != null && params.length > 0) {
				return params; //兼容原来的配置方式，不带primary key的属性
			}
			//由primary key指出的主键属性，设置特有的params
			String priKeys[] = camelObj.getPrimaryCamelKey();
			if (priKeys != null && priKeys.length > 0) {
				params = new Object[priKeys.length];
				for (int i = 0; i < priKeys.length; i++) {
					params[i] = camelObj.getAttr(priKeys[i]);
				}
			}
			// With no configured keys, this returns the base result unchanged, which may be null
			// or empty.
			return params;
		}
		else
			return super.doGetKeyParams(engine, obj);
	}

}
