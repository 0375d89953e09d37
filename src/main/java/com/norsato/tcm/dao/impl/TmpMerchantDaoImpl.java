/*
 * Persists merchant rows in tmp_merchant and reconciles them with a freshly fetched list for one
 * user. synchronise reads the user's current merchants through a join with my_card and writes only
 * new or changed ones. It then removes rows absent from the incoming list, together with their
 * cached logos. Deleting a single merchant also removes its stores through the store DAO on the
 * same handle. Reads map cursor columns back onto TmpMerchant, where a short flag of 1 means true.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.IImageDao;
import com.norsato.tcm.dao.IStoreDao;
import com.norsato.tcm.dao.ITmpMerchantDao;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.TmpMerchantCity;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TmpMerchantDaoImpl extends BaseDao implements ITmpMerchantDao {
	private static final String TAG = "TmpMerchantDaoImpl";
	/**
	 * Used by delete to remove the stores of a merchant with the caller's database handle.
	 */
	private IStoreDao storeDao;
	/**
	 * Removes the cached image behind a deleted merchant's thumbnail URL.
	 */
	private IImageDao imageDao;

	public TmpMerchantDaoImpl(Context context) {
		super(context);
		this.storeDao = new StoreDaoImpl(context);
		this.imageDao = new ImageDaoImpl();
		// Sets the table before any method that uses it can run.
		setTableName();
	}

	@Override
	void setTableName() {
		table = "tmp_merchant";
	}

	@Override
	public TmpMerchant getMerchantDetail(TmpMerchant merchant) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDbManager.getReadableDatabase();
			// The key comes from merchant.getId(), so a null merchant throws here, is logged, and
			// the method returns null.
			c = db.query(
					table,
					null,
					"tmp_merchant_id=?",
					new String[] { merchant.getId() }, null, null, null);
			if (c.moveToFirst()) {
				merchant.setTreatment(c.getString(c
						.getColumnIndex("describe")));
				// Any stored value other than 1 reads as false.
				merchant.setBound(c.getShort(c.getColumnIndex("bound_status")) == 1);
				merchant.setName(c.getString(c
						.getColumnIndex("merchant_name")));
				merchant.setNewGet(c.getString(c
						.getColumnIndex("new_get")));
				merchant.setOldGet(c.getString(c
						.getColumnIndex("old_get")));
				merchant.setShowBirthday(c.getShort(c
						.getColumnIndex("show_birthday")) == 1 ? true
						: false);
				merchant.setDescription(c.getString(c.getColumnIndex("description")));
				merchant.setId(merchant.getId());
				return merchant;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return null;
	}

	@Override
	protected void insert(Identifiable identifiable, SQLiteDatabase db) {
		LogUtils.i(TAG,
				"insert into " + table + " :" + identifiable.toString());
		// Callers must pass a TmpMerchant; any other Identifiable throws ClassCastException.
		TmpMerchant merchant = (TmpMerchant) identifiable;
		ContentValues values = new ContentValues();
		values.put("tmp_merchant_id", merchant.getId());
		values.put("bound_status",
				merchant.isBound());
		values.put("describe",
				merchant.getTreatment());
		values.put("first_describe",
				merchant.getFirstDescribe());
		values.put("second_describe",
				merchant.getSecondDescribe());
		values.put("merchant_logo",
				merchant.getThumbnailUrl());
		values.put("merchant_name",
				merchant.getName());
		values.put("new_get",
				merchant.getNewGet());
		values.put("old_get",
				merchant.getOldGet());
		values.put("show_birthday",
				merchant.isShowBirthday());
		values.put("sort_index",
				merchant.getSortIndex());
		values.put("description",
				merchant.getDescription());
		values.put("merchant_type",merchant.getMerchantType());
		db.insert(table, null, values);
	}

	@Override
	public void synchronise(List<Identifiable> newData, String userId) {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			// Snapshot taken before removeAll trims newData in place, because getToDelete needs
			// the full incoming list.
			List<Identifiable> newDataBackup = new ArrayList<Identifiable>(
					newData);
			// getMerchants returns null when the user has no rows, so a null result becomes an
			// empty old list.
			List<TmpMerchant> list = getMerchants(userId);
			List<Identifiable> oldData = new ArrayList<Identifiable>(
					list == null ? new ArrayList<Identifiable>() : list);
			// Drops incoming items equal to stored ones, by TmpMerchant.equals, and modifies the
			// caller's list. Example: stored {A,B}, incoming {A,C} with A unchanged leaves {C}, so
			// only C is updated or inserted.
			newData.removeAll(oldData);
			updateOrInsert(newData, "tmp_merchant_id", db);
			Map<String, Identifiable> toDelete = getToDelete(newDataBackup,
					oldData);
			if (toDelete != null && toDelete.size() > 0) {
				delete(toDelete, table,
						"tmp_merchant_id");
				for (Map.Entry<String, Identifiable> entry : toDelete.entrySet()) {
					TmpMerchant merchant = (TmpMerchant) entry.getValue();
					// Each merchant chosen for deletion also loses its cached logo.
					imageDao.delete(merchant.getThumbnailUrl());

					TmpMerchantCity merchantCity = new TmpMerchantCity();
					merchantCity.setMerchantId(merchant.getId());
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}
	}

	@Override
	protected void delete(Identifiable data, String key, SQLiteDatabase db) {
		super.delete(data, key, db);
		TmpMerchant merchant = (TmpMerchant) data;
		storeDao.deleteByMerchant(merchant, db);
	}

	/**
	 * 获取用户卡包中的商户信息
	 * 
	 * */
	public List<TmpMerchant> getMerchants(String userid) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<TmpMerchant> merchants = null;
		try {
			db = mDbManager.getReadableDatabase();
			// The join with my_card keeps only merchants linked to this user; select * returns the
			// columns of both tables.
			c = db.rawQuery("select * from tmp_merchant m,  my_card c where m.tmp_merchant_id=c.merchant_id and c.user_id =? order by sort_index desc",
					new String[] { userid });
			if (c.moveToFirst()) {
				merchants = new ArrayList<TmpMerchant>();
				// Walks every row from the first one, building a fresh TmpMerchant for each.
				while (!c.isAfterLast()) {
					TmpMerchant merchant = new TmpMerchant();
					merchant.setBound(c
							.getShort(c
									.getColumnIndex("bound_status")) == 1 ? true
							: false);
					merchant.setShowBirthday(c
							.getShort(c
									.getColumnIndex("show_birthday")) == 1 ? true
							: false);
					merchant.setName(c.getString(c
							.getColumnIndex("merchant_name")));
					merchant.setTreatment(c.getString(c
							.getColumnIndex("describe")));
					merchant.setFirstDescribe(c.getString(c
							.getColumnIndex("first_describe")));
					merchant.setSecondDescribe(c.getString(c
							.getColumnIndex("second_describe")));
					merchant.setId(c.getString(c
							.getColumnIndex("tmp_merchant_id")));
					merchant.setNewGet(c.getString(c
							.getColumnIndex("new_get")));
					merchant.setOldGet(c.getString(c
							.getColumnIndex("old_get")));
					merchant.setThumbnailUrl(c.getString(c
							.getColumnIndex("merchant_logo")));
					merchant.setSortIndex(c.getLong(c
							.getColumnIndex("sort_index")));
					merchants.add(merchant);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return merchants;
	}
}
