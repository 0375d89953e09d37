/*
 * Saves a batch of images in the background while an ongoing notification shows a progress bar,
 * then replaces it with a summary of successes and failures. onPreExecute creates the data access
 * object and the notification that doInBackground and onProgressUpdate use, so it must run first.
 * The static running flag and an "action_norsato_download_status" broadcast report start and stop
 * to the rest of the app, and both completion and cancellation clear them.
 */
package com.norsato.tcm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.norsato.tcm.R;
import com.norsato.tcm.dao.IImageDao;
import com.norsato.tcm.dao.impl.ImageDaoImpl;
import com.norsato.tcm.util.LogUtils;

public class DownloadTask extends AsyncTask<String, Integer, Integer[]> {
	private final static String TAG = "DownloadTask";
	
	/** 提示栏的消息 */
	private Notification notify;
	private NotificationManager nManager;
	private Context mContext;

	/**
	 * Set on the background thread and read in onProgressUpdate as the progress bar maximum.
	 */
	private int total;
	private IImageDao imageDao;

	/**
	 * Shared by all instances; it is true from onPreExecute until onPostExecute or onCancelled.
	 */
	public static boolean running = false;

	public DownloadTask(Context context) {
		mContext = context;
	}

	@Override
	protected Integer[] doInBackground(String... params) {
		total = params.length;

		int i = 0;
		int failed = 0;

		for (i = 0; i < total; i++) {

			// 如果任务被取消了，就跳过剩下的图片
			if (!isCancelled()) {
				if (!imageDao.save(params[i]))
					failed++;
				// Reports a 1-based count, so the third item publishes 3.
				publishProgress(i + 1);
			}
		}
		// Skipped images count as successes after cancellation, since only failures increment failed.
		// For example, 10 URLs cancelled after 4 with 1 failure gives {9, 1}.
		Integer[] result = new Integer[2];
		result[0] = total - failed;
		result[1] = failed;

		LogUtils.v(TAG, " " + (i + 1));
		return result;
	}

	@Override
	protected void onPreExecute() {
		running = true;
		imageDao = new ImageDaoImpl();

		nManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 在status bar显示消息
		notify = new Notification(
				R.drawable.download,
				mContext.getString(R.string.down_coupons_start),
				System.currentTimeMillis());
		notify.icon = R.drawable.download;
		// FLAG_NO_CLEAR keeps the user from dismissing the notification while saving is in
		// progress.
		notify.flags |= Notification.FLAG_NO_CLEAR;

		notify.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.download_notification);
		Intent intent = new Intent(mContext, TabActivity.class);

		notify.contentIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		// Posted under R.notification.download, the same id that onProgressUpdate reuses to
		// replace the notification in place and that is later cancelled.
		nManager.notify(R.notification.download, notify);

		// 发送开始下载通知
		notifyStatusChanged(running);
	}

	@Override
	protected void onPostExecute(Integer[] result) {
		LogUtils.v(TAG, "onPostExecute");
		running = false;

		// 发送停止下载通知
		notifyStatusChanged(running);

		// The summary uses a separate id, R.notification.msg, so cancelling the progress
		// notification leaves the summary showing.
		nManager.cancel(R.notification.download);

		// 显示完成的通知
		if (result != null)
			showSucNotification(result[0], result[1]);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		LogUtils.v(TAG, "onProgressUpdate : " + values[0]);
		// 如果任务被取消了，就不再更新状态
		if (!isCancelled()) {
			// With total 10 and value 4, the bar sits at 4 of 10 and the text is formatted with 4
			// and 10.
			notify.contentView.setProgressBar(R.notification.progress, total,
					values[0], false);
			notify.contentView.setTextViewText(
					R.notification.tx,
					mContext.getString(R.string.down_coupons, values[0], total));
			nManager.notify(R.notification.download, notify);
		}
	}

	/**
	 * After cancel, AsyncTask calls this instead of onPostExecute, so this method alone must clear
	 * the notification and the flag.
	 */
	@Override
	protected void onCancelled() {
		LogUtils.v(TAG, "onCancelled");
		super.onCancelled();
		nManager.cancel(R.notification.download);

		running = false;
		notifyStatusChanged(running);
	}

	private void notifyStatusChanged(boolean running) {
		Intent in = new Intent("action_norsato_download_status");
		in.putExtra("running", running);
		LogUtils.v(TAG, "send download status changed cast! running ? "
				+ running);
		mContext.sendBroadcast(in);
	}
	
	private void showSucNotification(int suc, int failed) {
		Notification notification = new Notification();
		// FLAG_AUTO_CANCEL removes the summary once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.icon;
		notification.when = System.currentTimeMillis();
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				new Intent(mContext, TabActivity.class),
				PendingIntent.FLAG_ONE_SHOT);

		String title = mContext.getString(R.string.download_finished);
		String text = mContext.getString(R.string.prompt_download_result, suc,
				failed);
		notification.setLatestEventInfo(mContext, title, text, contentIntent);
		nManager.notify(R.notification.msg, notification);
	}
}
