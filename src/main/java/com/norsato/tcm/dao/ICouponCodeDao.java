/*
 * Declares lookup and synchronisation of coupon codes in their own table, whose COUPON_ID column
 * shares its name with ICouponDao.KEY.
 */
package com.norsato.tcm.dao;

import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.domain.CouponCode;
import com.norsato.tcm.domain.Identifiable;

import java.util.List;

public interface ICouponCodeDao extends IBaseDao{
	public static final String TABLE ="coupon_code";
	public final static String KEY= "coupon_code_id";
	public static final String COUPON_ID = "coupon_id";
	public static final String VALID_DATE = "valid_date";
	public static final String CREATE_TIME = "create_time";
	public CouponCode getCouponCode(String couponId);
	/**
	 * Overload for callers that already hold a SQLiteDatabase, so the lookup can run on that
	 * handle.
	 */
	public CouponCode getCouponCode(String couponId, SQLiteDatabase db);
	public void synchronise(List<Identifiable> couponCodes,CouponCode parent);
	
}
