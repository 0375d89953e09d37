package com.norsato.tcm.service;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.MsgQueryResult;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Per its javadoc, getMsgs also stores the fetched messages in the database, so calling it has a
 * side effect besides the returned result.
 */
public interface IPushService {
	/**
	 * 获取服务器上的新消息，并将其存入数据库
	 * @param page
	 * @param maxSize
	 * @param myApp
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract MsgQueryResult getMsgs(int page, int maxSize,
			MyApplication myApp) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

}
