/*
 * Declares the coupon merchant table, lookups of merchants by city or by id, and a synchronise
 * scoped to one city.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.Identifiable;

import java.util.List;

public interface ICouponMerchantDao extends IBaseDao {
	public static final String TABLE = "coupon_merchant";
	public static final String KEY = "coupon_merchant_id";
	/**
	 * Same column name as ICouponMerchantTypeDao.KEY.
	 */
	public static final String MERCHANT_TYPE_ID = "merchant_type_id";
	public static final String MERCHANT_NAME = "merchant_name";
	public static final String MERCHANT_LOGO = "merchant_logo";
	public static final String SORT_INDEX = "sort_index";
	List<CouponMerchant> getMerchantsByCity(String city);
	/**
	 * Despite the plural name, returns a single CouponMerchant.
	 */
	CouponMerchant getMerchantsById(String couponMerchantId);
	void synchronise(List<Identifiable> merchantlist, String city);
	/**
	 * Overload that adds a merchant name search to the city lookup.
	 */
	List<CouponMerchant> getMerchantsByCity(String city, String search);

}
