/*
 * Looks up a coupon code stored locally, in the same table that CouponCodeServiceOnline writes
 * after each fetch, and makes no network call.
 */
package com.norsato.tcm.service.impl;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.ICouponCodeDao;
import com.norsato.tcm.dao.impl.CouponCodeDaoImpl;
import com.norsato.tcm.domain.CouponCode;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICouponCodeService;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CouponCodeServiceOffline implements ICouponCodeService {

	private MyApplication myApp;
	
	private ICouponCodeDao couponCodeDao;

	public CouponCodeServiceOffline(MyApplication myApp) {
		this.myApp = myApp;
		this.couponCodeDao = new CouponCodeDaoImpl(myApp);
	}
	@Override
	public CouponCode getCouponCode(String couponId) throws JSONException, ServerExeption, ClientProtocolException, InterruptedIOException, IOException {
		// Returns whatever the DAO finds for the id; what a missing id yields is decided by the
		// DAO.
		CouponCode couponCode = couponCodeDao.getCouponCode(couponId);
		return couponCode;
	}
	@Override
	public boolean isCouponCodeValid(String couponCode) throws JSONException,
			ServerExeption, ClientProtocolException, InterruptedIOException,
			IOException {
		return false;
	}

}
