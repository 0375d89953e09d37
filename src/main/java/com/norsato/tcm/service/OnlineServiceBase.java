/*
 * Holds the HTTP client, last response and last error for subclasses.
 */
package com.norsato.tcm.service;

import com.loopj.android.http.AsyncHttpClient;

public abstract class OnlineServiceBase {
	protected AsyncHttpClient client;
	protected String response;
	protected Throwable throwable;
}
