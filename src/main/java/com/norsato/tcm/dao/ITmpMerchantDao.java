/*
 * Declares the tmp_merchant table with columns for merchant type, name, logo, several
 * descriptions, old and new get, birthday display and bound status. Its calls synchronise by type
 * and look up one merchant's detail.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.TmpMerchant;

import java.util.List;

public interface ITmpMerchantDao extends IBaseDao {
	public static final String TABLE = "tmp_merchant";
	public static final String KEY = "tmp_merchant_id";
	public static final String MERCHANT_TYPE = "merchant_type";
	public static final String MERCHANT_NAME = "merchant_name";
	public static final String MERCHANT_LOGO = "merchant_logo";
	public static final String DESCRIPTION = "description";
	public static final String OLD_GET = "old_get";
	public static final String NEW_GET = "new_get";
	public static final String DESCRIBE = "describe";
	public static final String FIRST_DESCRIBE = "first_describe";
	public static final String SECOND_DESCRIBE = "second_describe";
	public static final String SHOW_BIRTHDAY = "show_birthday";
	public static final String BOUND_STATUS = "bound_status";
	public static final String SORT_INDEX = "sort_index";

	/**
	 * Scoped by a merchant type string rather than by city, unlike ICouponMerchantDao.synchronise.
	 */
	void synchronise(List<Identifiable> merchantlist, String type);

	/**
	 * Takes a TmpMerchant and returns a TmpMerchant; IStoreDao also accepts TmpMerchant as the
	 * parent of stores.
	 */
	TmpMerchant getMerchantDetail(TmpMerchant parent);
}
