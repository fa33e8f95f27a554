/*
 * Each instance draws a random UUID once at construction and always prints that value.
 */
package com.ls.pf.base.utils.tools;

import java.util.UUID;

/**
 * 全局唯一编号，toString()为36位字符串，适合varchar(38)的id字段
 */
public class GUID {

	private final String value = UUID.randomUUID().toString();

	public String toString() {
		return value;
	}
}
