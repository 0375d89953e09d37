/*
 * Claims a coupon code from the remote API and checks codes against it. A claimed code that has an
 * id is saved to the local coupon-code table on a background thread. CouponCodeServiceOffline
 * reads that table. A broadcast carries the code to listeners whether or not it was saved.
 * Validation is a plain synchronous query with no caching.
 */
package com.norsato.tcm.service.impl;

import android.content.Intent;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.ICouponCodeDao;
import com.norsato.tcm.dao.impl.CouponCodeDaoImpl;
import com.norsato.tcm.domain.CouponCode;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICouponCodeService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.LogUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CouponCodeServiceOnline implements ICouponCodeService {

	private String TAG = "CouponCodeServiceOnline";
	
	private MyApplication myApp;
	
	private ICouponCodeDao couponCodeDao;
	
	private HttpUtils httpUtils;

	public CouponCodeServiceOnline(MyApplication myApp) {
		this.myApp = myApp;
		this.couponCodeDao = new CouponCodeDaoImpl(myApp);
		this.httpUtils = new HttpUtils(myApp);
	}
	
	@Override
	public CouponCode getCouponCode(String couponId) throws JSONException, ServerExeption, ClientProtocolException, InterruptedIOException, IOException {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("ac", "to_collect");
		parmas.put("mod", "collect");
		parmas.put("type", "couponCode");
		parmas.put("coupon_id", couponId);
		String jsonStr=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		final CouponCode couponCode = JsonUtils.getCouponCode(jsonStr);
		// A code with a null id is still broadcast and returned, but it is never written locally.
		if(couponCode.getId() != null) {
			new Thread() {
				
				@Override
				public void run() {
					try {
						// Upserts keyed by ICouponCodeDao.KEY, so fetching the same code twice
						// updates its row rather than adding a second one. Errors are only logged,
						// because this thread has no caller to report them to.
						couponCodeDao.updateOrInsert(couponCode, ICouponCodeDao.KEY);
					} catch (Exception e) {
						LogUtils.e(TAG, e);
					}
				}
			}.start();
		}
		Intent intent = new Intent("action_norsato_has_got_coupon_code");
		intent.putExtra("couponCode", couponCode);
		myApp.sendBroadcast(intent);
		return couponCode;
	}
	
	@Override
	public boolean isCouponCodeValid(String couponCode) throws JSONException, ServerExeption, ClientProtocolException, InterruptedIOException, IOException {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("ac", "find_collect");
		parmas.put("mod", "collect");
		parmas.put("coupon_code", couponCode);
		String jsonStr = httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		// The server's answer is returned as is, and nothing is stored.
		boolean valid = JsonUtils.isCouponCodeValid(jsonStr);
		return valid;
	}

}
