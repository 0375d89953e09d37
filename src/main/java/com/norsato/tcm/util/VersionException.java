/*
 * Throwable with a fixed message announcing that a new version exists.
 */
package com.norsato.tcm.util;

/**
 * 版本异常
 *
 */
public class VersionException extends Throwable {
	public VersionException() {
		super("有新版本！");
	}
}
