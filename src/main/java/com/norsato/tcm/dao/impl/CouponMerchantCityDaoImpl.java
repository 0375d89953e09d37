/*
 * Maintains the coupon_merchant_city table, which links merchant ids to city names, through its
 * own DbManager instead of BaseDao. getAllByCity lists the merchant ids stored for one city, or
 * returns null when there are none. synchronise compares an incoming list for a city with those
 * rows, inserts the entries that are not yet stored and deletes the stored ones the list lacks,
 * one row at a time. Each public method opens the database itself, closes it through BaseDao's
 * static closeDbAndCursors, and logs exceptions instead of rethrowing them. Inserts pass the city
 * through ContextUtils.convertCity, while queries and deletes match the city string exactly as
 * given.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.ICouponMerchantCityDao;
import com.norsato.tcm.db.DbManager;
import com.norsato.tcm.domain.CouponMerchantCity;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class CouponMerchantCityDaoImpl implements ICouponMerchantCityDao {
	private static final String TAG = "CouponMerchantCityDaoImpl";
	private String table = "coupon_merchant_city";
	/**
	 * Each instance builds its own DbManager from the context passed to the constructor.
	 */
	private DbManager mDbManager;

	public CouponMerchantCityDaoImpl(Context mContext) {
		super();
		this.mDbManager = new DbManager(mContext);
	}

	@Override
	public void insert(CouponMerchantCity merchantCity) {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			// The overload that takes a database does the column mapping; this one adds opening
			// and closing the database and logging.
			insert(merchantCity,db);
			LogUtils.v(TAG, "successed to insert : "
					+ merchantCity.toString());
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			BaseDao.closeDbAndCursors(db);
		}
		
	}

	@Override
	public void delete(List<CouponMerchantCity> items) {
		// A null or empty list returns before any database is opened.
		if (items == null || items.size() <= 0) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			for (CouponMerchantCity item : items) {
				LogUtils.v(TAG,
						"delete from " + table + " where coupon_merchant_id="
								+ item.getMerchantId() + " and city="
								+ item.getCity());
				// A row must match both merchant id and city; if no row matches, nothing is
				// deleted.
				db.delete(
						table,
						"coupon_merchant_id=? and city=?",
						new String[] { item.getMerchantId(), item.getCity() });
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			BaseDao.closeDbAndCursors(db);
		}
	}

	@Override
	public List<CouponMerchantCity> getAllByCity(String city) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<CouponMerchantCity> citiesList = null;
		try {
			db = mDbManager.getReadableDatabase();
			c = db.query(table, null, "city=?", new String[] { city }, null, null,null);
			// No matching rows leaves citiesList null. Each item takes its city from the argument,
			// not from the cursor.
			if (c.moveToFirst()) {
				citiesList = new ArrayList<CouponMerchantCity>();
				while (!c.isAfterLast()) {
					CouponMerchantCity merchantCity;
					merchantCity = new CouponMerchantCity();
					merchantCity.setCity(city);
					merchantCity.setMerchantId(c.getString(c
							.getColumnIndex("coupon_merchant_id")));
					citiesList.add(merchantCity);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			BaseDao.closeDbAndCursors(db, c);
		}
		return citiesList;
	}

	@Override
	public void synchronise(List<CouponMerchantCity> newData, String city) {
		SQLiteDatabase db  = null;
		try {
			db = mDbManager.getWritableDatabase();
			// The copy keeps the full incoming list, because removeAll below changes newData and
			// the delete step needs every incoming entry.
			List<CouponMerchantCity> newDataBackUp = new ArrayList<CouponMerchantCity>(newData);
			List<CouponMerchantCity> old = getAllByCity(city);
			List<CouponMerchantCity> oldData = new ArrayList<CouponMerchantCity>(old==null?new ArrayList<CouponMerchantCity>():old);
			// Matching uses CouponMerchantCity.equals. For example, incoming {m1,m2} against
			// stored {m2,m3} leaves {m1} to insert here, and later {m3} to delete.
			newData.removeAll(oldData);
			//insert new data
			for(CouponMerchantCity item:newData){
				// Each insert opens and closes its own database, apart from the db opened above.
				insert(item);
			}
			//delete old data that is no longer present
			oldData.removeAll(newDataBackUp);
			// delete returns at once when no stored entry is left to remove.
			delete(oldData);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			BaseDao.closeDbAndCursors(db);
		}
	}

	/**
	 * Inserts each item through the single-item insert, so each row gets its own open and close; a
	 * null or empty list does nothing.
	 */
	private void insert(List<CouponMerchantCity> items) {
		if( items == null || items.size() <=0){
			return;
		}
		for (CouponMerchantCity item : items) {
			insert(item);
		}
	}

	@Override
	public void deleteByCity(String city) {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			// One statement removes every row for the city.
			db.delete(table, "city=?", new String[]{city});
			LogUtils.v(TAG, city + "has been deleted in server,now delete from " + table + " where city=" + city);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			BaseDao.closeDbAndCursors(db);
		}
	}
	@Override
	public void insert(CouponMerchantCity item,SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		// The stored city is the converted form, while getAllByCity and the deletes compare
		// against the city string as passed in.
		values.put("city", ContextUtils.convertCity(item.getCity()));
		values.put("coupon_merchant_id", item.getMerchantId());
		db.insert(table, null, values);
	}

	
}
