/*
 * Unchecked exception that wraps a cause, such as an SQLException from DBUtils, with or without a
 * code.
 */
package com.ls.pf.base.utils.tools.exception;

/**
 * 用户异常：数据库访问等运行错误
 */
public class UserException extends ChainException {

	public UserException(Throwable cause) {
		super(cause);
	}

	public UserException(Throwable cause, String code, Object... args) {
		super(cause, code, args);
	}
}
