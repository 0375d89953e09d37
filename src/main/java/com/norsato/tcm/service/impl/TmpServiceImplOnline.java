/*
 * Fetches merchant member-card lists, merchant details, payment order info and payment sign checks
 * from one server endpoint. Each method fills a parameter map in which "mod" and "ac" choose the
 * server action, sends it through HttpUtils.syncConnect on the calling thread and turns the JSON
 * reply into objects with JsonUtils. Page 1 of an unsearched member list is saved to a file named
 * type-cardlist-1, which the offline service reads back later. The two-argument list call also
 * broadcasts the parsed page so that listeners can refresh.
 */
package com.norsato.tcm.service.impl;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.TmpMerchantQueryResult;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ITmpService;
import com.norsato.tcm.thirdpart.alipay.BaseHelper;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.IOUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class TmpServiceImplOnline implements ITmpService {

	/**
	 * The tag.
	 */
	private static final String TAG = "TmpServiceImplOnline";

	/**
	 * The result_check_sign_failed.
	 */
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	/**
	 * The result_check_sign_succeed.
	 */
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	/**
	 * The lock.
	 */
	private static Object lock = new Object();

	/**
	 * 当前应用实例
	 */
	private MyApplication myApp;

	/**
	 * HTTP请求工具
	 */
	private HttpUtils httpUtils;

	/**
	 * The HttpUtils built here is shared by every method except checkSign, which makes its own.
	 */
	public TmpServiceImplOnline(MyApplication myApp) {
		super();
		this.myApp = myApp;
		this.httpUtils = new HttpUtils(myApp, true);
	}

	@Override
	public TmpMerchantQueryResult getMerchantMembers(final int curPage, final String type)
			throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {

		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "merchant");
		params.put("ac", "get_new_members");
		// 类型
		params.put("type", type);
		// 页
		if (curPage != -1) {
			params.put("page", String.valueOf(curPage));
		}
		// 城市
		params.put("city", myApp.getCity());
		// 账户ID
		if (MyApplication.logined()) {
			params.put("account_id", MyApplication.user.getId());
		}

		final String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET, true, false);
		// Parsing happens on the caller's thread before the background thread starts, so a JSON
		// error reaches the caller and nothing is cached.
		final TmpMerchantQueryResult result = JsonUtils.getMerchantMembers(jsonStr, myApp);
		result.setSort(type);
		result.setCurPage(curPage);
		// 保存本地
		new Thread() {

			@Override
			public void run() {
				// Only page 1 is written and broadcast, e.g. a type "food" reply is saved as
				// "food-cardlist-1". The write and broadcast run after this method may already
				// have returned the same result object to the caller.
				if (curPage == 1) {
					IOUtils.saveJsonToFile(jsonStr, type + "-cardlist-" + curPage);
					Intent intent = new Intent("action_norsato_refresh_merchant_members");
					intent.putExtra("result", result);
					myApp.sendBroadcast(intent);
				}
			}
		}.start();

		return result;
	}

	@Override
	public TmpMerchant getMerchantDetail(TmpMerchant merchant) throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {

		// 获取详情
		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "merchant");
		params.put("ac", "get_product_detail");
		// merchant.getId() is read without a check, so a null merchant fails before any request is
		// sent.
		params.put("merchant_id", merchant.getId());

		if (MyApplication.logined()) {
			params.put("account_id", MyApplication.user.getId());
		}

		String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET);

		// 解析JSON--->JavaBean
		JsonUtils.getMerchantById(jsonStr, merchant);

		// JsonUtils.getMerchantById fills the given merchant in place, so the caller gets back the
		// same instance, now updated.
		return merchant;
	}

	@Override
	public TmpMerchant getMerchantDetailByMerchantId(String merchantId) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {

		// 获取详情
		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "merchant");
		params.put("ac", "get_member_card_detail");
		params.put("merchant_id", merchantId);

		if (MyApplication.logined()) {
			params.put("account_id", MyApplication.user.getId());
		}

		String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET);

		// 解析JSON--->JavaBean
		return JsonUtils.getMerchantDetailByMerchantId(jsonStr, myApp);
	}

	@Override
	public String getOrderInfo(String merchantId, String userId) throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {

		// 获取订单信息
		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "pay");
		params.put("ac", "alipay_trade");
		params.put("merchant_id", merchantId);
		// Unlike the other calls, the account id comes from the argument and not from the
		// logged-in user.
		params.put("account_id", userId);

		String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET);

		// 解析JSON
		return JsonUtils.getOrderInfo(jsonStr);
	}

	@Override
	public int checkSign(String content) throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {

		// This local HttpUtils uses the one-argument constructor and hides the field, so this
		// request does not use the shared instance's settings.
		HttpUtils httpUtils = new HttpUtils(myApp);
		Map<String, String> params = new HashMap<String, String>();

		// 处理content的值
		String result = BaseHelper.string2JSON(content, ";").getString("result");
		// Drops the first and last characters of the "result" value, which wrap the signed string.
		// A value shorter than two characters throws StringIndexOutOfBoundsException.
		result = result.substring(1, result.length() - 1);
		int iSignContentEnd = result.indexOf("&sign_type=");
		// The signed text is everything before "&sign_type=", e.g.
		// a=1&b=2&sign_type="RSA"&sign="xyz" gives "a=1&b=2". If the marker is missing, indexOf
		// returns -1 and substring throws.
		String signContent = result.substring(0, iSignContentEnd);

		// Splits the same trimmed string on "&" so that sign_type and sign can be read by key.
		JSONObject objResult = BaseHelper.string2JSON(result, "&");
		String signType = objResult.getString("sign_type");
		signType.replace("\"", "");
		String sign = objResult.getString("sign");
		// Strips the quotes around the signature, e.g. "\"xyz\"" becomes "xyz".
		sign = sign.replace("\"", "");

		params.put("mod", "pay");
		params.put("ac", "alipay_callback");
		// Only the signed text is URL-encoded; the signature goes into the map unchanged.
		params.put("content", URLEncoder.encode(signContent));
		params.put("sign", sign);
		Log.e("sign", sign);
		Log.e("content", signContent);

		String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET, false, false);

		// The reply must be a JSON object with a "response" key, or a JSONException is thrown.
		JSONObject responseObj = new JSONObject(jsonStr);
		String response = responseObj.getString("response");
		// Any response other than exactly "success", including a different case, is treated as a
		// failed check.
		return "success".equals(response) ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
	}

	/**
	 * Works like the two-argument list call, plus an optional search term, but it caches without a
	 * background thread and sends no broadcast.
	 */
	@Override
	public TmpMerchantQueryResult getMerchantMembers(int curPage, String type, String search)
			throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {

		Map<String, String> params = new HashMap<String, String>();
		params.put("mod", "merchant");
		params.put("ac", "get_new_members");
		// 类型
		params.put("type", type);
		// 页
		if (curPage != -1) {
			params.put("page", String.valueOf(curPage));
		}
		// 搜索
		if (!TextUtils.isEmpty(search)) {
			params.put("search", search);
		}
		// 城市
		params.put("city", myApp.getCity());
		// 账户ID
		if (MyApplication.logined()) {
			params.put("account_id", MyApplication.user.getId());
		}

		final String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET, true, false);
		// 保存本地
		if (curPage == 1 && TextUtils.isEmpty(search)) {
			IOUtils.saveJsonToFile(jsonStr, type + "-cardlist-" + curPage);
		}
		final TmpMerchantQueryResult result = JsonUtils.getMerchantMembers(jsonStr, myApp);
		result.setSort(type);
		result.setCurPage(curPage);

		return result;
	}
}
