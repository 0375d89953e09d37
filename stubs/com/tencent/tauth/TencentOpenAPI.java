// Stand-in for com.tencent.tauth.TencentOpenAPI (QQ open API SDK): only openid(). It asks the
// graph server's /oauth2.0/me over plain http (the SDK used https), so a stand-in server named
// graph.qq.com can answer.
package com.tencent.tauth;

import android.os.Bundle;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.AsyncHttpPostRunner;
import com.tencent.tauth.http.Callback;

import org.json.JSONObject;

public class TencentOpenAPI {
	static final String GRAPH_URL = "http://graph.qq.com";

	/** Calls back on a worker thread with the OpenId of the token, or with the server's error. */
	public static void openid(final String accessToken, final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json;
				try {
					Bundle params = new Bundle();
					params.putString("access_token", accessToken);
					// the answer is JSONP: callback( {"client_id":"..","openid":".."} );
					String response = AsyncHttpPostRunner.openUrl(GRAPH_URL + "/oauth2.0/me", "GET", params);
					json = new JSONObject(response.substring(response.indexOf('{'), response.lastIndexOf('}') + 1));
				} catch (Exception e) {
					callback.onFail(-1, e.toString());
					return;
				}
				if (json.has("openid"))
					callback.onSuccess(new OpenId(json.optString("openid")));
				else
					callback.onFail(json.optInt("error", -1), json.optString("error_description"));
			}
		}.start();
	}
}
