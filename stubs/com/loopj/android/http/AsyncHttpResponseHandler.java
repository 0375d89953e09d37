// Stand-in for com.loopj.android.http.AsyncHttpResponseHandler (android-async-http); only the
// callbacks util/HttpUtils overrides. AsyncHttpClient calls them on its worker thread.
package com.loopj.android.http;

/**
 * Unlike the library, which posts callbacks to the looper of the thread that made the handler,
 * nothing here changes thread.
 */
public class AsyncHttpResponseHandler {

	/** Before the request is sent; connectParams is its request line. */
	public void onStart(String connectParams) {
	}

	/** A 2xx answer; content is the body (UTF-8 unless the answer names a charset), or null. */
	public void onSuccess(String content) {
	}

	/** The request failed or the answer was not 2xx; content is the body when there was one. */
	public void onFailure(Throwable error, String content) {
	}
}
