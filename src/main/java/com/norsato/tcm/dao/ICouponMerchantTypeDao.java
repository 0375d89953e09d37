/*
 * Declares the merchant type table and two single-type lookups, one by type id and one by merchant
 * id, plus list synchronisation.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.CouponMerchantType;
import com.norsato.tcm.domain.Identifiable;

import java.util.List;

public interface ICouponMerchantTypeDao extends IBaseDao {
	public static final String TABLE = "coupon_merchant_type";
	/**
	 * Matches ICouponMerchantDao.MERCHANT_TYPE_ID.
	 */
	public static final String KEY = "merchant_type_id";
	public static final String MERCHANTS_LABEL = "merchants_label";
	public static final String USE_RULE = "use_rule";
	void synchronise(List<Identifiable> typelist);
	CouponMerchantType getTypeById(String typeId);
	CouponMerchantType getTypeByMerchantId(String merchantId);
}
