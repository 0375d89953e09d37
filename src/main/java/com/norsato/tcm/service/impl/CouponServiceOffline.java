/*
 * Answers the discount and merchant queries from the local tables that CouponServiceOnline fills.
 * It makes no network call, so it works offline, and the declared network exceptions come only
 * from the interface.
 */
package com.norsato.tcm.service.impl;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.ICouponDao;
import com.norsato.tcm.dao.ICouponMerchantDao;
import com.norsato.tcm.dao.impl.CouponDaoImpl;
import com.norsato.tcm.dao.impl.CouponMerchantDaoImpl;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICouponService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CouponServiceOffline implements ICouponService{
	
	private MyApplication myApp;

	private ICouponMerchantDao merchantDao;
	
	private ICouponDao couponDao;
	
	public CouponServiceOffline(MyApplication myApp) {
		this.myApp = myApp;
		this.merchantDao = new CouponMerchantDaoImpl(myApp);
		this.couponDao = new CouponDaoImpl(myApp);
	}
	


	@Override
	public List<Discount> getDiscountsByMerchant(CouponMerchant merchant)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {
		// Returns the discounts stored for this merchant by the last online sync of that merchant.
		return couponDao.getCouponsByMerchant(merchant);
	}

	@Override
	public List<CouponMerchant> getAllThirdpartMerchantswithNoType(String city,
			String search) throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		// Filters stored merchants by city and search text. The DAO decides how an empty or null
		// search matches.
		return merchantDao.getMerchantsByCity(city, search);
	}

}
