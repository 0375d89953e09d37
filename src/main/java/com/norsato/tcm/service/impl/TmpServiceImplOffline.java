/*
 * Serves a member-card list for a merchant type and page from a local file instead of the network.
 * The file name is built the same way the online service builds it when it caches a first page.
 * The JSON is parsed through JsonUtils and tagged with the sort type and page number. Every other
 * lookup answers with null, or 0 for the sign check.
 */
package com.norsato.tcm.service.impl;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.TmpMerchantQueryResult;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ITmpService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.IOUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class TmpServiceImplOffline implements ITmpService {

	/**
	 * The result_check_sign_failed.
	 */
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	/**
	 * The result_check_sign_succeed.
	 */
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	/**
	 * 当前应用实例
	 */
	private MyApplication myApp;

	/**
	 * HTTP请求工具
	 */
	private HttpUtils httpUtils;

	public TmpServiceImplOffline(MyApplication myApp) {
		super();
		this.myApp = myApp;
		this.httpUtils = new HttpUtils(myApp, true);
	}

	@Override
	public TmpMerchantQueryResult getMerchantMembers(int curPage,String type) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {

		// Builds the file name from the type and page, e.g. type "food" and page 1 give
		// "food-cardlist-1". The online service only writes page 1, so other pages have no cache
		// file to read.
		String jsonStr = IOUtils.readJsonFromFile(type + "-cardlist-" + curPage);
		TmpMerchantQueryResult result = null;
		try {
			result = JsonUtils.getMerchantMembers(jsonStr, myApp);
			result.setSort(type);
			result.setCurPage(curPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public TmpMerchant getMerchantDetail(TmpMerchant merchant) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		// Always null here, so detail screens get no data from this service.
		return null;
	}

	@Override
	public TmpMerchant getMerchantDetailByMerchantId(String merchantId) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		return null;
	}

	@Override
	public String getOrderInfo(String merchantId, String userId) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		return null;
	}

	@Override
	public int checkSign(String content) throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {
		// 0 matches neither RESULT_CHECK_SIGN_FAILED (1) nor RESULT_CHECK_SIGN_SUCCEED (2), so
		// callers that compare against those constants see neither outcome.
		return 0;
	}

	@Override
	public TmpMerchantQueryResult getMerchantMembers(int curPage, String type, String search)
			throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
		// The search overload always returns null, so searching gives no results from this
		// service.
		return null;
	}
}
