/*
 * Declares an update check that returns nothing to the caller, and a boolean isUpgraded query that
 * takes no arguments.
 */
package com.norsato.tcm.service;

import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public interface IVersionService {

	/**
	 * 检查更新
	 * 
	 * @throws ServerExeption
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws JSONException 
	 */
	public abstract void getLastestVersion() throws ClientProtocolException, IOException, ServerExeption, JSONException;

	public abstract boolean isUpgraded();

}
