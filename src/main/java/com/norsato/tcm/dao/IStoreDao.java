package com.norsato.tcm.dao;

import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Store;
import com.norsato.tcm.domain.TmpMerchant;

import java.util.List;

/**
 * COUPON_ID matches ICouponDao.KEY. CITY holds the same string as ICityDao.KEY.
 */
public interface IStoreDao extends IBaseDao {
	public static final String TABLE = "store";
	public static final String COUPON_ID = "coupon_id";
	public static final String KEY = "store_id";
	public static final String STORE_NAME = "store_name";
	public static final String MERCHANT_ID = "merchant_id";
	public static final String CITY = "city";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String SHORT_NAME = "short_name";
	public static final String ADDRESS = "address";
	public static final String PHONE = "phone";
	public static final String SORT_INDEX = "sort_index";
	/**
	 * CITY_SORT_KEY is a column separate from SORT_INDEX.
	 */
	public static final String CITY_SORT_KEY = "city_sort_key";
	List<Store> getStoresByCouponId(String id);
	/**
	 * This overload takes a TmpMerchant parent. The next takes a plain coupon id. Both accept
	 * List<Store>, not List<Identifiable>.
	 */
	void synchronise(List<Store> stores, TmpMerchant parent);
	void synchronise(List<Store> storelist, String couponId);
	List<Store> getStoresByMerchant(TmpMerchant parent);
	/**
	 * Deletes using the SQLiteDatabase passed in by the caller.
	 */
	void deleteByMerchant(TmpMerchant tmpMerchant, SQLiteDatabase db);
	/**
	 * The stores of the given city form the first group of the result.
	 */
	ExpandableObject<Store> getStoresByCouponId(String id, String city);
	ExpandableObject<Store> getStoresByMerchantId(String id, String city);
}
