/*
 * Every fifteen minutes a Timer started by the first start command asks the server for new
 * messages and a new transaction for this device and user. Each request sends the ids seen last
 * time, taken from preferences: "r_message" holds comma-joined message ids and "r_trans" the last
 * transaction id. New results are saved back there and handed to the main-thread handler, which
 * notifies, shows a toast or the dialog and sets the new-message or new-transaction flags.
 * "poll_not_finished" is true only while a poll runs. On destroy the service cancels its timer
 * and, while the user is logged in, starts itself again.
 */
package com.norsato.tcm.service;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.HeaderParams;
import com.norsato.tcm.domain.PushBean;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PollingService extends PollServiceBase {

	/**
	 * 900000 ms between polls; the first poll runs immediately with a delay of 0.
	 */
	private static final long INTERVAL = 15 * 60 * 1000;
	protected static final String TAG = "PollingService";
	private String response;
	private Throwable throwable;
	/**
	 * Counts start intents that are not null; only the first schedules the timer.
	 */
	private int count = 0;
	/**
	 * Cancelled in stop(); a cancelled Timer cannot schedule tasks again.
	 */
	Timer timer = new Timer();

	/**
	 * Every message carries a PushBean in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			PushBean bean = (PushBean) msg.obj;
			switch (msg.what) {
			case R.msg.new_msg:
				// The timer task has already sent "action_norsato_receiver_msg", so receivers get
				// it twice for each batch of new messages.
				if (bean.getMsgList() != null
						&& bean.getMsgList().size() > 0) {
					// 消息
					if (myApp.getActivity() == null || !myApp.isOnFront()) {
						sendNotification(bean.getMsgPrompt());
					} else {
						Toast.makeText(PollingService.this,
								bean.getMsgPrompt(), Toast.LENGTH_SHORT)
								.show();
					}
					myApp.setNewMsg(true);
					sendBroadcast(new Intent("action_norsato_receiver_msg"));
				}
				break;
			case R.msg.new_trans:
				if (bean.getTrans() != null) {
					if (myApp.getActivity() == null || !myApp.isOnFront()) {
						sendNotification(getString(R.string.notification_msg_content_bill));
					} else {
						dialog = buildDialog();
						posBtn.setTag(bean.getTrans());
						refreshDialogData(buildDialogContent(bean.getTrans()));
						// Unlike the bill service, an open dialog is not reopened; only its
						// content and tag change.
						if (!dialog.isShowing()) {
							dialog.show();
						}
					}
					myApp.setNewTrans(true);
					sendBillBroadcast();
				}
				break;
			}
		};
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.v(TAG, "onCreate");
		startService(new Intent(this, PollingService.class));
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogUtils.v(TAG, "onStart");
		super.onStart(intent, startId);
		if (intent != null) {
			count++;
			LogUtils.v(TAG, "onStart count is:"+count);
			if (count <= 1) {// 第一个启动poll
				LogUtils.v(TAG, "polling service has been started!");
				// Fixed-delay schedule: each run is timed from when the previous run actually
				// started.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							LogUtils.v(TAG, "repeat!");
							sp.edit().putBoolean("poll_not_finished", true)
									.commit();
							// Both values are null before the first stored result and are passed
							// as-is.
							String rMessage = sp.getString("r_message", null);
							String rTrans = sp.getString("r_trans", null);
							PushBean bean = polling(rMessage, rTrans);
							if (bean != null) {
								if (bean.getMsgList() != null
										&& bean.getMsgList().size() > 0) {
									List<com.norsato.tcm.domain.Message> msgList = bean
											.getMsgList();
									// The ids are stored before the handler is notified, so the
									// next poll already reports them as seen.
									sp.edit()
											.putString("r_message",
													buildRMessage(msgList))
											.commit();
									Intent intent = new Intent("action_norsato_receiver_msg");
									sendBroadcast(intent);
									handler.sendMessage(handler.obtainMessage(
											R.msg.new_msg, bean));
								}
								if (bean.getTrans() != null) {
									sp.edit()
											.putString("r_trans",
													bean.getTrans().getId())
											.commit();
									handler.sendMessage(handler.obtainMessage(
											R.msg.new_trans, bean));
								}
							}
						} catch (Throwable e) {
							// The exception is caught inside the task, so it does not end the
							// Timer thread and later polls still run.
							LogUtils.e(TAG, e);
						} finally {
							// Cleared in finally, so the flag is reset even after a failed poll.
							sp.edit().putBoolean("poll_not_finished", false)
									.commit();
						}
					}
				}, 0, INTERVAL);
			}
		}
	}

	/**
	 * Joins message ids with commas and drops the trailing one: ids 12 and 15 give "12,15," and
	 * then "12,15". When the first comma is at index 0, the trailing comma is kept.
	 */
	private String buildRMessage(List<com.norsato.tcm.domain.Message> msgList) {
		if (msgList == null || msgList.size() == 0)
			return null;
		StringBuilder builder = new StringBuilder();
		for (com.norsato.tcm.domain.Message msg : msgList) {
			builder.append(msg.getMessageId()).append(",");
		}
		if (builder.indexOf(",") > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.v(TAG, "onDestroy");
		// Cancels this instance's timer before any restart so that no poll outlives the destroyed
		// service.
		stop();
		if (MyApplication.logined()) {// a logout stops polling until the next login
			startService(new Intent(this, PollingService.class));
		}
	}

	// 轮询
	private PushBean polling(String rMessage, String rTransaction)
			throws Throwable {
		HttpUtils httpUtils = new HttpUtils(myApp, false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("ac", "message");
		params.put("mod", "poll");
		// account_id is sent only when a user id is present; the device token is always sent.
		if (MyApplication.user != null && MyApplication.user.getId() != null) {
			params.put("account_id", MyApplication.user.getId());
		}
		params.put("token", new HeaderParams(this).getUdid());
		// Empty and null ids are both left out of the request.
		if (rMessage != null && !"".equals(rMessage)) {
			params.put("rmessage", rMessage);
		}
		if (rTransaction != null && !"".equals(rTransaction)) {
			params.put("rtrans", rTransaction);
		}
		LogUtils.v(TAG, "polling request");
		httpUtils.setConnectTimeLimit(5);// 超时5秒
		String response = httpUtils.syncConnect("http://mapi.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET);
		this.response = null;
		LogUtils.v(TAG, "polling response : " + response);
		// A null result is skipped by the timer task.
		return JsonUtils.getPushBean(response);
	}

	@Override
	protected void stop() {
		stopSelf();
		// The timer is cancelled after stopSelf is requested.
		if (timer != null) {
			timer.cancel();
		}
	}
}
