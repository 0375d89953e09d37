/*
 * Shared base for the polling services. On creation it gathers the application object, the
 * notification manager, the "norsato" preferences and a user service, and it builds the confirm
 * dialog when an activity is present. It also listens for "action_norsato_login" and calls the
 * subclass's stop() once the user is logged out. Subclasses report results either as a sound
 * notification that opens DispatchActivity, or through the dialog, whose positive button carries
 * the transaction in its tag for onClick. Subclasses must call both super.onCreate and
 * super.onDestroy, because the receiver is registered in one and unregistered in the other.
 */
package com.norsato.tcm.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.activity.DispatchActivity;
import com.norsato.tcm.activity.TransDetailActivity;
import com.norsato.tcm.domain.Deposit;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.ContextUtils;

public abstract class PollServiceBase extends Service implements
		View.OnClickListener {

	protected Dialog dialog;
	protected Button posBtn;
	/**
	 * Runs on every login-state broadcast but acts only when logined() reports false.
	 */
	protected BroadcastReceiver loginOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!MyApplication.logined()) {
				PollServiceBase.this.stop();
			}
		}
	};
	protected MyApplication myApp;
	protected NotificationManager mNotificationManager;
	protected SharedPreferences sp;
	protected IUserService userService;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myApp = (MyApplication) getApplication();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		sp = getSharedPreferences("norsato", MODE_PRIVATE);
		userService = new UserServiceImpl(myApp);
		// The dialog needs an activity, so none is built without one; dismissDialog and
		// refreshDialogData require dialog to be non-null, which subclasses ensure by calling
		// buildDialog before showing.
		if (myApp.getActivity() != null) {
			dialog = buildDialog();
		}
		registerReceiver(loginOutReceiver, new IntentFilter(
				"action_norsato_login"));
	}

	/**
	 * Each subclass ends its own polling here; the logout receiver calls it.
	 */
	protected abstract void stop();

	protected void sendNotification(String content) {
		CharSequence tickerText = getString(R.string.notification_msg_ticker);
		Notification notification = ContextUtils.buildNotification(tickerText);
		Context context = getApplicationContext();
		notification.defaults |= Notification.DEFAULT_SOUND;
		CharSequence contentTitle = getString(R.string.app_name);
		Intent notificationIntent = new Intent(this, DispatchActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and flags 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, content, contentIntent);
		// Uses a fixed notification id, so a new notification replaces the previous one instead of
		// stacking.
		mNotificationManager.notify(R.notification.checkout, notification);
	}

	/**
	 * Returns the existing dialog when there is one, so the button texts and listeners are set
	 * only once; posBtn is assigned only in this method.
	 */
	protected Dialog buildDialog() {
		Dialog dialog;
		if (this.dialog != null) {
			dialog = this.dialog;
		} else {
			dialog = ContextUtils.buildConfirmDialog(false, myApp.getActivity());
			dialog.setTitle(R.string.dialog_title_trans);
			posBtn = (Button) dialog.findViewById(R.dialog.pos);
			posBtn.setText(R.string.show);
			posBtn.setOnClickListener(this);
			Button navBtn = (Button) dialog.findViewById(R.dialog.nav);
			navBtn.setText(R.string.close);
			navBtn.setOnClickListener(this);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Before this click the subclass must have stored a TransFeature in posBtn's tag. The tab
		// switch comes first so that getCurrentActivity returns the group that will host the
		// detail screen.
		if (v.getId() == R.dialog.pos) {// 查看
			// 切换到账单
			myApp.getActivity().switchActivity(2);
			BaseGroup curActivity = (BaseGroup) myApp.getActivity()
					.getCurrentActivity();
			// The new-transaction flag is cleared and the bill broadcast is sent before the detail
			// screen opens.
			myApp.setNewTrans(false);
			sendBroadcast(new Intent("action_norsato_receiver_bill"));
			// 打开账单详情
			Intent intent = new Intent(this, TransDetailActivity.class);
			intent.putExtra("trans", (TransFeature) v.getTag());
			curActivity.switchActivity("trans_detail", intent,
					R.anim.push_in_alpha, R.anim.push_out_alpha, curActivity);
			dismissDialog();
		} else if (v.getId() == R.dialog.nav) {// 关闭
			dismissDialog();
		}
	}

	protected void dismissDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	protected void refreshDialogData(String content) {
		TextView msgView = (TextView) dialog.findViewById(R.dialog.msg);
		msgView.setText(content);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(loginOutReceiver);
	}

	/**
	 * Backout takes precedence over the concrete type: a backed-out Transaction gets the backout
	 * text, and a non-backout of any type other than Transaction or Deposit gets "".
	 */
	protected String buildDialogContent(TransFeature trans) {
		String msg = "";
		if (trans.isBackout()) {
			msg = getString(R.string.dialog_msg_backout);
		} else if (trans instanceof Transaction) {
			// The raffle text is inserted as the format argument of the transaction message;
			// otherwise an empty argument is used.
			if (trans.isCanRaffle()) {
				msg = getString(R.string.dialog_msg_trans, getString(R.string.dialog_msg_trans_can_raffle));
			} else {
				msg = getString(R.string.dialog_msg_trans, "");
			}
		} else if (trans instanceof Deposit) {
			msg = getString(R.string.dialog_msg_deposit);
		}
		return msg;
	}
	
	/**
	 * Uses the same action that onClick sends after the bill flag is cleared.
	 */
	protected void sendBillBroadcast() {
		Intent broadcast = new Intent("action_norsato_receiver_bill");
		sendBroadcast(broadcast);
	}
}
