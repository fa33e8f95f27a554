package com.ls.pf.base.utils.tools.exception;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * 链式异常基类，不需声明抛出。
 * No message bundle exists: a coded exception's message is its code followed by its arguments.
 */
public class ChainException extends RuntimeException {

	public ChainException(Throwable cause) {
		super(cause);
	}

	protected ChainException(Throwable cause, String code, Object... args) {
		super(code + " " + Arrays.toString(args), cause);
	}

	/**
	 * 取得异常链中直接包装SQLException的ChainException
	 *
	 * @return the ChainException in this exception's cause chain whose own cause is the
	 *         SQLException, or null when the chain holds none
	 */
	public ChainException getChainSQLException() {
		for (Throwable t = this; t != null; t = t.getCause()) {
			if (t instanceof ChainException && t.getCause() instanceof SQLException) {
				return (ChainException) t;
			}
		}
		return null;
	}
}
