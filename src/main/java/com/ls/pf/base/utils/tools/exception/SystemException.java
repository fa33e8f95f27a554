/*
 * Coded unchecked exception whose message is the code followed by the arguments, built with or
 * without a cause.
 */
package com.ls.pf.base.utils.tools.exception;

/**
 * 系统异常：违反引擎规则的操作，如重复的对象或树的循环
 */
public class SystemException extends ChainException {

	public SystemException(Throwable cause, String code, Object... args) {
		super(cause, code, args);
	}

	public SystemException(String code, Object... args) {
		super(null, code, args);
	}
}
