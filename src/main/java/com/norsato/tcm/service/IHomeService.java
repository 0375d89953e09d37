/*
 * Declares fetching the home page advertisements as a list, and fetching the detail of one
 * advertisement by id.
 */
package com.norsato.tcm.service;

import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public interface IHomeService {

	/**
	 * 获取首页滚动广告内容
	 * 
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 * @throws IOException
	 * @throws InterruptedIOException
	 * @throws ClientProtocolException
	 */
	public List<Advertisment> getAdvertisments() throws JSONException,
			ServerExeption, ClientProtocolException, InterruptedIOException,
			IOException;

	/**
	 * Returns one advertisement for the given id, throwing the same network, JSON and server
	 * exceptions as the list call.
	 */
	public Advertisment getAdvertismentDetail(String adId)
			throws JSONException, ServerExeption, ClientProtocolException,
			InterruptedIOException, IOException;

}
