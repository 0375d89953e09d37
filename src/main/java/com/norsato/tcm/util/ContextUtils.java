/*
 * Static helpers that need a Context. Most of them build Dialogs from app layouts through
 * buildDialog, which makes the standard buttons dismiss the dialog. The confirm-style builders
 * then replace the pos listener with their own. The remaining helpers convert density units, check
 * the network and storage, look up running services, hide the keyboard, share text and store the
 * card key on the shared user.
 */
package com.norsato.tcm.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.impl.CardServiceImpl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Dialogs built from the app's own layouts, plus small helpers that need a Context.
 */
public class ContextUtils {
	private static final String TAG = "ContextUtils";

	/**
	 * Builds a dialog from the layout. Its pos, nav, close, unbind_pos and unbind_nav buttons
	 * dismiss it until a caller sets its own listener.
	 */
	private static Dialog buildDialog(Context context, int style, int layout) {
		final Dialog dialog = new Dialog(context, style);
		dialog.setContentView(layout);
		View.OnClickListener dismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		// findViewById returns null for ids a layout lacks, and those are skipped, so one loop
		// serves every layout.
		int[] buttons = { R.dialog.pos, R.dialog.nav, R.dialog.close, R.dialog.unbind_pos,
				R.dialog.unbind_nav };
		for (int id : buttons) {
			View v = dialog.findViewById(id);
			if (v != null) {
				v.setOnClickListener(dismiss);
			}
		}
		return dialog;
	}

	/** A child of an ActivityGroup cannot own a window, so its dialogs go on the parent. */
	private static Context dialogContext(boolean inGroup, Activity a) {
		return inGroup && a.getParent() != null ? a.getParent() : a;
	}

	/**
	 * confirm_dialog: title, msg, pos and nav.
	 */
	public static Dialog buildConfirmDialog(boolean inGroup, Activity a) {
		return buildDialog(dialogContext(inGroup, a), R.style.MyCofirmDialog, R.layout.confirm_dialog);
	}

	/**
	 * Confirm dialog whose pos ends the app.
	 */
	public static Dialog buildExitDialog(boolean inGroup, final Activity a) {
		// Built through buildConfirmDialog, so nav still only dismisses while pos is replaced
		// below.
		Dialog dialog = buildConfirmDialog(inGroup, a);
		((TextView) dialog.findViewById(R.dialog.msg)).setText(R.string.prompt_exit_app);
		// Replaces the dismiss listener, so pos calls exitApp without dismissing the dialog first.
		dialog.findViewById(R.dialog.pos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyApplication) a.getApplication()).exitApp();
			}
		});
		return dialog;
	}

	public static Dialog buildInsureExitAppDialog(Activity a) {
		// Always uses the activity itself, never its group parent.
		return buildExitDialog(false, a);
	}

	/**
	 * Confirm dialog whose pos logs the user out.
	 */
	public static Dialog buildInsureLoginoutDialog(final Activity a) {
		final Dialog dialog = buildConfirmDialog(false, a);
		((TextView) dialog.findViewById(R.dialog.msg)).setText(R.string.prompt_exit_login);
		dialog.findViewById(R.dialog.pos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before loginOut, so the dialog does not stay open while the logout
				// runs.
				dialog.dismiss();
				((MyApplication) a.getApplication()).loginOut();
			}
		});
		return dialog;
	}

	/**
	 * progress_dialog: progressText.
	 */
	public static Dialog buildMyProgressDialog(Activity a, boolean inGroup) {
		// Uses MyProgessDialog; the other overload takes any style.
		return buildMyProgressDialog(a, R.style.MyProgessDialog, inGroup);
	}

	public static Dialog buildMyProgressDialog(Context c, int style, boolean inGroup) {
		// Only an Activity can have a group parent; any other Context is used as given.
		if (c instanceof Activity) {
			c = dialogContext(inGroup, (Activity) c);
		}
		return buildDialog(c, style, R.layout.progress_dialog);
	}

	/**
	 * dialog_input: input_label, pos and nav.
	 */
	public static Dialog buidInputDialog(Activity a) {
		// Built on the activity directly, with no group-parent redirect, unlike the confirm and
		// unbind dialogs.
		return buildDialog(a, R.style.MyCofirmDialog, R.layout.dialog_input);
	}

	/**
	 * dialog_witch_close: title, success, msg, pos, nav and close.
	 */
	public static Dialog buidDialogWithClose(Activity a) {
		return buildDialog(a, R.style.MyCofirmDialog, R.layout.dialog_witch_close);
	}

	/**
	 * unbind_confirm_dialog: unbind_title, unbind_msg, unbind_pos and unbind_nav.
	 */
	public static Dialog buildUnbindDialog(boolean inGroup, Activity a) {
		return buildDialog(dialogContext(inGroup, a), R.style.MyCofirmDialog,
				R.layout.unbind_confirm_dialog);
	}

	/**
	 * list_dialog listing the store names, one item_store row each.
	 */
	public static Dialog buildStoreDialog(Activity group, String[] stores) {
		// Built on the given activity as passed. Item clicks are not handled here, so the caller
		// sets them on the list.
		Dialog dialog = buildDialog(group, R.style.MyCofirmDialog, R.layout.list_dialog);
		ListView list = (ListView) dialog.findViewById(R.dialog.list);
		list.setAdapter(new ArrayAdapter<String>(group, R.layout.item_store,
				R.checkout.item_store_name, stores));
		return dialog;
	}

	public static void moveDialog(Dialog dialog, int x, int y) {
		// x and y are window offsets whose meaning depends on the window's gravity. The same
		// numbers therefore move a centered dialog and a top-left dialog differently.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.x = x;
		lp.y = y;
		// The copy must be set back on the window for the move to take effect.
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * A notification with the app icon and the ticker, stamped now.
	 */
	@SuppressWarnings("deprecation")
	public static Notification buildNotification(CharSequence tickerText) {
		// Only the icon, ticker and time are set; the content and intent are left to the caller.
		return new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
	}

	public static boolean isServiceBooted(String className, Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// MAX_VALUE asks for every running service. The name must match getClassName exactly,
		// package included.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only on a mobile connection through the CMWAP access point, which needs its proxy.
	 */
	public static boolean isCwap(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// On mobile connections getExtraInfo holds the access point name; a null name or a
		// non-mobile connection gives false.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}

	public static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address in interface order and passes over IPv6
			// addresses. Null means none was found or the enumeration threw.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				for (Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses(); addrs.hasMoreElements();) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		return null;
	}

	public static boolean hasSDCard() {
		// True only for read-write mounted storage; read-only media give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
		// 11dp at density 1.5 is 16.5, plus 0.5 gives 17.0, which becomes 17.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(float spValue, float fontScale) {
		// fontScale is a plain multiplier: 14sp at 1.5 is 21.0, plus 0.5 gives 21.5, which becomes
		// 21.
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * The city name without a trailing "市", the form GPS, database and server share.
	 */
	public static String convertCity(String city) {
		// Removes only one trailing 市, so 上海市 becomes 上海. Null and names without the suffix come
		// back unchanged.
		if (city != null && city.endsWith("市")) {
			return city.substring(0, city.length() - 1);
		}
		return city;
	}

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	/**
	 * Takes the focus off every EditText under the group and hides the soft keyboard.
	 */
	public static void invalidateEdit(ViewGroup group) {
		// Recurses into nested groups, so EditTexts at any depth are reached.
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof EditText) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Flag 0 hides the keyboard whether it was shown implicitly or explicitly; each
				// field's own window token is used.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.clearFocus();
			} else if (v instanceof ViewGroup) {
				invalidateEdit((ViewGroup) v);
			}
		}
	}

	public static void share(Context context, String text, String title) {
		// Wrapped in a chooser titled with title, so the user picks the target app each time.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * Fetches the card dynamic key and keeps it as the user's cipher.
	 */
	public static void getCardVerifyCode(MyApplication myApp) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		// On any network, JSON or server failure the call throws before setCipher, so the previous
		// cipher is kept.
		MyApplication.user.setCipher(new CardServiceImpl(myApp).getCardVerifyCode());
	}
}
