/*
 * Keeps the advertisement table in line with a freshly fetched list. synchronise reads the stored
 * rows through getAll and passes them to getToDelete, which here returns every stored row. It
 * deletes those rows by id, deletes each one's image by URL through imageDao, and then writes the
 * incoming list through BaseDao.updateOrInsert. That call runs this class's insert for each item
 * after removing any row with the same id. getAll rebuilds Advertisment objects in descending
 * sort_index order, and failures in synchronise and getAll are logged rather than thrown.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norsato.tcm.dao.IAdvertismentDao;
import com.norsato.tcm.dao.ICouponMerchantDao;
import com.norsato.tcm.dao.IImageDao;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.Marketing;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvertismentDaoImpl extends BaseDao implements IAdvertismentDao {
	private static final String TAG = "AdvertismentDaoImpl";
	private ICouponMerchantDao couponMerchantDao;
	private IImageDao imageDao = new ImageDaoImpl();
	public AdvertismentDaoImpl(Context context){
		super(context);
		couponMerchantDao = new CouponMerchantDaoImpl(context);
		// BaseDao builds every SQL statement from the table field, which stays null until this
		// runs, so it must happen before any other call.
		setTableName();
	}
	@Override
	void setTableName() {
		table = "advertisment";
	}

	@Override
	public void synchronise(List<Identifiable> newData) {
        SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			// getToDelete receives these copies, so newData is passed on to updateOrInsert as
			// received.
			List<Identifiable> newDataBackup = new ArrayList<Identifiable>(
					newData);
			List<Advertisment> oldData = getAll();
			// getAll returns null for an empty table, so it is replaced with an empty list to keep
			// the copies and the map building below from failing.
			oldData = oldData == null ? new ArrayList<Advertisment>() : oldData;
			List<Identifiable> oldDataCopy = new ArrayList<Identifiable>(oldData);
			Map<String, Identifiable> toDelete = getToDelete(newDataBackup,
					oldDataCopy); // 获得需要删除的数据集合
			// Because getToDelete returns all stored rows, this removes everything currently in
			// the table, together with each row's image, before the new list is written.
			if (toDelete!=null && toDelete.size() > 0) {
				delete(toDelete, table, "id");
				for(Map.Entry<String, Identifiable> ad : toDelete.entrySet()){
					Advertisment advertisment = (Advertisment) ad.getValue();
					imageDao.delete(advertisment.getUrl());
				}
			}

			/* 更新或插入数据 */
			super.updateOrInsert(newData, "id");

		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally{
			// Closes the handle opened at the start, including when an exception was caught and
			// logged above.
			if(db!=null){
				db.close();
			}
		
		}
	}
	// All existing advertisements are replaced on every synchronisation
	@Override
	protected Map<String, Identifiable> getToDelete(List<Identifiable> newDataBackup,
			List<Identifiable> oldData){
		// Identifiers are the map keys, so two stored rows with the same identifier collapse into
		// one entry and the later one wins.
		Map<String, Identifiable> oldDataMap = new HashMap<String, Identifiable>();
		
		for(Identifiable d : oldData){
			oldDataMap.put(d.getIdentifier(), d);
		}
		
		return oldDataMap;
	}
	@Override
	public List<Advertisment> getAll() {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<Advertisment> advertisments = null;
		try {
			db = mDbManager.getReadableDatabase();
			// Null projection and selection return every column of every row.
			c = db.query(table, null, null, null, null, null,
					"sort_index desc");
			// An empty table leaves advertisments null, so callers receive null rather than an
			// empty list.
			if (c.moveToFirst()) {
				advertisments = new ArrayList<Advertisment>();
				while (!c.isAfterLast()) {
					Advertisment advertisment = new Advertisment();
					advertisment.setDescription(c.getString(c
							.getColumnIndex("description")));
					advertisment.setId(c.getString(c.getColumnIndex("id")));
					advertisment.setSortIndex(c.getLong(c.getColumnIndex("sort_index")));
					advertisment.setTitle(c.getString(c.getColumnIndex("title")));
					advertisment.setUrl(c.getString(c.getColumnIndex("url")));
					// Only the stored integer 1 maps to true; 0, null or any other value gives
					// false.
					advertisment.setHasLink(c.getInt(c.getColumnIndex("exists_marketing"))==1 ? true :false);
					advertisment.setMerchantId(c.getString(c.getColumnIndex("merchant_id")));
					advertisment.setType(c.getString(c.getColumnIndex("type")));
					advertisment.setTypeId(c.getString(c.getColumnIndex("type_id")));
					advertisment.setCategoryLabel(c.getString(c.getColumnIndex("category_label")));
					// Only the marketing id is persisted, so the restored Marketing carries its id
					// and nothing else.
					String marketingId = c.getString(c.getColumnIndex("marketing_id"));
					if(!TextUtils.isEmpty(marketingId)){
						Marketing marketing = new Marketing();
						marketing.setId(marketingId);
						advertisment.setMarketing(marketing);
					}
					advertisments.add(advertisment);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
			// On a failure this returns whatever was collected so far, which may be null or a
			// partial list.
			return advertisments;
		}finally{
			if(db!=null){
				db.close();
			}
			if(c!=null){
				c.close();
			}
		}
		
		return advertisments;
	}
	@Override
	protected void insert(Identifiable identifiable, SQLiteDatabase db) {
		Advertisment ad = (Advertisment) identifiable;
		ContentValues values = new ContentValues();
		values.put("description", ad.getDescription());
		values.put("title", ad.getTitle());
		values.put("sort_index", ad.getSortIndex());
		values.put("url", ad.getUrl());
		values.put("id", ad.getId());
		values.put("exists_marketing",ad.getHasLink());
		values.put("merchant_id", ad.getMerchantId());
		values.put("type", ad.getType());
		values.put("type_id", ad.getTypeId());
		values.put("category_label", ad.getCategoryLabel());
		// marketing_id is written only when a Marketing with a non-empty id exists; getAll
		// likewise treats an empty value as no Marketing.
		if(ad.getMarketing()!=null&&!TextUtils.isEmpty(ad.getMarketing().getId())){
			values.put("marketing_id", ad.getMarketing().getId());
		}
		db.insert(table, null, values);
	}

}
