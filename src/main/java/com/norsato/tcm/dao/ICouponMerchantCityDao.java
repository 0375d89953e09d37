/*
 * Declares a table pairing a coupon merchant id with a city. It does not extend IBaseDao, so it
 * has no KEY and exposes its own insert, delete and city-scoped synchronise.
 */
package com.norsato.tcm.dao;

import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.domain.CouponMerchantCity;

import java.util.List;

public interface ICouponMerchantCityDao {
	public static final String TABLE ="coupon_merchant_city";
	public static final String COUPON_MERCHANT_ID = "coupon_merchant_id";
	public static final String CITY = "city";

	List<CouponMerchantCity> getAllByCity(String city);
	void delete(List<CouponMerchantCity> list);
	void deleteByCity(String city);
	void insert(CouponMerchantCity merchantCity);
	void insert(CouponMerchantCity merchantCity, SQLiteDatabase db);
	void synchronise(List<CouponMerchantCity> merchantCities, String city);
}
