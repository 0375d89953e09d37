/*
 * Connects the app to the Kaixin sharing service through the Kaixin object's OAuth flow, and
 * stores and reuses the resulting access token through a WeiboDaoImpl of TYPE_KAIXIN. Calls are
 * expected in this order: bind builds an authorisation URL from a fresh request token, getToken
 * exchanges the verifier for an access token held in the Kaixin object, and saveToken persists it.
 * After that, sendWeibo and getUid use the token, and sendWeibo reloads it from storage when none
 * is held. The myApp, weiboDao, boundDao, configFile and label fields come from WeiboService and
 * are filled in by the constructor.
 */
package com.norsato.tcm.service.impl;

import android.os.Bundle;

import com.lanterel.connect.Kaixin;
import com.lanterel.connect.KaixinError;
import com.lanterel.connect.Util;
import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.dao.IWeiboDao;
import com.norsato.tcm.dao.impl.WeiboBoundDaoImpl;
import com.norsato.tcm.dao.impl.WeiboDaoImpl;
import com.norsato.tcm.domain.ImageFile;
import com.norsato.tcm.domain.Weibo;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.util.IOUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class KaixinServiceImpl extends WeiboService {
	private static final String TAG = "KaixinServiceImpl";
	private static final String RESTAPI_INTERFACE_POSTRECORD = "/records/add.json";
	private static final String RESTAPI_INTERFACE_GETUSERINFO = "/users/me.json";

	private Kaixin kaixin;
	
	public KaixinServiceImpl(MyApplication app){
		this.myApp = app;
		this.weiboDao = new WeiboDaoImpl(myApp,TYPE_KAIXIN);
		this.boundDao = new WeiboBoundDaoImpl(myApp,TYPE_KAIXIN);
		this.kaixin = Kaixin.getInstance();
		// configFile holds the resource id converted to its decimal string form, not the resource
		// content.
		this.configFile = R.config.bind_wb_ktoken + "";
		this.label = MyApplication.getContextString(R.string.share_kaixin);
	}
	@Override
	public String bind() {
		// These are the permission scopes requested when the request token is obtained.
		final String[] permissions = 
			{"basic", "create_records", "upload_photo"};
		String inviteUrl = null;
		try {
			// A false result throws an unchecked RuntimeException that the IOException catch below
			// does not handle, so it reaches the caller.
			if(!kaixin.getRequestToken(myApp, "kxapidemo://apidemos", permissions))
				throw new RuntimeException();
			// The URL embeds the request token just obtained. getToken later needs that same token
			// and its secret.
			inviteUrl ="http://api.kaixin001.com/oauth/authorize?oauth_token="+kaixin.getRequestToken()+"&oauth_client=1&ua=android";
		} catch (IOException e) {
			// On IOException the method returns null instead of a URL.
			e.printStackTrace(); 
		}
		return inviteUrl;
	}
	@Override
	public void getToken(String verify) {
		try {
			// This uses the request token and secret from bind, so bind must run first. A failure
			// is only printed, and the caller can detect it only because the access token stays
			// unset.
			kaixin.getAccessToken(myApp,
					kaixin.getRequestToken(),
					kaixin.getRequestTokenSecret(),
					verify);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveToken() {
		Weibo weibo = new Weibo(null);
		// Whatever access token and secret the Kaixin object holds are saved, which may be null if
		// getToken failed.
		weibo.setToken(kaixin.getAccessToken());
		weibo.setSecret(kaixin.getAccessTokenSecret());
		weiboDao.insertWeibo(weibo);
	}

	@Override
	public void sendWeibo(Weibo weibo){
		// The token is restored from storage only when none is held. If storage has none either,
		// the post is skipped with only a log entry.
		if (kaixin.getAccessToken() == null)
			readToken();
		if (kaixin.getAccessToken() == null) {
			LogUtils.e(TAG, "has not bound!");
			return;
		}
		
		Bundle params = new Bundle();
		params.putString("content", weibo.getContent());

		// The image goes in under the key "filename" as a stream over its bytes. With no image or
		// no bytes the map stays empty and only text is posted.
		Map<String, Object> photoes = new HashMap<String, Object>();
		ImageFile img = weibo.getImg();
		if (img != null) {
			byte[] bytes = img.getBytes();
			if (bytes != null) {
				photoes.put("filename", IOUtils.toInputStream(bytes));
			}
		}
		// Any upload exception is logged and swallowed, so the caller gets no signal of failure.
		try {
			kaixin.uploadContent(myApp, RESTAPI_INTERFACE_POSTRECORD, params, photoes);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}	
	}
	
	/**
	 * Copies a stored token and secret into the Kaixin object and reports whether one was found.
	 * sendWeibo ignores the flag and checks the token again instead.
	 */
	private boolean readToken(){
		boolean isBound = false;
		Weibo weibo = weiboDao.readToken();
		if (weibo != null) {
			kaixin.setAccessToken(weibo.getToken());
			kaixin.setAccessTokenSecret(weibo.getSecret());
			isBound = true;
		}
		return isBound;
	}

	@Override
	public String getUid() {
		Bundle params = new Bundle();
		// Only the uid field of the current user is requested.
		params.putString("fields", "uid");
		try {
			String res = kaixin.request(myApp, RESTAPI_INTERFACE_GETUSERINFO, params, "GET");
			if (res != null) {
				// A null parse result means the reply is not an error, and only then is the uid
				// extracted. A null reply, an error reply or any caught exception all yield null.
				KaixinError ke = Util.parseRequestError(res);
				if(ke == null)
					return JsonUtils.getUid(res);
				else
					LogUtils.e(TAG, ke.toString());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ServerExeption e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unused")
	private void setWeiboDao(IWeiboDao weiboDao) {
		this.weiboDao = weiboDao;
	}

}
