/*
 * Obtains the device's city from the location client and stores it on the application object. On
 * the first fix it compares that city with the saved one and either shows a change dialog now or
 * flags the change for later. Start intents carry a "cmd" extra: "start" resets the retry count
 * and requests a fix, and "stop" detaches the listener and stops the client. Every result arrives
 * in onReceive, which stops locating once a city is found or after repeated failures. A failed or
 * throwing fix schedules a new request three seconds later.
 */
package com.norsato.tcm.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;
import com.norsato.tcm.MyApplication;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service implements ReceiveListener {

	private static final String TAG = "LocationService";
	/**
	 * Retry limit used with a post-increment test, so ten retries are made: the first failure
	 * compares 0 < 10 and the eleventh compares 10 < 10 and stops.
	 */
	private static final int MAX_TRY_LOCATE_TIME = 10;
	private LocationClient mLocationClient;
	private MyApplication myApp;
	private String gpsCity;
	/**
	 * Shared by the failure branch and the catch branch, and reset only by startLocate.
	 */
	private int tryLocateTime = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myApp = (MyApplication) getApplication();
		// Set at creation so that only the first successful fix of this service instance is
		// compared against the stored city.
		myApp.isFirst = true;
		mLocationClient = new com.baidu.location.LocationClient(this);
		mLocationClient.setServiceMode(LocServiceMode.Background);
		mLocationClient.setCoorType("gcj02");
		mLocationClient.setTimeSpan(5000);
		mLocationClient.setAddrType("city");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent or a "cmd" other than "start" or "stop" does nothing.
		if (intent != null) {
			String cmd = intent.getStringExtra("cmd");
			if ("stop".equals(cmd)) {
				stopLocate();
			} else if ("start".equals(cmd)) {
				startLocate();
			}
		}
	}

	@Override
	public void onReceive(String json) {
		try {
			// A null city counts as a failed fix and leads to the retry branch.
			gpsCity = JsonUtils.getCity(json);
			if (gpsCity != null) {
				gpsCity = ContextUtils.convertCity(gpsCity);
				myApp.setGpsCity(gpsCity);
				LogUtils.v(TAG, "locate success," + gpsCity);
				if (myApp.isFirst) {
					myApp.isFirst = false;
					SharedPreferences sp = getSharedPreferences("norsato", MODE_PRIVATE);
					// If no "city" was ever saved, the fix is compared against the application's
					// current city.
					String preCity = sp.getString("city", myApp.getCity());
					LogUtils.v(TAG, "preCity is：" + preCity);
					if (!gpsCity.equals(preCity)) {
						if (myApp.isOnFront()) {
							myApp.showCityChangeDialog(gpsCity);
						} else {
							myApp.cityChange = true;
						}
					}
				}
				// Locating stops after any successful fix, whether or not it was the first.
				stopLocate();
			} else {
				LogUtils.e(TAG, "locate failed  ");
				if (tryLocateTime++ < MAX_TRY_LOCATE_TIME) {
					LogUtils.e(TAG, "retrying ..." + tryLocateTime);
					// A new one-shot Timer is made for each retry, and its task cancels that timer
					// so the timer thread ends after it fires; the request is therefore issued
					// from the timer thread.
					final Timer retry = new Timer();
					retry.schedule(new TimerTask() {
						@Override
						public void run() {
							retry.cancel();
							int resultCode = mLocationClient.getLocation();
							LogUtils.v(TAG, "resultCode :" + resultCode);
						}
					}, 3000);
				} else {
					LogUtils.e(TAG, "stop ..." + tryLocateTime);
					stopLocate();
				}
			}
		} catch (Throwable t) {
			LogUtils.e(TAG, t);
			// If a city was already parsed before the throw, no retry is made and locating stops.
			if (gpsCity == null && tryLocateTime++ < MAX_TRY_LOCATE_TIME) {
				final Timer retry = new Timer();
				retry.schedule(new TimerTask() {
					@Override
					public void run() {
						retry.cancel();
						int resultCode = mLocationClient.getLocation();
						LogUtils.v(TAG, "resultCode :" + resultCode);
					}
				}, 3000);
			} else {
				stopLocate();
			}
		}
	}

	public void startLocate() {
		// Resetting here gives each start command the full set of retries.
		tryLocateTime = 0;
		mLocationClient.start();
		// The listener is added after start and removed in stopLocate, so a stop followed by a
		// start registers it again.
		mLocationClient.addRecerveListener(this);
		mLocationClient.getLocation();
	}

	public void stopLocate() {
		mLocationClient.removeLocationChangedLiteners();
		mLocationClient.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLocate();
	}
}
