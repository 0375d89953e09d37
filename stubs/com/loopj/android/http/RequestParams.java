// Stand-in for com.loopj.android.http.RequestParams (android-async-http): string parameters only,
// sent by AsyncHttpClient as the query of a GET or as a UTF-8 form of a POST.
package com.loopj.android.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	/** Entries with a null key or value are left out. */
	public RequestParams(Map<String, String> source) {
		if (source != null) {
			for (Map.Entry<String, String> entry : source.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null)
					params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
	}

	List<NameValuePair> getParamsList() {
		return params;
	}
}
