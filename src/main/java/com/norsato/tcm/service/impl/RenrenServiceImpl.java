/*
 * Binds and posts to an account over OAuth 2. bind(), getToken() and saveToken() run in that
 * order: the first only builds a URL, the second keeps the token taken from the redirect, and the
 * third stores it through weiboDao. sendWeibo and getUid both post to the single REST endpoint,
 * pick the call with the method parameter, and pass through sign(). Failures are logged and
 * swallowed.
 */
package com.norsato.tcm.service.impl;

import android.os.Bundle;

import com.lanterel.connect.Util;
import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.dao.impl.WeiboBoundDaoImpl;
import com.norsato.tcm.dao.impl.WeiboDaoImpl;
import com.norsato.tcm.domain.ImageFile;
import com.norsato.tcm.domain.Weibo;
import com.norsato.tcm.util.IOUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.MD5Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Renren, OAuth 2 token from the redirect of the authorize page; calls go to the REST server
 * signed with sig = md5(sorted k=v pairs + secret).
 */
public class RenrenServiceImpl extends WeiboService {
	private static final String TAG = "RenrenServiceImpl";
	private static final String API_KEY = "YOUR_RENREN_API_KEY";
	private static final String SECRET = "YOUR_RENREN_SECRET";
	private static final String REDIRECT_URL = "http://graph.renren.com/oauth/login_success.html";
	private static final String AUTHORIZE_URL = "http://graph.renren.com/oauth/authorize";
	private static final String REST_URL = "http://api.renren.com/restserver.do";

	private String accessToken;

	public RenrenServiceImpl(MyApplication app) {
		this.myApp = app;
		this.weiboDao = new WeiboDaoImpl(myApp, TYPE_RENREN);
		this.boundDao = new WeiboBoundDaoImpl(myApp, TYPE_RENREN);
		this.configFile = R.config.bind_wb_rtoken + "";
		this.label = MyApplication.getContextString(R.string.share_renren);
	}

	@Override
	public String bind() {
		// Nothing is sent here. The scope asks for status updates and photo uploads, the two calls
		// sendWeibo makes.
		return AUTHORIZE_URL + "?client_id=" + API_KEY + "&response_type=token&display=touch"
				+ "&scope=status_update+photo_upload&redirect_uri=" + REDIRECT_URL;
	}

	@Override
	public void getToken(String token) {
		// The token is kept only in memory until saveToken stores it.
		this.accessToken = token;
	}

	@Override
	public void saveToken() {
		Weibo weibo = new Weibo(null);
		weibo.setToken(accessToken);
		weibo.setSecret(""); // weibo_info.secret is not null; OAuth 2 has none
		weiboDao.insertWeibo(weibo);
	}

	@Override
	public void sendWeibo(Weibo weibo) {
		if (accessToken == null) {
			Weibo w = weiboDao.readToken();
			// A token already in memory is used as is; otherwise the stored one is loaded once and
			// kept.
			if (w != null)
				accessToken = w.getToken();
		}
		if (accessToken == null) {
			LogUtils.e(TAG, "has not bound!");
			return;
		}
		Bundle params = new Bundle();
		Map<String, Object> photoes = new HashMap<String, Object>();
		ImageFile img = weibo.getImg();
		if (img != null && img.getBytes() != null) {
			// With image bytes the post becomes a photo upload with the text as its caption;
			// otherwise it is a plain status update.
			params.putString("method", "photos.upload");
			params.putString("caption", weibo.getContent());
			photoes.put("upload", IOUtils.toInputStream(img.getBytes()));
		} else {
			params.putString("method", "status.set");
			params.putString("status", weibo.getContent());
		}
		try {
			Util.openUrl(myApp, REST_URL, "POST", sign(params), photoes);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
	}

	@Override
	public String getUid() {
		Bundle params = new Bundle();
		params.putString("method", "users.getLoggedInUser");
		try {
			// Signs with the token in memory only; unlike sendWeibo it does not load the stored
			// one.
			String res = Util.openUrl(myApp, REST_URL, "POST", sign(params), null);
			if (res != null)
				return JsonUtils.getUid(res);
		} catch (Throwable e) {
			LogUtils.e(TAG, e);
		}
		return null;
	}

	// adds the common params and the sig
	private Bundle sign(Bundle params) {
		params.putString("v", "1.0");
		params.putString("format", "JSON");
		// Fills in the common fields and the token before signing, so every call is signed with
		// them included.
		params.putString("access_token", accessToken);
		StringBuilder sb = new StringBuilder();
		// Keys are sorted by TreeSet's natural string order and pairs are joined with no
		// separator. For a status "hi" the input is
		// "access_token=Tformat=JSONmethod=status.setstatus=hiv=1.0" followed by SECRET.
		for (String key : new TreeSet<String>(params.keySet())) {
			sb.append(key).append("=").append(params.getString(key));
		}
		// sig is added after the string is built, so it is never part of what it signs.
		params.putString("sig", MD5Utils.getMD5(sb.append(SECRET).toString()));
		return params;
	}

}
