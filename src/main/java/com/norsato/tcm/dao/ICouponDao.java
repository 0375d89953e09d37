/*
 * Declares the coupon table's column names and two operations scoped to one CouponMerchant:
 * reading its coupons as Discount objects and synchronising a list of them.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.domain.Identifiable;

import java.util.List;

public interface ICouponDao extends IBaseDao {
	public static final String TABLE = "coupon";
	public static final String KEY = "coupon_id";
	public static final String COUPON_NAME = "coupon_name";
	/**
	 * Same column name as ICouponMerchantDao.KEY and ICouponMerchantCityDao.COUPON_MERCHANT_ID.
	 */
	public static final String COUPON_MERCHANT_ID = "coupon_merchant_id";
	public static final String PERIOD_DATE = "period_date";
	public static final String COUPON_IS_ALL_STORE = "is_all_store";
	public static final String SMALL_IMG = "small_img";
	public static final String BIG_IMG = "big_img";
	public static final String DESCRIPTION = "description";
	public static final String PRICE = "price";
	public static final String OTHER = "other";
	public static final String SORT_INDEX = "sort_index";
	/**
	 * Results are typed as Discount rather than a coupon class.
	 */
	List<Discount> getCouponsByMerchant(CouponMerchant parent);
	void synchronise(List<Identifiable> couponlist, CouponMerchant parent);
}
