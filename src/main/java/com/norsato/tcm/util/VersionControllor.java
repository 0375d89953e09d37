/*
 * Decides whether a newer app version exists and drives the update prompt. needUpdate asks the
 * IVersionService to fetch the latest version. It then compares the static Version.versionCode
 * with the installed versionCode from PackageManager. buildUpdateDialog fills a non-cancelable
 * AlertDialog from the static Version fields. Its confirm button hands a download address to the
 * caller's DownloadTask, and its cancel button runs the caller's Callback.
 */
package com.norsato.tcm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.activity.EntranceActivity;
import com.norsato.tcm.domain.Version;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IVersionService;
import com.norsato.tcm.service.impl.VersionServiceImpl;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class VersionControllor{
	private static final String TAG = "VersonControllor";
	/**
	 * Created in the constructor; setService can replace it before any call.
	 */
	private IVersionService service;
	
	public VersionControllor(MyApplication myApp){
		service = new VersionServiceImpl(myApp);
	}
	
	/**
	 * 检查是否需要更新
	 * @param activity
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public boolean needUpdate(Activity activity) throws  ClientProtocolException, IOException, XmlPullParserException, ServerExeption, JSONException{
		
		getLastestVersion(activity);
		// The fetch must come before this read of the static field. If the installed code can't be
		// read it is -1, so any server code of 0 or more reports an update; equal codes report
		// none.
		return Version.versionCode>getVerCode(activity);
	}
	
	/**
	 * 获取当前安装程序的Version Code
	 * @return
	 */
	public int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(TAG, e.getMessage());
		}
		return verCode;
	}

	/**
	 * 获取当前安装程序的Version Name
	 *
	 * @return
	 */
	public  static String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(TAG, e.getMessage());
		}
		return verName;
	}
	
	/**
	 * 获取管理端的最新版本信息
	 * @param activity 
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ServerExeption 
	 * @throws JSONException 
	 */
	public void getLastestVersion(Activity activity) throws ClientProtocolException, IOException, ServerExeption, JSONException{
		// The service call's result is not passed back; callers read the static Version fields
		// afterwards.
		service.getLastestVersion();
	}
	
	/**
	 * 更新版本信息，下载新版本
	 */
	public void updateVersion(EntranceActivity.DownloadTask task){
		String url = "http://mapi.app.example:80/tcm.php?mod=version&ac=get_last";
		task.execute(url);
	}
	
	/**
	 * 获取版本更新提示框
	 * @param context
	 * @param task
	 * @param callback
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public Dialog buildUpdateDialog(Context context,final EntranceActivity.DownloadTask task,final Callback callback) throws ClientProtocolException, IOException, ServerExeption, JSONException{
		// Fetches only when no version name is held yet. context must be an Activity here, or the
		// cast throws ClassCastException.
		if (Version.versionName == null){
			getLastestVersion((Activity) context);
		}
		// setCancelable(false) below stops a back press from closing the dialog, so one of the two
		// buttons always decides the outcome.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.dialog_title_version, Version.versionName))
				.setMessage(Version.updateDescription)
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.version_ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateVersion(task);
					}
				}).setNegativeButton(R.string.version_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// callback must be non-null; it is the only signal that the user declined.
						callback.call();
					}
				}).setCancelable(false);
		return builder.create();
	}

	public void setService(IVersionService service) {
		this.service = service;
	}
}
