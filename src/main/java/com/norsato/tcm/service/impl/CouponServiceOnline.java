/*
 * Talks to the remote merchant and coupon API and mirrors the results into local tables that
 * CouponServiceOffline reads. Query methods fetch synchronously on the caller's thread and return
 * the parsed data at once. A background thread then writes the data to the DAOs and broadcasts it,
 * so listeners can get the same data both by return and by intent. Emailing a coupon, listing
 * images and converting shared content are plain request-and-parse calls. Image downloads are
 * handed to a DownloadTask, started by execute and stopped by cancel.
 */
package com.norsato.tcm.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.ICouponDao;
import com.norsato.tcm.dao.ICouponMerchantCityDao;
import com.norsato.tcm.dao.ICouponMerchantDao;
import com.norsato.tcm.dao.ICouponMerchantTypeDao;
import com.norsato.tcm.dao.impl.CouponDaoImpl;
import com.norsato.tcm.dao.impl.CouponMerchantCityDaoImpl;
import com.norsato.tcm.dao.impl.CouponMerchantDaoImpl;
import com.norsato.tcm.dao.impl.CouponMerchantTypeDaoImpl;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.CouponMerchantCity;
import com.norsato.tcm.domain.CouponMerchantType;
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.Image;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.DownloadTask;
import com.norsato.tcm.service.ICouponServiceOnline;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.LogUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CouponServiceOnline implements ICouponServiceOnline {
	
	private String TAG = "CouponServiceOnline";
	
	private MyApplication myApp;
	
	private ICouponMerchantDao merchantDao;
	
	private ICouponMerchantTypeDao typeDao;
	
	private ICouponDao couponDao;
	
	private ICouponMerchantCityDao merchantCityDao;
	
	private HttpUtils httpUtils;

	public CouponServiceOnline(MyApplication myApp) {
		this.myApp = myApp;
		this.merchantDao = new CouponMerchantDaoImpl(myApp);
		this.typeDao = new CouponMerchantTypeDaoImpl(myApp);
		this.couponDao = new CouponDaoImpl(myApp);
		this.merchantCityDao = new CouponMerchantCityDaoImpl(myApp);
		this.httpUtils = new HttpUtils(myApp, true);
	}
	
	@Override
	public List<Discount> getDiscountsByMerchant(final CouponMerchant merchant)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {
			Map<String,String> parmas=new HashMap<String, String>();
			parmas.put("mod", "merchant");
			parmas.put("ac", "get_products");
			parmas.put("merchant_id", merchant.getCouponMerchantId());
			parmas.put("type", "1");
			String jsonStr=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
			final List<Discount> discounts = JsonUtils.getDiscountsByMerchant(jsonStr, merchant, myApp);
			final CouponMerchantType type = merchant.getMerchantDiscountType();
			new Thread() {
				
				public void run() {
					try {
						// A null parse result becomes an empty list, so synchronise still runs,
						// and the broadcast then carries null discounts.
						List<Identifiable> identifiables = new ArrayList<Identifiable>(discounts != null? discounts: new ArrayList<Discount>());
						// The merchant's discount type is upserted, keyed by merchant_type_id,
						// before the discounts are synchronised for that merchant.
						if(type != null) {
							typeDao.updateOrInsert(type, "merchant_type_id");
						}
						couponDao.synchronise(identifiables, merchant);
						// The broadcast is sent only after both writes succeed. Any exception
						// skips it and is only logged.
						Intent intent = new Intent("action_norsato_refresh_coupons");
						intent.putExtra("discounts", (Serializable)discounts);
						intent.putExtra("id", merchant.getCouponMerchantId());
						myApp.sendBroadcast(intent);
					} catch (Exception e) {
						LogUtils.e(TAG, e);
					}
				}
			}.start();
			return discounts;
	}

	@Override
	public void download(String discount, String email)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("mod", "coupon");
		parmas.put("ac", "send_email");
		parmas.put("email", email);
		parmas.put("coupon_id", discount);
		SharedPreferences sp = myApp.getSharedPreferences("norsato", Context.MODE_PRIVATE);
		// The email is saved to preferences before the request is sent, so it is kept even if
		// sending fails. commit writes on this thread.
		sp.edit().putString("email", email).commit();
		String jsonStr=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		// This throws on an error reply; there is no result to return.
		JsonUtils.valiadate(jsonStr);
	}

	@Override
	public List<Image> getImagesToDownload(String city)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("mod", "merchant");
		parmas.put("ac", "get_coupons_and_all_products");
		parmas.put("city", city);
		String jsonStr=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		List<Image> images = JsonUtils.getImagesToDownload(jsonStr, city, myApp);
		return images;
	}

	@Override
	public void download(List<Image> images, DownloadTask task) {
		// A null or empty list does nothing, and task.execute is never called.
		if(images != null && images.size() > 0) {
			String[] imgs = new String[images.size()];
			// Only the URLs are passed, in list order, as the task's arguments.
			for(int i = 0; i < images.size(); i++) {
				imgs[i] = images.get(i).getUrl();
			}
			task.execute(imgs);
		}
	}

	@Override
	public void cancelDownload(DownloadTask task) {
		task.cancel(true);
	}

	@Override
	public List<CouponMerchant> getAllThirdpartMerchantswithNoType(final String city,
			String search) throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("mod", "merchant");
		parmas.put("ac", "get_list");
		parmas.put("city", city);
		// An empty or null search sends no search parameter, which makes this a full listing for
		// the city.
		if(!TextUtils.isEmpty(search)) {
			parmas.put("search", search);
		}
		parmas.put("type", "1");
		String jsonStr=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		final List<CouponMerchant> result = JsonUtils.getCouponMerchants(jsonStr);
		new Thread() {
			
			public void run() {
				List<Identifiable> identifiables = new ArrayList<Identifiable>();
				identifiables.addAll(result != null? result: new ArrayList<CouponMerchant>());
				List<CouponMerchantCity> merchantCities = new ArrayList<CouponMerchantCity>();
				List<Identifiable> types = new ArrayList<Identifiable>();
				// Each merchant gets a merchant-city link row for this city, and its discount type
				// is collected. For example, two merchants give two link rows and two type
				// entries, which keeps the three tables in step.
				if(result != null && result.size() > 0) {
					for(CouponMerchant merchant: result) {
						CouponMerchantCity merchantCity = new CouponMerchantCity();
						merchantCity.setMerchantId(merchant.getCouponMerchantId());
						merchantCity.setCity(city);
						merchantCities.add(merchantCity);
						types.add(merchant.getMerchantDiscountType());
					}
				}
				// search results are partial, so only a full listing replaces the local cache
				if(TextUtils.isEmpty(search)) {
					typeDao.synchronise(types);
					merchantDao.synchronise(identifiables, city);
					merchantCityDao.synchronise(merchantCities, city);
				}
				// The broadcast is also sent for searches, with the same city, so listeners get
				// search results even though nothing was cached.
				Intent intent = new Intent("action_norsato_refresh_coupon_merchants");
				intent.putExtra("merchants", (Serializable)result);
				intent.putExtra("city", city);
				myApp.sendBroadcast(intent);
			}
		}.start();
		// Returned to the caller before the background sync finishes.
		return result;
	}

	@Override
	public Map<String, String> getSharedContent(String content,	String merchantId)
							throws ClientProtocolException, InterruptedIOException,
								IOException, JSONException, ServerExeption {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("mod", "comment");
		parmas.put("ac", "convert_content");
		parmas.put("merchant_id", merchantId);
		parmas.put("content", content);
		String jsonStr=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		// The parser's map is returned directly; JsonUtils.getSharedContent decides which keys it
		// holds.
		return JsonUtils.getSharedContent(jsonStr);
	}

}
