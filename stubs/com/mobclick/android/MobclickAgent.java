// Stand-in for com.mobclick.android.MobclickAgent (Umeng analytics): nothing is collected or sent.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
