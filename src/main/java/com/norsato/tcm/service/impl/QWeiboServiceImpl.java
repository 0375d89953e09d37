/*
 * Binds and posts to a weibo account over OAuth 1, with every request signed by
 * Util.generateURLParams from the app key and secret. The calls run in order: bind() returns the
 * authorize page for the request token, getToken() trades the verifier, and saveToken() stores the
 * access pair through weiboDao. After that, sendWeibo and getUid sign their requests with the
 * pair. Every failure is logged and swallowed, so callers see only a null result or unchanged
 * fields.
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
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.NorsaToConstant.WeiboApiConstant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tencent weibo, OAuth 1: bind() takes a request token, getToken() trades the verifier for the
 * access token. The request token is kept in the config file, since BindWeiboActivity works on
 * another instance.
 */
public class QWeiboServiceImpl extends WeiboService {
	private static final String TAG = "QWeiboServiceImpl";
	private static final String APP_KEY = "YOUR_QWEIBO_APP_KEY";
	private static final String APP_SECRET = "YOUR_QWEIBO_APP_SECRET";
	private static final String CALLBACK = "http://open.t.qq.com/callback";
	private static final String REQUEST_TOKEN_URL = "http://open.t.qq.com/cgi-bin/request_token";
	private static final String ACCESS_TOKEN_URL = "http://open.t.qq.com/cgi-bin/access_token";
	private static final String API_URL = "http://open.t.qq.com/api";

	/**
	 * Both stay null until getToken succeeds or sendWeibo loads a stored pair from weiboDao.
	 */
	private String accessToken;
	private String accessTokenSecret;

	public QWeiboServiceImpl(MyApplication app) {
		this.myApp = app;
		this.weiboDao = new WeiboDaoImpl(myApp, TYPE_QQ);
		this.boundDao = new WeiboBoundDaoImpl(myApp, TYPE_QQ);
		// The config file name is the decimal text of the resource id.
		this.configFile = R.config.bind_wb_qtoken + "";
		this.label = MyApplication.getContextString(R.string.share_qq);
	}

	@Override
	public String bind() {
		Bundle params = new Bundle();
		params.putString("oauth_callback", CALLBACK);
		try {
			// The request-token call is signed with no token secret, since none exists yet.
			params = Util.generateURLParams(REQUEST_TOKEN_URL, "GET", params, APP_KEY, APP_SECRET, null);
			Bundle tokens = Util.decodeUrl(Util.openUrl(myApp, REQUEST_TOKEN_URL, "GET", params, null));
			String token = tokens.getString("oauth_token");
			// Without an oauth_token nothing is saved and the caller gets null, the same as on an
			// exception.
			if (token == null)
				return null;
			// Both halves of the request token are saved. getToken reads them back to sign the
			// exchange.
			getConfigEditor().putString("oauth_token", token)
					.putString("oauth_token_secret", tokens.getString("oauth_token_secret")).commit();
			return WeiboApiConstant.URL_Q_OTAKEN_BASE + token;
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		return null;
	}

	@Override
	public void getToken(String verifier) {
		Bundle params = new Bundle();
		// Reads back the request token saved by bind(). Without an earlier bind() both values are
		// null.
		params.putString("oauth_token", getConfigSp().getString("oauth_token", null));
		params.putString("oauth_verifier", verifier);
		try {
			params = Util.generateURLParams(ACCESS_TOKEN_URL, "GET", params, APP_KEY, APP_SECRET,
					getConfigSp().getString("oauth_token_secret", null));
			Bundle tokens = Util.decodeUrl(Util.openUrl(myApp, ACCESS_TOKEN_URL, "GET", params, null));
			// On any failure these keep their previous values, and nothing tells the caller the
			// exchange failed.
			accessToken = tokens.getString("oauth_token");
			accessTokenSecret = tokens.getString("oauth_token_secret");
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
	}

	@Override
	public void saveToken() {
		// The text stays null because this Weibo only carries the token pair to the DAO.
		Weibo weibo = new Weibo(null);
		weibo.setToken(accessToken);
		weibo.setSecret(accessTokenSecret);
		weiboDao.insertWeibo(weibo);
	}

	@Override
	public void sendWeibo(Weibo weibo) {
		// A pair already in memory is used as is. Otherwise the stored pair is loaded once and
		// kept for later posts.
		if (accessToken == null) {
			Weibo w = weiboDao.readToken();
			if (w != null) {
				accessToken = w.getToken();
				accessTokenSecret = w.getSecret();
			}
		}
		if (accessToken == null) {
			LogUtils.e(TAG, "has not bound!");
			return;
		}
		Bundle params = new Bundle();
		params.putString("format", "json");
		params.putString("content", weibo.getContent());
		params.putString("clientip", "127.0.0.1");
		Map<String, Object> photoes = new HashMap<String, Object>();
		ImageFile img = weibo.getImg();
		if (img != null && img.getBytes() != null) {
			photoes.put("pic", IOUtils.toInputStream(img.getBytes()));
		}
		// Only a post with image bytes goes to add_pic, with the image stream sent under the name
		// pic.
		String url = API_URL + (photoes.isEmpty() ? "/t/add" : "/t/add_pic");
		try {
			Util.openUrl(myApp, url, "POST", sign(url, "POST", params), photoes);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
	}

	@Override
	public String getUid() {
		Bundle params = new Bundle();
		params.putString("format", "json");
		String url = API_URL + "/user/info";
		try {
			// Signs with the pair in memory only; unlike sendWeibo it does not load the stored
			// one. The id is read from data.openid in the JSON reply.
			String res = Util.openUrl(myApp, url, "GET", sign(url, "GET", params), null);
			if (res != null)
				return new JSONObject(res).getJSONObject("data").getString("openid");
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		return null;
	}

	private Bundle sign(String url, String method, Bundle params) {
		// Puts the token and version into the bundle the caller passed in, so that bundle is
		// changed before it is signed.
		params.putString("oauth_token", accessToken);
		params.putString("oauth_version", "1.0");
		return Util.generateURLParams(url, method, params, APP_KEY, APP_SECRET, accessTokenSecret);
	}

}
