// Stand-in for com.tencent.tauth.http.AsyncHttpPostRunner (QQ open API SDK): posts the string
// parameters of a Bundle on a worker thread, as a multipart form when it holds the byte[] "pic".
package com.tencent.tauth.http;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncHttpPostRunner {

	public void request(final String url, final Bundle params, final RequestListenerImpl listener) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = openUrl(url, "POST", params);
				} catch (Exception e) {
					listener.onError(e);
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}

	/** Sends the request and returns the body of the answer (UTF-8). */
	public static String openUrl(String url, String method, Bundle params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			if (params.get(key) instanceof String) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(params.getString(key), "UTF-8"));
			}
		}
		if ("GET".equals(method))
			url = url + "?" + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
			byte[] pic = params.getByteArray("pic");
			OutputStream out;
			if (pic == null) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
			} else {
				String boundary = "tauth" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				StringBuilder head = new StringBuilder();
				for (String key : params.keySet()) {
					if (params.get(key) instanceof String)
						head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
								.append(key).append("\"\r\n\r\n").append(params.getString(key)).append("\r\n");
				}
				head.append("--").append(boundary)
						.append("\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"pic.jpg\"\r\n")
						.append("Content-Type: image/jpeg\r\n\r\n");
				out = conn.getOutputStream();
				out.write(head.toString().getBytes("UTF-8"));
				out.write(pic);
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			out.close();
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				body.write(buf, 0, n);
			in.close();
		}
		return body.toString("UTF-8");
	}
}
