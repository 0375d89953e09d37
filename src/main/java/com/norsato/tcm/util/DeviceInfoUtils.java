/*
 * Collects manifest meta-data and details of the device, SIM, network and screen into public
 * fields, then copies them into a request parameter map under the key names held in the final
 * String fields. The constructor runs initMetaData, which fills the fields in one pass inside a
 * single try, so any field it doesn't reach keeps its empty or zero default. appendParams should
 * run after that pass, and a generated emulator ID is kept in private SharedPreferences so later
 * runs reuse it.
 */
package com.norsato.tcm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;
import java.util.Map;

/**
 * @Description: Application的metaData取得，Device的ID取得
 */
public final class DeviceInfoUtils {
	
	private static final String TAG = "DeviceInfoUtils";
	
    protected static final String SDK_TAG = "WAPS_SDK";
    
    static final String DEVICE_PLATFORM_TYPE = "android";

    /**
     * Name of the private preferences file that stores the generated emulator ID and is read for
     * the install referral.
     */
    static final String PREFERENCE = "appPrefrences";
    
    static final String CURRENT_TIME = "at";
    
    static final String NOTIFY_ID = "nyid";
    
    static final String REFERRAL_URL = "InstallReferral";

    static final String EMULATOR_DEVICE_ID = "emulatorDeviceId";
	
    private Context context = null;
    
    public String ip = "";
    
    public String deviceID = ""; 
    
    public String deviceName = ""; 
    
    public String deviceType = ""; 
    
    public String deviceOSVersion = "";
    
    public String deviceCountryCode = ""; 
    
    public String deviceLanguage = ""; 

    public String appID = ""; 
    
    public String appVersion = ""; 
    
    public String channel = ""; 
    
    public String clientPackage = "";
    
    public String deviceScreenDensity = "";
    
    public int deviceScreenWidth = 0;
    
    public int deviceScreenHeight = 0;
    
    public String server_version = "";
    
    public String simIMSI = "";
    
    public String netType = "";//连接网络方式,wifi or cmwap or cmnet
    
    /**
     * Set to the MAC_ADDRESS prefix plus the Wi-Fi MAC without colons; it stays empty when
     * unavailable, which the emulator check in initMetaData relies on.
     */
    public String mac_address = ""; // wifi mac 地址
    
    /**
     * Key names under which appendParams writes the fields; MAC_ADDRESS instead serves as the
     * prefix of mac_address.
     */
    final String MAC_ADDRESS = "mac";
    final String NET_TYPE = "net";//连接网络方式,wifi or cmwap or cmnet
    final String DEVICE_SIM_IMSI = "imsi";
    final String DEVICE_ID_NAME = "udid";
    final String DEVICE_NAME = "device_name";
    final String DEVICE_TYPE_NAME = "device_type";
    final String DEVICE_OS_VERSION_NAME = "os_version";
    final String DEVICE_COUNTRY_CODE= "country_code";
    final String DEVICE_LANGUAGE = "language";
    final String APP_VERSION_NAME = "app_version";
    final String APP_CHANNEL = "channel";
    final String DEVICE_SCREEN_WIDTH = "device_width";
    final String DEVICE_SCREEN_HEIGHT = "device_height";
    
    /**
     * 安装链接的uri,具体Server分析
     */
    private String installURI = "";
    
    /**
     * 更新消息
     */
    private String update_message = "";
	
	public DeviceInfoUtils(Context context){
   	 	this.context = context;

   	  	initMetaData();
	}
	
	/**
	 * Values go in under fixed keys and overwrite existing entries, so the map must be mutable;
	 * channel and screen size are added only when set, while the other fields go in even when
	 * empty, and deviceID may be null.
	 */
	public void appendParams(Map<String,String> params){
        params.put(DEVICE_ID_NAME, deviceID);
        params.put(DEVICE_SIM_IMSI, simIMSI);
        params.put(NET_TYPE, netType);
        params.put(APP_VERSION_NAME, appVersion);
        params.put(DEVICE_NAME, deviceName);
        params.put(DEVICE_TYPE_NAME, deviceType);
        params.put(DEVICE_OS_VERSION_NAME, deviceOSVersion);
        params.put(DEVICE_COUNTRY_CODE, deviceCountryCode);
        params.put(DEVICE_LANGUAGE, deviceLanguage);
        
        if (null != channel && !"".equals(channel)) {
        	params.put(APP_CHANNEL, channel);
		}
        
        if (deviceScreenWidth > 0 && deviceScreenHeight > 0) {
            params.put(DEVICE_SCREEN_WIDTH, String.valueOf(deviceScreenWidth));
            params.put(DEVICE_SCREEN_HEIGHT, String.valueOf(deviceScreenHeight));
		}
	}
	
	public void initMetaData() {
		PackageManager packageManager = context.getPackageManager();

		// One outer try covers everything: a failure before the last step, such as an unknown
		// package name, silently skips the rest, including the IP lookup.
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if (applicationInfo != null && applicationInfo.metaData != null) {
				

				Log.d(SDK_TAG, "WapsId is setted by code,the value is: " + appID);
				
				String value = applicationInfo.metaData.getString("WAPS_ID");
				
				// 如果新的名字获取不到值,则尝试用旧的方法来获取
				if(value == null || "".equals(value)) {
				    value =applicationInfo.metaData.getString("APP_ID");
				}
	
				if (value == null || value.equals("")) {
				} else {
	
					// The manifest value is only compared with appID and logged; appID is left as
					// it was.
					if (!appID.equals(value.trim())) {
						
						Log.w(SDK_TAG, "WapsId is setted by code is not equals the value be setted by manifest! Please chick it!");
	
					} else {
	
						Log.d(SDK_TAG, "The WapsId in manifest is: " + value.trim());
					}
				}
				
				clientPackage = context.getPackageName();
				
				value = applicationInfo.metaData.getString("CLIENT_PACKAGE");
				
				if(value != null && !value.equals(""))
				{
					clientPackage = value;
				}
				
				value = applicationInfo.metaData.getString("WAPS_PID");
				
				// 如果新的名字获取不到值,则尝试用旧的方法来获取
				if(value == null || "".equals(value.trim())) {
				    value = applicationInfo.metaData.getString("APP_PID");
				}
				
				if(value != null && !"".equals(value.trim())){
				   	
				    channel = value;
				    
				} 
                
                    // 当value为""或null值时则赋默认值
                    else {
                        channel = "norsato";
                    }

				PackageInfo packageInfo= packageManager.getPackageInfo(context.getPackageName(), 0);
				
				appVersion = packageInfo.versionName;
				
				deviceType = DEVICE_PLATFORM_TYPE; 
				deviceName = Build.MODEL; 
				deviceOSVersion = Build.VERSION.RELEASE; 
				deviceCountryCode = Locale.getDefault().getCountry();
				deviceLanguage = Locale.getDefault().getLanguage(); 
				
				//添加获取设备SIM卡的IMSI编号
				TelephonyManager phoneMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// If the subscriber ID lookup throws, for example without the phone-state
				// permission, simIMSI stays empty.
				try{
					simIMSI=phoneMgr.getSubscriberId();
				}catch(Exception e){
					LogUtils.e(TAG, e);
				}
				
				try{
					WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
					WifiInfo info = wifi.getConnectionInfo(); 
					// Colons are stripped, so a MAC of six colon-separated pairs becomes the
					// prefix plus twelve hex digits; any failure leaves mac_address empty.
					mac_address = MAC_ADDRESS + info.getMacAddress().replaceAll(":", "");
				}catch(Exception e){}
				
				try{
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cm.getActiveNetworkInfo();
					
					// Non-mobile connections are named by type, such as wifi; mobile ones by their
					// extra info, which names the access point. A failure is logged and netType
					// stays empty.
					if(info != null && !info.getTypeName().toLowerCase().equals("mobile"))
					{
						netType = info.getTypeName().toLowerCase();
					}
					else
					{
						netType = info.getExtraInfo().toLowerCase();//WIFI or 运营商
					}
					
					LogUtils.d(SDK_TAG, "The net is: " + netType);
				}catch (Exception e) {
					LogUtils.e(TAG, e);
				}
				
				SharedPreferences settings = context.getSharedPreferences(PREFERENCE,
						Context.MODE_PRIVATE);
				
				value = applicationInfo.metaData.getString("DEVICE_ID");
						
				// A DEVICE_ID in the manifest takes precedence over the telephony ID.
				if (value != null && !value.equals("")) {
					deviceID = value;
				}else{
					TelephonyManager telephonyManager = null;			
							telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				
					if(telephonyManager != null){
						//Device ID
						try{
							deviceID = telephonyManager.getDeviceId();
						}catch(Exception e){
							LogUtils.e(TAG, e);
						}
						
						// A missing ID is treated as 0, which routes it into the emulator or MAC
						// branches below.
						if (null == deviceID || deviceID.length() == 0)
							deviceID = "0";
						try {
							deviceID = deviceID.toLowerCase();
							// 判断是否模拟器
							Integer devTag = Integer.parseInt(deviceID);
							// A zero ID with no MAC is taken as an emulator: a stored ID is
							// reused, otherwise EMULATOR plus 32 random characters is generated,
							// lowercased and committed, so later runs see the same ID.
							if (devTag == 0 && mac_address.equals("")) {

								StringBuffer buff = new StringBuffer();
								buff.append("EMULATOR");

								// 从配置文件中判断是否有虚拟ID
								String deviceId = settings.getString(
										EMULATOR_DEVICE_ID, null);

								if (null == deviceId || deviceId.equals("")) {
									String constantChars = "1234567890abcdefghijklmnopqrstuvw";

									for (int i = 0; i < 32; i++) {
										int randomChar = (int) (Math.random() * 100);
										int ch = randomChar % 30;
										buff.append(constantChars.charAt(ch));
									}
									// ID
									deviceID = buff.toString().toLowerCase();
									
									SharedPreferences.Editor editor = settings.edit();
									editor.putString(EMULATOR_DEVICE_ID,deviceID);
									editor.commit();

								} else {
									deviceID = deviceId;
								}
							}
							
							// 没有IMEI但有mac地址时用mac地址作为设备ID
							else if (devTag == 0 && mac_address != null && !"".equals(mac_address.trim())) {
								deviceID = mac_address;
							}
							
						} catch (NumberFormatException e) {

						}					
					}
					else{
						// Without a telephony service deviceID becomes null, and appendParams
						// passes that null on.
						deviceID = null;
					}
				}
				
				try{
					// If the metrics can't be read the sizes stay 0 and appendParams omits them.
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);
					deviceScreenWidth = metrics.widthPixels;
					deviceScreenHeight = metrics.heightPixels;
					
				}catch(Exception e)
				{
					
				}

	            // A non-empty stored referral replaces installURI; otherwise it stays empty.
	            String tempReferralURL = settings.getString(REFERRAL_URL, null);
	            if(tempReferralURL != null && !tempReferralURL.equals(""))
	            {
	            	installURI = tempReferralURL;
	            }
			}
			
			// Runs whether or not meta-data was found, but not after an exception above.
			ip = ContextUtils.getLocalIpAddress();
			
		} catch (Exception e) {
		}
	}
	
	
}
