/*
 * Serves the city list from the local database instead of the network, so no HTTP request is made
 * despite the declared network exceptions.
 */
package com.norsato.tcm.service.impl;

import android.content.Context;

import com.norsato.tcm.dao.ICityDao;
import com.norsato.tcm.dao.impl.CityDaoImpl;
import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICityService;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CityServiceImplOffline implements ICityService {
	
	private ICityDao cityDao;

	public CityServiceImplOffline(Context context) {
		cityDao = new CityDaoImpl(context);
	}

	@Override
	public ExpandableObject<City> getCities(Context context) throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
		// The lookup uses the context passed to this call, not the one given to the constructor.
		return cityDao.getCitiesWithLabel(context);
	}

}
