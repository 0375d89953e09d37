/*
 * Builds OAuth 1.0 signed requests and sends them with HttpURLConnection. generateURLParams adds
 * the OAuth fields to a Bundle and signs them. The Bundle it returns suits openUrl, which puts the
 * parameters in the query string for a GET, or in a form or multipart body for a POST.
 * parseRequestError looks for an error object in a returned body, and decodeUrl turns a
 * form-encoded answer back into a Bundle. The signing and encodeUrl share one percent-encoder.
 */
package com.lanterel.connect;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.norsato.tcm.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth 1.0 signing and HTTP helpers for the Kaixin API.
 */
public class Util {

	/**
	 * Adds the OAuth parameters to params and signs them with HMAC-SHA1.
	 */
	public static Bundle generateURLParams(String url, String httpMethod, Bundle params,
			String consumerKey, String consumerSecret, String tokenSecret) {
		// A null params is replaced by a new Bundle, so the OAuth fields are still added and
		// returned. A non-null params is changed in place.
		if (params == null) {
			params = new Bundle();
		}
		params.putString("oauth_consumer_key", consumerKey);
		// The nonce is a random UUID with the dashes removed, so it is 32 hex characters and
		// differs on every call.
		params.putString("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		// OAuth wants whole seconds, so the milliseconds are divided by 1000 and truncated:
		// 12,345,678 ms becomes "12345".
		params.putString("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.putString("oauth_signature_method", "HMAC-SHA1");
		// A version the caller already put in params is kept. Only a missing one is filled in.
		if (params.getString("oauth_version") == null) {
			params.putString("oauth_version", Kaixin.OAUTH_VERSION);
		}
		// An earlier signature must not be part of the text being signed, so a Bundle that was
		// signed before can be signed again.
		params.remove("oauth_signature");

		List<String> pairs = new ArrayList<String>();
		for (String key : params.keySet()) {
			String value = params.getString(key);
			// getString gives null for absent or non-string entries, so only string values are
			// signed.
			if (value != null) {
				pairs.add(encode(key) + "=" + encode(value));
			}
		}
		// Pairs are sorted after encoding, as OAuth requires, so "a=2" comes before "b=1" whatever
		// the Bundle's key order.
		Collections.sort(pairs);
		StringBuilder normalized = new StringBuilder();
		for (String pair : pairs) {
			if (normalized.length() > 0) {
				normalized.append("&");
			}
			normalized.append(pair);
		}
		String base = httpMethod.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
		// The key is the consumer secret and the token secret joined by &. With a null token
		// secret the key ends in a bare &.
		String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			byte[] signature = mac.doFinal(base.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 signature on one line, so no newline gets into the
			// parameter.
			params.putString("oauth_signature", Base64.encodeToString(signature, Base64.NO_WRAP));
		} catch (Exception e) {
			// Checked crypto and encoding exceptions are rethrown unchecked, so callers need not
			// declare them.
			throw new RuntimeException(e);
		}
		return params;
	}

	/**
	 * Sends the request and returns the body (also of an error answer, which carries the Kaixin
	 * error), or null when there is none. A POST with upload objects (InputStream or byte[]) goes
	 * as multipart.
	 */
	public static String openUrl(Context context, String url, String method, Bundle params,
			Map<String, Object> uploadObjects) throws FileNotFoundException, MalformedURLException,
			IOException {
		boolean post = Kaixin.POST_METHOD.equalsIgnoreCase(method);
		// A GET carries every parameter in the query string. With null or empty params the url
		// just ends in "?".
		if (!post) {
			url = url + "?" + encodeUrl(params);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connecting and reading each wait at most 30 seconds before failing with an
			// IOException.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				byte[] body;
				// Without upload objects, the body is the same form encoding that a GET would put
				// in the url.
				if (uploadObjects == null || uploadObjects.isEmpty()) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					body = encodeUrl(params).getBytes("UTF-8");
				} else {
					// A fresh random boundary on each request makes it unlikely that the boundary
					// appears inside the uploaded bytes.
					String boundary = UUID.randomUUID().toString().replace("-", "");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipart(boundary, params, uploadObjects);
				}
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			// For codes of 400 and above the error stream is read, so the server's error body
			// still reaches the caller and can be passed to parseRequestError.
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is == null) {
				return null;
			}
			// The whole body is read into memory and decoded as UTF-8.
			return new String(IOUtils.getBytesFromInputStream(is), "UTF-8");
		} finally {
			// disconnect runs on every path, including the early null return and any exception.
			conn.disconnect();
		}
	}

	/**
	 * Builds the whole multipart body in memory: one text part per string param, one file part per
	 * upload object, then the closing boundary. Each upload's map key serves as both its part name
	 * and its file name.
	 */
	private static byte[] multipart(String boundary, Bundle params, Map<String, Object> uploadObjects)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.getString(key);
				if (value != null) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
							+ "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
				}
			}
		}
		for (Map.Entry<String, Object> entry : uploadObjects.entrySet()) {
			Object value = entry.getValue();
			// An InputStream is read fully here. Any other value is cast to byte[], so a value of
			// another type ends in a ClassCastException.
			byte[] data = value instanceof InputStream ? IOUtils.getBytesFromInputStream((InputStream) value) : (byte[]) value;
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + entry.getKey()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The last boundary has two trailing dashes, which ends the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	/**
	 * "a=1&b=2" to a Bundle.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			for (String pair : s.split("&")) {
				// The pair is split at the first "=" only, so "a=b=c" gives key a with value
				// "b=c". A pair without "=" is dropped, and a later duplicate key overwrites an
				// earlier one.
				String[] v = pair.split("=", 2);
				if (v.length == 2) {
					try {
						params.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return params;
	}

	/**
	 * A Bundle of strings to "a=1&b=2".
	 */
	public static String encodeUrl(Bundle params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				String value = params.getString(key);
				// Null and non-string values are skipped, the same as in generateURLParams, so the
				// pairs sent are the pairs that were signed.
				if (value == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(encode(key)).append("=").append(encode(value));
			}
		}
		return sb.toString();
	}

	/**
	 * The error of a Kaixin answer, or null when it reports none.
	 */
	public static KaixinError parseRequestError(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// Either key marks an error. A missing code becomes 0 and a missing text becomes an
			// empty string.
			if (json.has("error_code") || json.has("error")) {
				return new KaixinError(json.optInt("error_code"), json.optString("error"),
						json.optString("request"));
			}
		} catch (JSONException e) {
			// not JSON: no error to report
		}
		return null;
	}

	/** RFC 3986 percent-encoding, as OAuth wants it. */
	private static String encode(String s) {
		try {
			// URLEncoder does form encoding: it turns a space into "+", leaves "*" as it is and
			// encodes "~". The replacements change these to RFC 3986 form, so "a b*~" becomes
			// "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
