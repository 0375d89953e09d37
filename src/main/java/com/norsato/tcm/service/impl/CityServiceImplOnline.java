/*
 * Fetches every city from the remote API and caches a non-empty result into the local city table
 * on a background thread. It then broadcasts the list so listeners can refresh. The caller gets
 * the parsed list directly, and the cache write may still be running when the method returns.
 */
package com.norsato.tcm.service.impl;

import android.content.Context;
import android.content.Intent;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.ICityDao;
import com.norsato.tcm.dao.impl.CityDaoImpl;
import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICityService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CityServiceImplOnline implements ICityService{
	
	private MyApplication myApp;
	private ICityDao cityDao;
	private HttpUtils httpUtils;
	
	public CityServiceImplOnline(MyApplication myApp) {
		this.myApp = myApp;
		this.cityDao = new CityDaoImpl(myApp);
		this.httpUtils = new HttpUtils(myApp, true);
	}

	@Override
	public ExpandableObject<City> getCities(Context context) throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("ac", "get_all_city");
		parmas.put("mod", "darea");
		String jsonStr=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		final ExpandableObject<City> cities = JsonUtils.getCities(jsonStr, context);
		// A null or empty result leaves the local cache untouched, so a bad fetch does not wipe
		// stored cities.
		if(cities != null && cities.getList().size() > 0) {
			new Thread() {
				
				@Override
				public void run() {
					// The cities are copied into an Identifiable list because synchronise takes
					// that type.
					List<Identifiable> identifiables = new ArrayList<Identifiable>(cities.getList());
					cityDao.synchronise(identifiables);
				}
			}.start();
		}
		// The broadcast is sent even when cities is null or empty, so listeners must handle both
		// cases.
		Intent intent = new Intent("action_norsato_refresh_city");
		intent.putExtra("cities", cities);
		myApp.sendBroadcast(intent);
		return cities;
	}
	
}
