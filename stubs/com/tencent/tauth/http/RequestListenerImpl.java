// Stand-in for com.tencent.tauth.http.RequestListenerImpl (QQ open API SDK): turns the answer of an
// AsyncHttpPostRunner request into a Callback call.
package com.tencent.tauth.http;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestListenerImpl {
	protected Callback callback;

	public RequestListenerImpl(Callback callback) {
		this.callback = callback;
	}

	public abstract void onComplete(String response);

	public void onError(Exception e) {
		callback.onFail(-1, e.toString());
	}

	/** For /t/add_t and /t/add_pic_t, which answer {"ret":0,"msg":"ok","data":{...}}. */
	public static class AddWeiBoListener extends RequestListenerImpl {
		public AddWeiBoListener(Callback callback) {
			super(callback);
		}

		@Override
		public void onComplete(String response) {
			try {
				JSONObject json = new JSONObject(response);
				int ret = json.getInt("ret");
				if (ret == 0)
					callback.onSuccess(json.opt("data"));
				else
					callback.onFail(ret, json.optString("msg"));
			} catch (JSONException e) {
				callback.onFail(-1, response);
			}
		}
	}
}
