// Stand-in for com.loopj.android.http.AsyncHttpClient (android-async-http): runs each request with
// Apache httpclient's DefaultHttpClient on a worker thread and calls the handler there, since
// util/HttpUtils waits on a lock for the callback.
package com.loopj.android.http;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class AsyncHttpClient {
	private static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncHttpClient");
			t.setDaemon(true);
			return t;
		}
	});

	// pooled connections, so one client may serve several threads
	private final DefaultHttpClient httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
	private final Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Unlike the library's client, which sets connection and socket timeouts and installs its own
	 * RetryHandler, this one gets neither, so a caller that needs them must set them on the
	 * returned client.
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	/** Sent with every later request. */
	public void addHeader(String header, String value) {
		headers.put(header, value);
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		if (params != null)
			url = url + "?" + URLEncodedUtils.format(params.getParamsList(), "UTF-8");
		send(new HttpGet(url), handler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		HttpPost post = new HttpPost(url);
		if (params != null)
			post.setEntity(new UrlEncodedFormEntity(params.getParamsList(), Consts.UTF_8));
		send(post, handler);
	}

	private void send(final HttpUriRequest request, final AsyncHttpResponseHandler handler) {
		for (Map.Entry<String, String> header : headers.entrySet())
			request.addHeader(header.getKey(), header.getValue());
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				String content = null;
				try {
					handler.onStart(request.getRequestLine().toString());
					HttpResponse response = httpClient.execute(request);
					HttpEntity entity = response.getEntity();
					if (entity != null)
						content = EntityUtils.toString(entity, "UTF-8");
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() >= 300) {
						handler.onFailure(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), content);
						return;
					}
				} catch (Throwable e) {
					handler.onFailure(e, content);
					return;
				}
				handler.onSuccess(content);
			}
		});
	}
}
