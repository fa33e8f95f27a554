/*
 * Wraps a byte array that DBUtils binds with setBytes.
 */
package com.ls.pf.base.utils.tools.dbutils;

/**
 * 以字节绑定的二进制字段值
 */
public class BlobField {

	private byte[] bytes;

	public BlobField(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
