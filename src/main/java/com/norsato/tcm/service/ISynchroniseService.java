package com.norsato.tcm.service;

import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Per its javadoc, the caller must do a simple check on cardId before calling. The method returns
 * nothing.
 */
public interface ISynchroniseService {
	/**
	 * 同步卡
	 * cardId需简单校验
	 * @param cardId 需简单校验
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 * @throws JSONException 
	 * @throws ServerExeption 
	 */
	public abstract void synchronise(String cardId)
		throws ClientProtocolException, IOException, JSONException, ServerExeption;

}
