package com.lanterel.connect;

/**
 * An error answer of the Kaixin API.
 */
public class KaixinError extends Throwable {
	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String errorMessage;
	private String request;

	public KaixinError(int errorCode, String errorMessage, String request) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.request = request;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getRequest() {
		return request;
	}

	@Override
	public String toString() {
		return "KaixinError [errorCode=" + errorCode + ", errorMessage=" + errorMessage
				+ ", request=" + request + "]";
	}
}
