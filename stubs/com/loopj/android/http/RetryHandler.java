// Stand-in for com.loopj.android.http.RetryHandler (android-async-http), public here with the
// (int) constructor util/HttpUtils calls; DefaultHttpClient consults it after an I/O failure.
package com.loopj.android.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class RetryHandler implements HttpRequestRetryHandler {
	private final int maxRetries;

	public RetryHandler(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		// a timeout or an unknown host would only fail again
		if (executionCount > maxRetries || exception instanceof InterruptedIOException
				|| exception instanceof UnknownHostException)
			return false;
		// a POST the server may already have received is not sent twice
		Boolean sent = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
		// No pause comes before a retry, unlike the library's handler, which sleeps first.
		return !(context.getAttribute(ExecutionContext.HTTP_REQUEST) instanceof HttpEntityEnclosingRequest)
				|| sent == null || !sent;
	}
}
