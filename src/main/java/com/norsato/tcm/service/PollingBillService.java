/*
 * For up to fifteen minutes, one background thread asks the server every three seconds for a new
 * transaction of the current user; the first start command launches that thread. A transaction
 * that is found goes to the main-thread handler, which notifies or shows the dialog, marks a new
 * transaction, broadcasts the bill refresh and stops the service. The preference
 * "poll_bill_not_finished" is set true on creation and set false only by stop(). onDestroy reads
 * it and starts the service again while it is still true and a saved user loads.
 */
package com.norsato.tcm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.impl.TransactionServiceImpl;
import com.norsato.tcm.util.LogUtils;

public class PollingBillService extends PollServiceBase {
	/**
	 * 15 × 60 × 1000 = 900000 ms, the longest a polling thread keeps running.
	 */
	private static final int TIME_GAP = 15 * 60 * 1000;
	private static final int INTERVAL = 3 * 1000;
	/**
	 * The polling loop runs while this is true. onDestroy overwrites it with the preference value
	 * whenever a user loads, which ends a running loop.
	 */
	private boolean isRunning;
	private ITransactionService service;
	private String TAG = "PollingBillService";
	/**
	 * Counts start intents that are not null; only the first launches the thread, and this class
	 * never resets the count.
	 */
	private int count = 0;
	/**
	 * Hides the base class's receiver of the same name; both are registered for the same action,
	 * so a logout calls stop() once from each.
	 */
	private BroadcastReceiver loginOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!MyApplication.logined()) {
				PollingBillService.this.stop();
			}
		}
	};
	/**
	 * Created on the main thread, so dialog and notification work runs there while the polling
	 * thread only posts messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.msg.data_finished:
				TransFeature trans = (TransFeature) msg.obj;
				if (trans != null) {
					if (myApp.getActivity() == null || !myApp.isOnFront()) {
						sendNotification(getString(R.string.notification_msg_content_bill));
					} else {
						// Built here as well because onCreate may have run with no activity
						// available.
						dialog = buildDialog();
						// show dialog
						posBtn.setTag(trans);
						refreshDialogData(buildDialogContent(trans));
						// An open dialog is closed and shown again with the new content.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						dialog.show();
					}
					myApp.setNewTrans(true);
					sendBillBroadcast();
					// Calls stopSelf rather than stop(), so "poll_bill_not_finished" stays true
					// and onDestroy starts polling again if a user loads.
					stopSelf();
				}
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		service = new TransactionServiceImpl(myApp);
		// Marks polling as unfinished until stop() clears the flag.
		sp.edit().putBoolean("poll_bill_not_finished", true).commit();
		LogUtils.v(TAG, "onCreate");
		// Sends a start intent to itself; together with the count check in onStart, later intents
		// only raise count.
		startService(new Intent(this, PollingBillService.class));
		if (myApp.getActivity() != null) {
			dialog = buildDialog();
		}
		registerReceiver(loginOutReceiver, new IntentFilter("action_norsato_login"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The restart and the refresh of MyApplication.user happen only when a saved user can be
		// loaded.
		User user = userService.LoadUserInfo();
		if(user != null){
			MyApplication.user = user;
			isRunning = sp.getBoolean("poll_bill_not_finished", false);
			LogUtils.v(TAG, "poling bill on destory : running : "+isRunning);
			if (isRunning) {
				startService(new Intent(this, PollingBillService.class));
				isRunning = false;// reset
			}
			stopSelf();			
		}
		unregisterReceiver(loginOutReceiver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogUtils.v(TAG, "onStart");
		super.onStart(intent, startId);
		if (intent != null) {
			count++;
			LogUtils.v(TAG, "onStart count is:" +count);
			if (count <= 1) {
				isRunning = true;
				new Thread() {
					public void run() {
						LogUtils.v(TAG, "running ...");
						long startTime = System.currentTimeMillis();
						long endTime = System.currentTimeMillis();
						// poll for at most TIME_GAP
						while (!isInterrupted() && endTime - startTime < TIME_GAP && isRunning) {
							LogUtils.v(TAG, "endTime - startTime is:" +(endTime - startTime));
							// Loads the saved user when none is set; if there is none, polling
							// ends through stop().
							if (MyApplication.user == null|| MyApplication.user.getId() == null) {
								User user = userService.LoadUserInfo();
								if (user == null) {
									interrupt();
									PollingBillService.this.stop();
									return;
								} else
									MyApplication.user = user;
							}
							try {
								TransFeature trans = service.getTransByMobile(
										MyApplication.user.getId(), null);
								if (trans != null) {
									handler.sendMessage(handler.obtainMessage(
											R.msg.data_finished, trans));
								}
							} catch (Throwable e) {
								LogUtils.e(TAG, e);
							}finally{
								// Updated in finally so that failed requests also count toward the
								// window; the sleep is counted at the next request's update.
								endTime = System.currentTimeMillis();
							}
							try {
								Thread.currentThread();
								// An interrupt during sleep is only logged; the thrown exception
								// clears the interrupt status, so the loop continues.
								Thread.sleep(INTERVAL);
							} catch (InterruptedException e) {
								LogUtils.e(TAG, e);
							}
						}
						// Reaching the end of the window clears the preference flag through
						// stop(), so onDestroy does not restart polling.
						interrupt();
						PollingBillService.this.stop();
					}
				}.start();
			}
		}
	}

	/**
	 * Replaces the service created in onCreate; a running thread uses it from its next request on.
	 */
	public void setService(ITransactionService service) {
		this.service = service;
	}

	@Override
	protected void stop() {
		// The flag is cleared before stopSelf so that the onDestroy it triggers does not start the
		// service again.
		sp.edit().putBoolean("poll_bill_not_finished", false).commit();
		stopSelf();
	}
}
