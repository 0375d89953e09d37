/*
 * Acts as the application-wide hub: on start it opens the shared preferences, caches Resources and
 * system services, installs the crash handler, registers a receiver for the login action and
 * starts PollingService. The user, location, connectivity flag and preferences sit in static
 * fields so that receivers and services can read them without a reference. Login stores the user
 * and sends an ordered login broadcast; the receiver reloads the user if needed, saves it on a
 * background thread and restarts polling. Logout unbinds the third-party account by user type,
 * clears the stored user and logs in an empty User.
 */
package com.norsato.tcm;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norsato.tcm.activity.ShowCityChangeDialogActivity;
import com.norsato.tcm.activity.TabActivity;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.Location;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.factory.WeiboServiceFatory;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.LocationService;
import com.norsato.tcm.service.PollingService;
import com.norsato.tcm.service.impl.KaixinServiceImpl;
import com.norsato.tcm.service.impl.RenrenServiceImpl;
import com.norsato.tcm.service.impl.SinaServiceImpl;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.service.impl.WeiboService;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.CrashHandler;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.UnviewedItemMarker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	/**
	 * Created in onCreate, so static helpers that use it, such as logined, depend on onCreate
	 * having run first.
	 */
	private static IUserService service;
	public static User user = new User();
	private static final String TAG = MyApplication.class.getName();
	private BroadcastReceiver receiver;
	private TabActivity activity;
	public List<Activity> activities;
	
	/**
	 * Set in onCreate; every static getContext* helper reads it.
	 */
	private static Resources resources;
	private NotificationManager nManager;
	public boolean cityChange = false;
	public boolean isFirst = true;
	private KeyguardManager mKeyguardManager;
	private Object curActivity;
	private boolean newTrans;
	private boolean onFront;
	public Object getCurActivity() {
		return curActivity;
	}
	public void setCurActivity(Object curActivity) {
		this.curActivity = curActivity;
	}
	public boolean isNewTrans() {
		return newTrans;
	}
	public void setNewTrans(boolean newTrans) {
		this.newTrans = newTrans;
	}
	/**
	 * The front flag is combined with the keyguard: while the lock screen restricts input, the app
	 * is never reported as being in front.
	 */
	public boolean isOnFront() {
		boolean screenOff = mKeyguardManager.inKeyguardRestrictedInputMode();
		return this.onFront && !screenOff;
	}
	public void setOnFront(boolean onFront) {
		this.onFront = onFront;
	}
	public void setActivities(List<Activity> activities) {
		this.activities = activities;
	}
	public TabActivity getActivity() {
		return activity;
	}
	public void setActivity(TabActivity activity) {
		this.activity = activity;
	}
	public static boolean isAutoBound = false;

	private boolean newMsg;
    private static boolean hasConnectivity;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.d(TAG,"oncreate");
		// Assigned before anything that reads sp, such as getCity.
		MyApplication.sp = getSharedPreferences("norsato", MODE_PRIVATE);
		receiver = new LoginReceiver();
		// sendLoginBroadcast sends this same action, so every login reaches LoginReceiver.
		registerReceiver(receiver, new IntentFilter("action_norsato_login"));
		activities = new ArrayList<Activity>();
		resources = getResources();
		nManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		service = new UserServiceImpl(this);// 需要Context作为文件存储的依据;
        CrashHandler crashHandler = CrashHandler.getInstance();
        // Starts out as connected until ConnectivityChangedReceiver reports otherwise.
        hasConnectivity = true;
        // 注册crashHandler
        crashHandler.init(getApplicationContext());

		if (!ContextUtils.isServiceBooted(PollingService.class.getName(), this)) {
			startService(new Intent(this, PollingService.class));
		}
	}
	
	public void clearActivities() {
		// Walks from the newest entry back to the oldest and finishes every non-null activity; the
		// list itself is not emptied.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			if (activity != null) {
				LogUtils.d(TAG, "activity:" + activity.getComponentName());
				activity.finish();
			}
		}
	}
	
	public List<Activity> getActivities() {
		return activities;
	}
	
	/**
	 * Removes the card using the Card's equals; the user is not saved here.
	 */
	public void unbind(Card card) {
		user.getCards().remove(card);
	}

	public static String getContextString(int resId) {
		return resources.getString(resId);
	}
	public static int getContextColor(int resId) {
		return resources.getColor(resId);
	}
	public static String[] getContextArray(int resId) {
		return resources.getStringArray(resId);
	}
	public static Drawable getContextDrawable(int resId) {
		return resources.getDrawable(resId);
	}
	
	public void login(User user) {
		MyApplication.user = user;
		sendLoginBroadcast();
	}
	
	public void sendLoginBroadcast() {
		Intent intent = new Intent("action_norsato_login");
		sendOrderedBroadcast(intent, null);
	}
	
	public void loginOut() {
		// A user without a uid only has the phone number saved. With a uid the account is unbound
		// by type, e.g. "qq" only wipes WebView cookies, and an unknown type skips unbinding
		// altogether.
		if(user.getUid() == null) {
			this.saveTel();
		} else {
			String type = user.getType();
			if("qq".equals(type)) {
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
			} else if("sina".equals(type)) {
				WeiboServiceFatory f = WeiboServiceFatory.newInstance(this);
				WeiboService service = f.newWeiboService(SinaServiceImpl.class.getName());
				service.unbind();
			} else if("kaixin".equals(type)) {
				WeiboServiceFatory f = WeiboServiceFatory.newInstance(this);
				f.newWeiboService(KaixinServiceImpl.class.getName()).unbind();
			} else if("renren".equals(type)) {
				WeiboServiceFatory f = WeiboServiceFatory.newInstance(this);
				WeiboService service = f.newWeiboService(RenrenServiceImpl.class.getName());
				service.unbind();
			}
		}
		// Runs in every branch: the stored user data is cleared, and installing an empty User also
		// fires the login broadcast.
		IUserService service = new UserServiceImpl(this);
		service.clearUser();
		login(new User());
	}
	
	private void saveTel() {
		String mobile;
		if(user != null) {
			mobile = user.getTel();
			SharedPreferences sPreferences = this.getSharedPreferences("norsato", Context.MODE_PRIVATE);
			sPreferences.edit().putString("user_mobile", mobile).commit();
		}
	}
	/**
	 * With no user id in memory, the stored user is loaded only if someone has logged in before;
	 * returns true only when a user with an id is present afterwards.
	 */
	public static boolean logined() {
		if(user == null || user.getId() == null) {
			if(service.everLogined()) {
				user = service.LoadUserInfo();
			}
			if(user == null || user.getId() == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Order matters: activities are finished, location stopped, unviewed markers reset and
	 * notifications cancelled before System.exit ends the process, since nothing runs after it.
	 */
	public void exitApp() {
        this.clearActivities();
        this.stopLocate();
        UnviewedItemMarker.reset(this);
        nManager.cancelAll();
        System.exit(0);
	}
	public String city;
	public String gpsCity;
	
	public static SharedPreferences sp;
	public String getCity() {
		// Preferences are the source of truth and the field is refreshed on each read; on first
		// use the default city resource is written back so later reads find it.
		city = sp.getString("city", null);
		if(city == null) {
			city = this.getString(R.string.default_city);
			sp.edit().putString("city", city).commit();
		}
		return city;
	}
	public void setCity(String city) {
		this.city = city;
		// Persisted before the broadcast, so receivers of the city-switch action read the new
		// value.
		sp.edit().putString("city", city).commit();
		Intent intent = new Intent("action_norsato_city_switch");
		sendBroadcast(intent);
	}
	
	public String getGpsCity() {
		return gpsCity;
	}
	public void setGpsCity(String gpsCity) {
		this.gpsCity = gpsCity;
	}
	
	private class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// logined may load the user from storage as a side effect.
			if(intent!=null&&logined()) {
				// polling, stopped by a logout, starts again with the next login
				if (!ContextUtils.isServiceBooted(PollingService.class.getName(), MyApplication.this)) {
					startService(new Intent(MyApplication.this, PollingService.class));
				}
				// Saving runs on a separate thread instead of inside onReceive.
				new Thread() {
					@Override
					public void run() {	
						try {
							service.saveUserInfo();
							boolean can = intent.getBooleanExtra("can_raffle",false);
							if(can) {
								showRaffleDialog();
							}
						} catch (Exception e) {
							LogUtils.e(TAG, e);
							this.interrupt();
						}
					}
				}.start();
			}
		}
    }
	public Card getCurCard() {
		return curCard;
	}
	public void setCurCard(Card curCard) {
		this.curCard = curCard;
	}
	public boolean isNewMsg() {
		return newMsg;
	}
	public void setNewMsg(boolean newMsg) {
		this.newMsg = newMsg;
	}
	public Card curCard;
	public static Bitmap getContextBitmap(int id) {
		InputStream inStream = resources.openRawResource(id);
		return BitmapFactory.decodeStream(inStream);
	}
	/**
	 * True only when a user is logged in and has at least one card.
	 */
	public boolean bound() {
		return logined() && user.getCards() != null && user.getCards().size()>0;
	}
    public static boolean isHasConnectivity() {
        return hasConnectivity;
    }

    /**
     * Called by ConnectivityChangedReceiver on every connectivity change.
     */
    public static synchronized void setHasConnectivity(boolean hasConnectivity) {
        MyApplication.hasConnectivity = hasConnectivity;
    }

    /**
     * Both start and stop are sent through startService with a cmd extra; LocationService decides
     * what "start" and "stop" mean.
     */
    public void startLocate() {
    	Intent intent = new Intent(this, LocationService.class);
		intent.putExtra("cmd", "start");
		this.startService(intent);
    }
    public void stopLocate() {
    	Intent intent = new Intent(this, LocationService.class);
		intent.putExtra("cmd", "stop");
		this.startService(intent);
    }
    public void showCityChangeDialog(String city) {
    	Intent intent = new Intent(this, ShowCityChangeDialogActivity.class);
		// NEW_TASK is needed because the activity is started from the Application context rather
		// than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("gps_city", city);
		startActivity(intent);
    }
    private void showRaffleDialog() {
    		Intent intent = new Intent(this, ShowCityChangeDialogActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.putExtra("gps_city", city);
    		startActivity(intent);
    }
	public static Location location;
	@Override
	public void onTerminate() {
		super.onTerminate();
		LogUtils.d(TAG,"onTerminate");
	}
}
