/*
 * Writes the offline data of one city to the local database through four DAOs. Types go first,
 * then the city's merchants, then the merchant-city links, and last each merchant's coupons. All
 * writes share one try block, so a failure stops the steps after it while the earlier writes
 * remain.
 */
package com.norsato.tcm.service.impl;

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
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.util.LogUtils;

import java.util.List;
import java.util.Map;

/**
 * Stores the offline pack of a city (merchants, their cities, types and coupons), as
 * CouponServiceOnline does. Runs on the caller's thread.
 */
public class SynchroniseCouponTask implements Runnable {

	private static final String TAG = "SynchroniseCouponTask";

	private String city;
	private List<Identifiable> merchants;
	private List<CouponMerchantCity> merchantCities;
	private Map<CouponMerchant, List<Identifiable>> couponsMap;
	private List<Identifiable> types;

	private ICouponMerchantDao merchantDao;
	private ICouponMerchantTypeDao typeDao;
	private ICouponDao couponDao;
	private ICouponMerchantCityDao merchantCityDao;

	/**
	 * Private, so tasks are made only through newInstance.
	 */
	private SynchroniseCouponTask(String city, MyApplication myApp, List<Identifiable> merchants,
			List<CouponMerchantCity> merchantCities, Map<CouponMerchant, List<Identifiable>> couponsMap,
			List<Identifiable> types) {
		this.city = city;
		this.merchants = merchants;
		this.merchantCities = merchantCities;
		this.couponsMap = couponsMap;
		this.types = types;
		// Each task builds its own DAOs from the application it is given.
		this.merchantDao = new CouponMerchantDaoImpl(myApp);
		this.typeDao = new CouponMerchantTypeDaoImpl(myApp);
		this.couponDao = new CouponDaoImpl(myApp);
		this.merchantCityDao = new CouponMerchantCityDaoImpl(myApp);
	}

	public static SynchroniseCouponTask newInstance(String city, MyApplication myApp,
			List<Identifiable> merchants, List<CouponMerchantCity> merchantCities,
			Map<CouponMerchant, List<Identifiable>> couponsMap, List<Identifiable> types) {
		return new SynchroniseCouponTask(city, myApp, merchants, merchantCities, couponsMap, types);
	}

	@Override
	public void run() {
		try {
			typeDao.synchronise(types);
			merchantDao.synchronise(merchants, city);
			merchantCityDao.synchronise(merchantCities, city);
			// Each coupon list is stored under the merchant it is keyed by, so a merchant missing
			// from the map keeps whatever coupons it had.
			for (Map.Entry<CouponMerchant, List<Identifiable>> entry : couponsMap.entrySet()) {
				couponDao.synchronise(entry.getValue(), entry.getKey());
			}
		} catch (Exception e) {
			// The failure is only logged. The caller learns nothing and the steps already done are
			// kept.
			LogUtils.e(TAG, e);
		}
	}

}
