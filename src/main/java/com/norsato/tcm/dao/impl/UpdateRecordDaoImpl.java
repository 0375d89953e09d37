/*
 * Stores per-table last-sync times in update_record. Most tables are scoped by city, while the
 * "message" table is scoped by user. Times are saved as epoch milliseconds and rebuilt as
 * java.sql.Timestamp on read. SynchroniseBaseDao writes these records after each batch.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IUpdateRecordDao;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.UpdateRecord;
import com.norsato.tcm.util.LogUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class UpdateRecordDaoImpl extends BaseDao implements IUpdateRecordDao {
	private static final String TAG = "UpdateRecordImpl";

	public UpdateRecordDaoImpl(Context context) {
		super(context);
		setTableName();
	}

	@Override
	void setTableName() {
		table = "update_record";
	}

	@Override
	public List<UpdateRecord> getRecords(String city) {
		SQLiteDatabase db = null;
		Cursor c = null;
		List<UpdateRecord> records = null;
		try {
			db = mDbManager.getReadableDatabase();
			c = db.query(table, null, "city=?", new String[] { city }, null, null, null);
			if (c.moveToFirst()) {
				records = new ArrayList<UpdateRecord>();
				while (!c.isAfterLast()) {
					UpdateRecord record = new UpdateRecord();
					// last_update holds milliseconds, e.g. 1000 becomes a Timestamp one second
					// after the epoch.
					record.setLastUpdate(new Timestamp(c.getLong(c
							.getColumnIndex("last_update"))));
					record.setTableName(c.getString(c
							.getColumnIndex("table_name")));
					records.add(record);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return records;
	}

	@Override
	protected void insert(Identifiable identifiable, SQLiteDatabase db) {
		// A record with a null last update throws before anything is inserted.
		UpdateRecord record = (UpdateRecord) identifiable;
		ContentValues values = new ContentValues();
		values.put("table_name",
				record.getTableName());
		values.put("last_update", record
				.getLastUpdate().getTime());
		values.put("city", record.getCity());
		values.put("user_id",
				record.getUserId());
		db.insert(table, null, values);
	}

	@Override
	public void delete(Identifiable data, String key) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			delete(data, key, db);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}
	}

	@Override
	public void delete(Identifiable data, String key, SQLiteDatabase db) {
		UpdateRecord record = (UpdateRecord) data;
		// "message" records are matched by user and all others by city, the same split that
		// getMessageUpdateRecord and getRecords use for lookup; a null table name throws.
		if (record.getTableName().equals("message")) {
			db.execSQL(
					"delete from update_record where table_name=? and user_id=?",
					new String[] {
							record.getTableName(),
							record.getUserId() });
		} else {
			db.execSQL(
					"delete from update_record where table_name=? and city=? ",
					new String[] {
							record.getTableName(),
							record.getCity() });
		}
	}

	@Override
	public UpdateRecord getMessageUpdateRecord() {
		SQLiteDatabase db = null;
		Cursor c = null;
		UpdateRecord record = null;
		try {
			db = mDbManager.getReadableDatabase();
			c = db.query(table, null, "table_name=? and user_id=?",
					new String[] {"message",MyApplication.user.getId()},
					null, null, "last_update desc");
			if (c.moveToFirst()) {
				record = new UpdateRecord();
				record.setLastUpdate(new Timestamp(c.getLong(c.getColumnIndex("last_update"))));
				record.setTableName(c.getString(c.getColumnIndex("table_name")));
				c.moveToNext();
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return record;
	}
}
