/*
 * Reads and writes rows of the coupon_code table, each tying a code id to a coupon id with a valid
 * date and a creation time. The one-argument lookup gets a readable database and passes it to the
 * two-argument form, closing it in a finally block. The two-argument form runs a parameterised
 * query on coupon_id and builds a CouponCode from the first matching row only. insert maps the
 * four fields of a CouponCode to columns through ContentValues, into the table name that the
 * constructor sets.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.ICouponCodeDao;
import com.norsato.tcm.domain.CouponCode;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class CouponCodeDaoImpl extends BaseDao implements ICouponCodeDao {
	private static final String TAG = "CouponCodeDaoImpl";

	public CouponCodeDaoImpl(Context mContext) {
		super(mContext);
		// insert writes to table, so table must be set before any insert call.
		setTableName();
	}

	void setTableName() {
		table = "coupon_code";
	}

	@Override
	public void synchronise(List<Identifiable> newData, CouponCode coupon) {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			if (newData == null) {
				newData = new ArrayList<Identifiable>();
			}
			List<Identifiable> newDataBack = null;
			if (newData != null) {
				newDataBack = new ArrayList<Identifiable>(newData);
			} else {
				newDataBack = new ArrayList<Identifiable>();
			}
		} catch (SQLException e) {
			if (newData != null) {
				LogUtils.e(TAG, "insert :" + newData.toString());
			}
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}
	}

	@Override
	public CouponCode getCouponCode(String couponId) {
		SQLiteDatabase db = null;
		CouponCode couponCode = null;
		try {
			db = mDbManager.getReadableDatabase();
			// The delegate logs its own exceptions and leaves its result null, so this returns
			// null both when no row matches and when the query fails.
			couponCode = getCouponCode(couponId, db);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}
		return couponCode;
	}

	@Override
	public CouponCode getCouponCode(String couponId, SQLiteDatabase db) {
		Cursor c = null;
		CouponCode couponCode = null;
		try {
			db = mDbManager.getReadableDatabase();
			c = db.rawQuery(
					"select * from coupon_code where coupon_id =?",
					new String[] { couponId });
			// Only the first row is read: if several rows share a coupon_id the rest are ignored,
			// and with no row the method returns null.
			if (c.moveToFirst()) {
				couponCode = new CouponCode();
				couponCode.setId(c.getString(c.getColumnIndex("coupon_code_id")));
				// The coupon id comes from the argument, not the cursor, because the where clause
				// only returns rows whose coupon_id equals it.
				couponCode.setCouponId(couponId);
				couponCode.setValidDate(c.getString(c.getColumnIndex("valid_date")));
				couponCode.setCreateTime(c.getString(c.getColumnIndex("create_time")));

			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return couponCode;
	}

	@Override
	protected void insert(Identifiable newData, SQLiteDatabase db) {
		CouponCode code = (CouponCode) newData; 
		ContentValues values = new ContentValues();
		values.put("coupon_code_id", code.getId());
		values.put("coupon_id", code.getCouponId());
		values.put("create_time", code.getCreateTime());
		values.put("valid_date", code.getValidDate());
		
		
		db.insert(table, null, values);
	}
}
