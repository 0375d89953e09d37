/*
 * Declares one query for all supported cities, given the application object; it may fail with
 * network, JSON or server errors.
 */
package com.norsato.tcm.service;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.City;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public interface ILocationService {

	public abstract List<City> getAllSupportedCities(MyApplication me)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

}
