/*
 * Extends Throwable directly rather than Exception, so catch (Exception e) blocks do not catch it.
 */
package com.norsato.tcm.exception;

public class ServerExeption extends Throwable {

	private static final long serialVersionUID = 1L;

	public ServerExeption() {
	}

	public ServerExeption(String detailMessage) {
		super(detailMessage);
	}

}
