// Stand-in for the payment SDK sample's BaseHelper (Alipay mobile secure pay): the small helpers
// the app calls.
package com.norsato.tcm.thirdpart.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHelper {

	public static void log(String tag, String info) {
		Log.d(tag, info);
	}

	public static void showDialog(Activity context, String title, String message, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	/** Sets the file mode; failures are ignored. */
	public static void chmod(String mode, String path) {
		try {
			Runtime.getRuntime().exec("chmod " + mode + " " + path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** "k1=v1{split}k2=v2..." as a JSON object; each part is split at its first "=". */
	public static JSONObject string2JSON(String src, String split) throws JSONException {
		JSONObject json = new JSONObject();
		for (String part : src.split(split)) {
			int i = part.indexOf('=');
			if (i > 0)
				json.put(part.substring(0, i), part.substring(i + 1));
		}
		return json;
	}
}
