/*
 * Fetches home-page advertisements and single advertisement details from the remote API with a
 * blocking GET, parses the JSON reply, and broadcasts the result so listeners can refresh. The
 * list call also copies a non-empty result into local storage on a background thread, through the
 * same DAO type the offline service reads from. Network or parsing exceptions leave a method
 * before any broadcast is sent.
 */
package com.norsato.tcm.service.impl;

import android.content.Intent;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IAdvertismentDao;
import com.norsato.tcm.dao.impl.AdvertismentDaoImpl;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IHomeService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HomeServiceImplOnline implements IHomeService{
	private MyApplication myApp;
	private IAdvertismentDao advertismentDao;
	private HttpUtils httpUtils;
	public HomeServiceImplOnline(MyApplication myApp){
		this.myApp = myApp;
		advertismentDao = new AdvertismentDaoImpl(myApp);
		httpUtils = new HttpUtils(myApp, true);
	}

	/**
	 * ac : get_index
	 * mod : image
	 * city, account_id (可选)
	 * 
	 * do:通知刷新，更新数据库
	 */
	@Override
	public List<Advertisment> getAdvertisments() throws JSONException,
			ServerExeption, ClientProtocolException, InterruptedIOException, IOException {

		// The mod and ac pair selects the server action. City and account_id are optional and are
		// added only when known.
		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "image");
		params.put("ac", "get_index");
		if(myApp.getCity() != null){
			params.put("city", myApp.getCity());
		}
		// The account id is read from the static logged-in user, so it is sent only while a login
		// is active.
		if(MyApplication.logined()){
			params.put("account_id", MyApplication.user.getId());
		}
		// If this call throws an IO, protocol or server exception, neither the database sync nor
		// the broadcast happens.
		String jsonStr = httpUtils.syncConnect("http://api.mobile.example:80/api.php", params, HttpUtils.HttpMethod.GET);
		final List<Advertisment> advertisments = JsonUtils.getHomeImages(jsonStr, myApp);
		// Only non-empty results are written to storage, so an empty or null reply never replaces
		// the stored ads, though the broadcast below is still sent.
		if(advertisments != null && advertisments.size() > 0){
			new Thread(){
				@Override
				public void run(){
					List<Advertisment> tempAdvertisments = advertisments;
					if(tempAdvertisments == null)
						tempAdvertisments = new ArrayList<Advertisment>();
					// The DAO gets its own copy, so it never works on the same list object that is
					// returned and broadcast.
					advertismentDao.synchronise(new ArrayList<>(tempAdvertisments));
				}
			}.start();
		}
		Intent intent = new Intent("action_norsato_refresh_home");
		// The cast requires the parsed list's implementation to be Serializable. A null list is
		// sent as a null extra.
		intent.putExtra("advertisments", (Serializable) advertisments);
		myApp.sendBroadcast(intent);
		return advertisments;
	}
	@Override
	public Advertisment getAdvertismentDetail(String advertismentId) throws JSONException,
			ServerExeption, ClientProtocolException, InterruptedIOException, IOException {
		Map<String,String> params = new HashMap<String,String>();
		params.put("mod", "image");
		params.put("ac", "detail_show_activity");
		// The id is passed through unchanged as the _id parameter.
		params.put("_id", advertismentId);
		String jsonStr = httpUtils.syncConnect("http://api.mobile.example:80/api.php", params, HttpUtils.HttpMethod.GET);
		Advertisment advertisments = JsonUtils.getShowDetail(jsonStr);
		Intent intent = new Intent("action_norsato_refresh_home_detail");
		intent.putExtra("advertisments", advertisments);
		myApp.sendBroadcast(intent);
		return advertisments;
	}
}
