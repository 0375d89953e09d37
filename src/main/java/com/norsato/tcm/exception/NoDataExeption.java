/*
 * A checked exception with an optional detail message, which callers must declare or catch.
 */
package com.norsato.tcm.exception;

public class NoDataExeption extends Exception {

	private static final long serialVersionUID = 1L;

	public NoDataExeption() {
		super();
	}

	public NoDataExeption(String detailMessage) {
		super(detailMessage);
	}
}
