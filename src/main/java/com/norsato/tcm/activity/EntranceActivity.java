/*
 * Runs app startup behind a progress dialog. On its first start, InitAppThread checks for an
 * update when an SD card is present and otherwise checks login. The background work reaches the UI
 * only through handler messages. A needed update posts error_version, which opens the version
 * dialog, while checkLogin always ends with data_finished, which opens the tab screen and finishes
 * this one. DownloadTask saves the package to external storage and passes it to the system
 * installer. A failed download falls back to call(), which runs checkLogin, and returning from the
 * installer posts data_finished.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.norsato.tcm.R;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.VersionControllor;
import com.norsato.tcm.util.VersionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * 程序入口
 * 
 */
public class EntranceActivity extends BaseActivity implements com.norsato.tcm.util.Callback{

	private static final String TAG = "MainActivity";
	private VersionControllor controllor;
	private boolean inited;
	
	@Override
	public void setParameters() {
		inGroup = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		controllor = new VersionControllor(myApp);
		LogUtils.v(TAG, "create main");
		
		// Posted rather than called directly, so startLocate runs on the main thread after
		// onCreate returns.
		handler.sendEmptyMessage(R.msg.start_location);
		//关闭通知栏
		closeNotification();
		//清除缓存的日志
		LogUtils.clearLog();
		
		// Must run before onStart, because onCreateDialog hands back this progressDialog for
		// R.dialog.progress and the login message writes to dilaogText.
		initDialog();
		
		//友盟错误报告
		MobclickAgent.onError(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Once per screen: coming back from the installer or another app must not check again.
		if (!inited) {
			inited = true;
			showDialog(R.dialog.progress);
			new InitAppThread().start();
		}
	}

	/**
	 * 关闭通知栏
	 */
	private void closeNotification() {
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
		mNotificationManager.cancel(R.notification.checkout);
		mNotificationManager.cancel(R.notification.msg);
	}
	
	/**
	 * 创建Dialog
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id == R.dialog.progress){
			// Android builds each dialog id once and caches it, so the progress dialog is always
			// the instance built in initDialog.
			dialog = this.progressDialog;
		}else if(id == R.dialog.download){
			downloadDialog = new ProgressDialog(this);
			downloadDialog.setMessage(ContextUtils.getString(this, R.string.download));
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setMax(100);
			downloadDialog.setIcon(R.drawable.icon);
			downloadDialog.setIndeterminate(false);
			downloadDialog.setCancelable(false);
			dialog = downloadDialog;
		}else if(R.dialog.version == id){
			try {
				// If building the update dialog throws, startup drops the progress dialog and
				// falls back to the base dialog for this id.
				dialog = controllor.buildUpdateDialog(this , new DownloadTask(), this);
			} catch (Throwable e) {
				dismissProgressDialog();
				LogUtils.e(TAG, e);
				dialog = super.onCreateDialog(id);
			}
		} else if(R.dialog.error == id) {//异常退出
			errorDialog = ContextUtils.buildConfirmDialog(false, this);			
			Button btn2 = (Button)errorDialog.findViewById(R.dialog.pos);
			Button btn1 = (Button)errorDialog.findViewById(R.dialog.nav);
			TextView title = (TextView)errorDialog.findViewById(R.dialog.title);
			title.setText(R.string.dialog_title_error);
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The error dialog offers only this exit button; the negative button is hidden
					// just below.
					myApp.exitApp();
				}
			});
			btn1.setVisibility(View.GONE);
			dialog = errorDialog;
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private ProgressDialog downloadDialog;
	private Dialog progressDialog;
	private Dialog errorDialog;
	private TextView dilaogText;
	private String error;
	
	//提示Dialog
	private void initDialog() {
		progressDialog = ContextUtils.buildMyProgressDialog(this, R.style.MainProgessDialog, false);
		progressDialog.setCancelable(false);
		dilaogText = (TextView) progressDialog.findViewById(R.view.progressText);
		// Shifts the dialog down by a third of the screen height, for example 400 px on a 1200 px
		// display.
		ContextUtils.moveDialog(progressDialog, 0, getWindowManager().getDefaultDisplay().getHeight()/3);
	}
	
	/**
	 * 检查登录状态
	 */
	private void checkLogin() {
		try {
			LogUtils.v(TAG, "checkoutLogin");
			IUserService service = new UserServiceImpl(myApp);
			// Posts login before loading user info, so the dialog text changes while the stored
			// account is restored.
			if(service.everLogined()){
				handler.sendEmptyMessage(R.msg.login);
				myApp.login(service.LoadUserInfo());
			}				
		} catch (Throwable e) {
			LogUtils.e(TAG, e);
		}
		// Posted whether login worked or threw, so startup always moves on to the tab screen.
		handler.sendEmptyMessage(R.msg.data_finished);
	}
	
	/**
	 * 检查版本更新信息
	 */
	private void checkUpdate() throws VersionException{
		// Only VersionException leaves this method; any other error is logged and treated as no
		// update being needed.
		try {			
			LogUtils.v(TAG, "checkUpdate");
			handler.sendEmptyMessage(R.msg.check_version);
			if(controllor.needUpdate(this)){
				throw new VersionException();
			}
		} catch (VersionException e) {
			throw new VersionException();
		} catch (Throwable e) {
			LogUtils.e(TAG, e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 升级回调
	 */
	public void call() {
		new Thread(){
			@Override
			public void run() {
				checkLogin();
			}
		}.start();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Fires after the installer returns, whatever the result code, and goes straight to the
		// tab screen without a login check.
		handler.sendEmptyMessage(R.msg.data_finished);
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	/**
	 * Created during activity construction on the main thread, so every case below runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.msg.login:
				dilaogText.setText(R.string.main_login);
				break;
			case R.msg.data_finished:
				dismissProgressDialog();
				Intent intent = new Intent(EntranceActivity.this , TabActivity.class);
				startActivity(intent);
				EntranceActivity.this.finish();
				break;
			case R.msg.start_location:
				myApp.startLocate();
				break;
			case R.msg.error_version:
				showDialog(R.dialog.version);
				break;			
			default:
				break;
			}
		}		
	};
	
	public void dismissProgressDialog() {
		// Cancels only a showing dialog, so the several paths that call this can each call it
		// safely.
		if(progressDialog.isShowing())
			progressDialog.cancel();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == R.dialog.error){
			TextView text = (TextView) errorDialog.findViewById(R.dialog.msg);
			// Runs every time the error dialog is shown, refreshing its message from the error
			// field.
			text.setText(error);
		}
	}
	
	public class DownloadTask extends AsyncTask<String, Integer, File>{

		@Override
		protected File doInBackground(String... params) {
			File file = null;
			InputStream is= null;
			OutputStream os= null;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection conncetion = (HttpURLConnection) url.openConnection();
				is = conncetion.getInputStream();
				int len;
				// Percent per byte: for a 2000-byte body the rate is 0.05, so 1000 bytes read
				// reports 50.
				float rate = 100f/conncetion.getContentLength();
				LogUtils.e(TAG, "conncetion.getContentLength(): " + conncetion.getContentLength() + "rate:" + rate);
				byte[] buff = new byte[4096];
				int process = 0;
				// The File handle and the output stream point at the same external-storage path,
				// which is the file later handed to the installer.
				file = new File(Environment.getExternalStorageDirectory() + "/" + R.config.apk_cache + ".apk");
				os = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + R.config.apk_cache + ".apk");
				while((len = is.read(buff)) != -1){
					os.write(buff, 0, len);
					process += len;
					publishProgress((int)(process * rate));
					LogUtils.e(TAG, "publishProgress(): " + (int)(process * rate));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// a download cut off is no package to install
				file = null;
				e.printStackTrace();
			} finally{
				try {
					if(is != null)is.close();
					if(os != null)os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
			return file;
		}
		
		/**
		 * Runs on the UI thread: a file starts the install, and null shows a toast and continues
		 * with login through call().
		 */
		protected void onPostExecute(File result) {
			dismissDialog(R.dialog.download);
			if(result != null){
				update(result);			
			}else{
				Toast.makeText(EntranceActivity.this, R.string.error_update, Toast.LENGTH_LONG).show();
				call();
			}
		};
		
		protected void onPreExecute() {
			showDialog(R.dialog.download);
		};
		
		protected void onProgressUpdate(Integer... values) {
			downloadDialog.setProgress(values[0]);	
			LogUtils.v(TAG, "progress:" + values[0]);
		};
		
		void update(File file){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file) , "application/vnd.android.package-archive");
			// Started for a result so that onActivityResult resumes startup once the installer
			// closes.
			startActivityForResult(intent, 1);
		}	
	}
	
	/**
	 * onCreate assigns its own controller, so a replacement only takes effect if set after
	 * onCreate.
	 */
	public void setControllor(VersionControllor controllor) {
		this.controllor = controllor;
	}
	
	private class InitAppThread extends Thread{
		public void run() {
			// The loop body runs once, because both branches interrupt the thread; the update
			// check comes first, and a needed update skips login.
			while(!interrupted()){
				LogUtils.v(TAG , "InitAppThread!!!");
				try{
					// The update check runs only with an SD card, since the download is written to
					// external storage.
					if(ContextUtils.hasSDCard())checkUpdate();
					checkLogin();
					interrupt();
				}catch (VersionException e){
					handler.sendEmptyMessage(R.msg.error_version);
					interrupt();
				}
			}
		};
	}
}
