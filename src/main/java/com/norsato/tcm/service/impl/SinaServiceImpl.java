/*
 * Binds and posts to an account over OAuth 2. bind() only builds the authorize URL, the token from
 * its redirect is handed to getToken, and saveToken stores it through weiboDao. Requests carry the
 * token as a plain access_token parameter with no signing step. Failures are logged and swallowed.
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

import java.util.HashMap;
import java.util.Map;

/**
 * Sina weibo, OAuth 2: the access token comes in the redirect of the authorize page.
 */
public class SinaServiceImpl extends WeiboService {
	private static final String TAG = "SinaServiceImpl";
	private static final String APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String REDIRECT_URL = "http://api.weibo.com/oauth2/default.html";
	private static final String AUTHORIZE_URL = "http://api.weibo.com/oauth2/authorize";
	private static final String API_URL = "http://api.weibo.com/2";

	private String accessToken;

	public SinaServiceImpl(MyApplication app) {
		this.myApp = app;
		this.weiboDao = new WeiboDaoImpl(myApp, TYPE_SINA);
		this.boundDao = new WeiboBoundDaoImpl(myApp, TYPE_SINA);
		this.configFile = R.config.bind_wb_stoken + "";
		this.label = MyApplication.getContextString(R.string.share_sina);
	}

	@Override
	public String bind() {
		return AUTHORIZE_URL + "?client_id=" + APP_KEY + "&response_type=token&display=mobile&redirect_uri=" + REDIRECT_URL;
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
			// A token already in memory is used as is; otherwise the stored one is loaded once and
			// kept.
			Weibo w = weiboDao.readToken();
			if (w != null)
				accessToken = w.getToken();
		}
		if (accessToken == null) {
			LogUtils.e(TAG, "has not bound!");
			return;
		}
		Bundle params = new Bundle();
		params.putString("access_token", accessToken);
		params.putString("status", weibo.getContent());
		Map<String, Object> photoes = new HashMap<String, Object>();
		ImageFile img = weibo.getImg();
		if (img != null && img.getBytes() != null) {
			photoes.put("pic", IOUtils.toInputStream(img.getBytes()));
		}
		try {
			// A post with image bytes goes to upload.json with the stream under pic; text alone
			// goes to update.json.
			Util.openUrl(myApp, API_URL + (photoes.isEmpty() ? "/statuses/update.json" : "/statuses/upload.json"), "POST", params, photoes);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
	}

	@Override
	public String getUid() {
		Bundle params = new Bundle();
		// Uses only the token in memory, set by getToken; the stored one is not loaded here.
		params.putString("access_token", accessToken);
		try {
			String res = Util.openUrl(myApp, API_URL + "/account/get_uid.json", "GET", params, null);
			if (res != null)
				return JsonUtils.getUid(res);
		} catch (Throwable e) {
			LogUtils.e(TAG, e);
		}
		return null;
	}

}
