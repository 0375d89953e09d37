/*
 * Carries an error answer of the API as a Throwable: the numeric code, the message kept by
 * Throwable itself, and the request it came from, all printed together by toString.
 */
package com.lanterel.connect;

/**
 * An error answer of the Kaixin API.
 */
public class KaixinError extends Throwable {
	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String request;

	public KaixinError(int errorCode, String errorMessage, String request) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.request = request;
	}

	@Override
	public String toString() {
		return "KaixinError [errorCode=" + errorCode + ", errorMessage=" + getMessage()
				+ ", request=" + request + "]";
	}
}
