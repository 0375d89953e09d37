/*
 * Collects device and app facts from the Context once, in the constructor: an id, the model, the
 * OS release, the app's version name and the screen size in pixels. Nothing changes after
 * construction, and only udid has a getter.
 */
package com.norsato.tcm.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Device and app facts sent with every request: HttpUtils writes each field of this class, by its
 * name, into the JSON of the user-agent header. So it holds only those values (no Context, no
 * static fields).
 */
public class HeaderParams {
	private String udid;// 设备唯一标识
	private String device_type;
	private String device_name;
	private String os_version;
	private String app_version;
	private int device_width;
	private int device_height;

	public HeaderParams(Context context) {
		// ANDROID_ID is tried first. The stored id is used only when it is null or empty.
		udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(udid)) {
			// No system id: one is made once and kept, so it stays the same for this device.
			SharedPreferences sp = context.getSharedPreferences("appPrefrences", Context.MODE_PRIVATE);
			udid = sp.getString("udid", null);
			if (udid == null) {
				udid = UUID.randomUUID().toString().replace("-", "");
				// commit writes synchronously, so the new id is saved before the constructor
				// returns.
				sp.edit().putString("udid", udid).commit();
			}
		}
		device_type = "android";
		device_name = Build.MODEL;
		os_version = Build.VERSION.RELEASE;
		// If the package is not found, app_version stays null.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// These are the pixel sizes of the display at construction time, so they follow the
		// orientation the device had then.
		device_width = dm.widthPixels;
		device_height = dm.heightPixels;
	}

	public String getUdid() {
		return udid;
	}
}
