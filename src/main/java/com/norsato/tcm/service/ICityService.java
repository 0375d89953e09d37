package com.norsato.tcm.service;

import android.content.Context;

import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * getCities takes a Context because it also reads the local database. Failures arrive through the
 * declared exceptions, including ServerExeption, which is not an Exception.
 */
public interface ICityService {
	/**
	 * 获取支持的城市
	 * @param context 用于查找本地数据库
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract ExpandableObject<City> getCities(Context context)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

}
