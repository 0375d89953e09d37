/*
 * Serves home-page advertisements from local storage only, through an AdvertismentDaoImpl built on
 * the application object, without any network request.
 */
package com.norsato.tcm.service.impl;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IAdvertismentDao;
import com.norsato.tcm.dao.impl.AdvertismentDaoImpl;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IHomeService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HomeServiceImplOffline implements IHomeService{
	private IAdvertismentDao advertismentDao;
	public HomeServiceImplOffline(MyApplication myApp){
		advertismentDao = new AdvertismentDaoImpl(myApp);
	}
	@Override
	public List<Advertisment> getAdvertisments() throws JSONException,
			ServerExeption, ClientProtocolException, InterruptedIOException,
			IOException {
		// The list comes straight from the DAO's getAll, so it holds whatever the online service
		// last synchronised into storage.
		return advertismentDao.getAll();
	}

	@Override
	public Advertisment getAdvertismentDetail(String advertismentId) throws JSONException,
			ServerExeption, ClientProtocolException, InterruptedIOException,
			IOException {
		// Every id yields null here, so callers using this service must handle a missing detail.
		return null;
	}
}
