/*
 * Stores each merchant's coupons (Discount objects) in the coupon table and brings them in line
 * with an incoming list. getCouponsByMerchant first attaches the merchant's type from the type
 * DAO, then reads that merchant's coupon rows ordered by sort_index descending, and returns null
 * when there are none. synchronise compares an incoming list with those stored coupons. Entries
 * not already stored go to updateOrInsert, keyed on coupon_id. Entries picked by getToDelete are
 * removed by coupon_id, and their detail and thumbnail images are passed to the image DAO's
 * delete.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.ICouponDao;
import com.norsato.tcm.dao.ICouponMerchantTypeDao;
import com.norsato.tcm.dao.IImageDao;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.CouponMerchantType;
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CouponDaoImpl extends BaseDao implements ICouponDao {

	private static final String TAG = "CouponDaoImpl";
	/**
	 * Used only by synchronise, to delete the two images of each coupon that is removed.
	 */
	private IImageDao imageDao;
	/**
	 * Supplies the merchant type that each read attaches to the merchant.
	 */
	private ICouponMerchantTypeDao typeDao;

	public CouponDaoImpl(Context mContext) {
		super(mContext);
		imageDao = new ImageDaoImpl();
		typeDao = new CouponMerchantTypeDaoImpl(mContext);
		setTableName();
	}

	@Override
	public List<Discount> getCouponsByMerchant(CouponMerchant merchant) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<Discount> coupons = null;
		try {
			db = mDbManager.getReadableDatabase();

			// The type lookup has its own try, so a failure there is logged and the coupon rows
			// are still read.
			try {
				CouponMerchantType t = typeDao.getTypeByMerchantId(merchant
						.getCouponMerchantId());
				// This changes the caller's merchant object, and every Discount returned below
				// refers to that same object.
				merchant.setMerchantDiscountType(t);
			} catch (Exception e) {
				LogUtils.e(TAG, e);
			}
			c = db.query(
					table,
					null,
					"coupon_merchant_id=?",
					new String[] { merchant.getCouponMerchantId() }, null,
					null, "sort_index desc");
			// With no matching rows coupons stays null rather than empty, and callers must check
			// for that.
			if (c != null && c.moveToFirst()) {
				coupons = new ArrayList<Discount>();
				while (!c.isAfterLast()) {
					Discount coupon = new Discount();
					coupon.setName(c.getString(c.getColumnIndex("coupon_name")));
					// is_all_store holds the strings "yes" or "no", as written by insert, or null in
					// rows kept from before the upgrade that added the column.
					coupon.setAllStore("yes".equals(c.getString(
							c.getColumnIndex("is_all_store"))));
					coupon.setDescription(c.getString(c
							.getColumnIndex("description")));
					// big_img holds the detail URL and small_img the thumbnail URL, the same
					// mapping that insert uses.
					coupon.setDetailUrl(c
							.getString(c.getColumnIndex("big_img")));
					coupon.setThumbnailUrl(c.getString(c
							.getColumnIndex("small_img")));
					coupon.setId(c.getString(c.getColumnIndex("coupon_id")));
					coupon.setMerchant(merchant);
					coupon.setValidity(c.getString(c.getColumnIndex("period_date")));
					coupon.setOther(c.getString(c.getColumnIndex("other")));
					coupon.setPrimePrice(c.getString(c.getColumnIndex("price")));
					coupons.add(coupon);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return coupons;
	}

	void setTableName() {
		table = "coupon";
	}

	/**
	 * Opens its own writable database for a single row and closes it afterwards; exceptions are
	 * logged, not rethrown.
	 */
	protected void insert(Identifiable newData) {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			insert(newData, db);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}
	}

	@Override
	public void synchronise(List<Identifiable> newData, CouponMerchant merchant) {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			// The copy is taken before removeAll changes newData, because getToDelete needs the
			// full incoming list. A null newData makes this constructor throw a
			// NullPointerException, which the catch below logs.
			List<Identifiable> newDataBack = new ArrayList<Identifiable>(
					newData);
			// 逻辑：更新coupon表
			List<Discount> old = getCouponsByMerchant(merchant);
			// An empty list stands in for the null that getCouponsByMerchant returns when no
			// coupon is stored.
			List<Identifiable> oldData = new ArrayList<Identifiable>(
					old == null ? new ArrayList<Identifiable>() : old);
			// This removes entries from the caller's own list, matched by equals. For example,
			// incoming {A,B,C} and stored {B,D} leave {A,C} to pass to updateOrInsert.
			newData.removeAll(oldData);
			updateOrInsert(newData, "coupon_id", db);
			Map<String, Identifiable> toDelete = getToDelete(newDataBack,
					oldData);
			if (toDelete != null && toDelete.size() > 0) {
				delete(toDelete, table, "coupon_id");
				Discount d = null;
				// Each dropped entry is cast to Discount, because its image URLs are only
				// available on that type.
				for (Identifiable dropped : toDelete.values()) {
					d = (Discount) dropped;
					imageDao.delete(d.getDetailUrl());
					imageDao.delete(d.getThumbnailUrl());
				}
			}
		} catch (Exception e) {
			if (newData != null) {
				LogUtils.e(TAG, "insert :" + newData.toString());
			}
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}
	}

	protected void insert(Identifiable newData, SQLiteDatabase db) {
		Discount coupon = (Discount) newData;
		ContentValues values = new ContentValues();
		values.put("coupon_id", coupon.getId());
		values.put("big_img", coupon.getDetailUrl());
		values.put("period_date", coupon.getValidity());
		values.put("coupon_name", coupon.getName());
		values.put("description",coupon.getDescription());
		// The flag is stored as the text yes or no, and reads turn it back into a boolean by
		// comparing with "yes".
		values.put("is_all_store", coupon.isAllStore()?"yes":"no");
		values.put("price", coupon.getPrimePrice());
		// A Discount must carry a merchant; a null merchant throws a NullPointerException here.
		values.put("coupon_merchant_id", coupon.getMerchant().getCouponMerchantId());
		values.put("small_img", coupon.getThumbnailUrl());
		values.put("other", coupon.getOther());
		// sort_index sets the descending order in which getCouponsByMerchant returns the coupons.
		values.put("sort_index", coupon.getSortIndex());
        db.insert(table, null, values);
	}
}
