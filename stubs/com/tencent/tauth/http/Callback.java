// Stand-in for com.tencent.tauth.http.Callback (QQ open API SDK): the result of an SDK call,
// called on the SDK's worker thread.
package com.tencent.tauth.http;

public interface Callback {
	void onSuccess(Object obj);

	void onFail(int ret, String msg);
}
