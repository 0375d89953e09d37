/*
 * Asks the server for the latest version for the current city, with device fields appended to the
 * request. From that one reply, JsonUtils applies both the version data and the new card and
 * coupon checks. isUpgraded only tests whether a named preferences file exists on disk.
 */
package com.norsato.tcm.service.impl;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IVersionService;
import com.norsato.tcm.util.DeviceInfoUtils;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class VersionServiceImpl implements IVersionService {

	private MyApplication myApp;
	private HttpUtils httpUtils;
	/**
	 * Passed to setConnectTimeLimit on every version check, so a change through the setter applies
	 * from the next call.
	 */
	private int maxTryReload = 3;

	public VersionServiceImpl(MyApplication myApp) {
		this.myApp = myApp;
		httpUtils = new HttpUtils(myApp, true);
	}

	public void getLastestVersion() throws ClientProtocolException, IOException, ServerExeption, JSONException {


		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "version");
		params.put("ac", "last_version");
		params.put("city", myApp.getCity());
		new DeviceInfoUtils(myApp).appendParams(params);

		httpUtils.setConnectTimeLimit(maxTryReload);
		// Retries are turned off, so the call relies only on the connect limit above.
		httpUtils.setNeedRetry(false);
		String jsonStr = httpUtils.syncConnect("http://mapi.appserver.example:80/tcm.php", params, HttpUtils.HttpMethod.GET);
		JsonUtils.getLastestVersion(myApp, jsonStr);
		JsonUtils.checkNewCardAndCoupon(myApp, jsonStr);
	}

	public boolean isUpgraded() {
		// Builds the app's own shared_prefs path from the package name and returns true once
		// norsato.xml exists there.
		File f = new File("/data/data/" + myApp.getPackageName() + "/shared_prefs/norsato.xml");
		return f.exists();
	}

	public int getMaxTryReload() {
		return maxTryReload;
	}

	public void setMaxTryReload(int maxTryReload) {
		this.maxTryReload = maxTryReload;
	}
}
