/*
 * Base class for table DAOs. Each subclass names its table in setTableName and supplies
 * insert(Identifiable, SQLiteDatabase). This class provides update-or-insert as delete-then-insert
 * by a key column, several delete forms, existence checks and a shared close helper. Update and
 * delete entry points synchronise on one static LOCK and call notify on it before leaving. Most
 * methods open a handle from mDbManager and close it through closeDbAndCursors before returning.
 */
package com.norsato.tcm.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.IBaseDao;
import com.norsato.tcm.db.DbManager;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDao implements IBaseDao {
	private static final String TAG = "BaseDao";
	protected DbManager mDbManager;
	protected String table;
	/**
	 * Static, so every DAO instance of every subclass serialises on the same monitor. Nested calls
	 * re-enter it because Java monitors are reentrant.
	 */
	private static final Object LOCK = new Object();

	public BaseDao(Context context) {
		mDbManager = new DbManager(context);
	}

	/**
	 * Subclasses call this from their constructors; the exists methods also call it when table is
	 * still null.
	 */
	abstract void setTableName();

	protected abstract void insert(Identifiable identifiable,SQLiteDatabase db);

	/**
	 * 更新或者插入集合中的数据
	 * 
	 * @param data
	 * @param key
	 *            数据表中用来判断两个对象是否相同的主键
	 * @param db
	 * @throws Exception
	 */
	public void updateOrInsert(List<Identifiable> data, String key,SQLiteDatabase db)
			throws Exception {
		synchronized (LOCK) {
			if (data != null && data.size() > 0) {
				for (Identifiable identifiable : data) {
					// The single-item overload closes the handle in its finally block and reopens
					// one when it finds it closed. The first item therefore uses the handle passed
					// in, and each later item gets a new one from mDbManager.
					updateOrInsert(identifiable, key, db);
				}
			}
			LOCK.notify();
		}

	}

	/**
	 * 更新或者插入集合中的数据
	 * 
	 * @param data
	 * @param key
	 *            数据表中用来判断两个对象是否相同的主键
	 * @throws Exception
	 */
	public void updateOrInsert(List<Identifiable> data, String key)
			throws Exception {
		synchronized (LOCK) {
			if (data != null && data.size() > 0) {
				SQLiteDatabase db = null;
				try {
					db = mDbManager.getWritableDatabase();
					
					updateOrInsert(data, key, db);
				} finally {
					// The handle from the line above was already closed by the first item's call;
					// closeDbAndCursors checks isOpen, so closing it again does nothing.
					closeDbAndCursors(db);
				}
			}
			LOCK.notify();
		}

	}

	/**
	 * Uses its own writable handle and turns any failure into a RuntimeException that names the
	 * table and the item's toString.
	 */
	protected void insert(Identifiable identifiable) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			insert(identifiable, db);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
			throw new RuntimeException("insert to " + table + " error:"
					+ identifiable.toString());
		} finally {
			closeDbAndCursors(db);
		}
	}

	/**
	 * 删除或者插入对象
	 * 
	 * 
	 * @param data
	 * @param key
	 *            数据表中用来判断两个对象是否相同的主键
	 * @throws Exception
	 */
	public void updateOrInsert(Identifiable data, String key) throws Exception {
		synchronized (LOCK) {
			// On an interrupted thread, both the delete and the insert are skipped and no error is
			// raised.
			if (!Thread.currentThread().isInterrupted()) {
				// The delete and the insert each open and close their own handle with no shared
				// transaction, so an insert failure leaves the old row deleted.
				delete(data, key);
				insert(data);
			}

			LOCK.notify();
		}

	}

	public void updateOrInsert(Identifiable data, String key,
			SQLiteDatabase db) {
		synchronized (LOCK) {
			if (!Thread.currentThread().isInterrupted()) {
				try {
					// Needed because a previous call may already have closed the handle the caller
					// passed in.
					if (!db.isOpen()) {
						db = mDbManager.getWritableDatabase();
					}
					// Without setTransactionSuccessful, endTransaction rolls back, so a failed
					// insert also restores the deleted row.
					db.beginTransaction();
					try {
						delete(data, key, db);
						insert(data, db);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} catch (Exception e) {
					// Exceptions are logged and swallowed, so callers of this overload and the
					// list overloads never see a failed row.
					LogUtils.e(TAG, e);
				} finally {
						closeDbAndCursors(db);
				}
			} else {
				LogUtils.v(TAG, "sync task has been interrupted");
			}

			LOCK.notify();
		}

	}

	public void delete(Identifiable data, String key) throws Exception {
		synchronized (LOCK) {
			SQLiteDatabase db = null;
			try {
				LogUtils.i(TAG, "delete from " + table + " where " + key
						+ " = " + data.getIdentifier());
				db = mDbManager.getReadableDatabase();
				db.delete(table, key + "=?",
						new String[] { data.getIdentifier() });
			} catch (Exception e) {
				LogUtils.e(TAG, e);
				// The original exception is only logged; the thrown RuntimeException carries just
				// the table name.
				throw new RuntimeException("delete from " + table + " error");
			} finally {
				closeDbAndCursors(db);
			}
			LOCK.notify();
		}

	}

	protected void delete(Identifiable data, String key, SQLiteDatabase db) {
		// Skipped on an interrupted thread, like clear below; the caller's transaction is left to
		// the caller.
		if (!Thread.currentThread().isInterrupted()) {
			LogUtils.v(TAG, "thread id :" + Thread.currentThread().getId());
			LogUtils.i(TAG, "delete from " + table + " where " + key + " = "
					+ data.getIdentifier());
			db.delete(table, key + "=?", new String[] { data.getIdentifier() });
		}

	}

	protected void clear(SQLiteDatabase db) {
		if (!Thread.currentThread().isInterrupted()) {
			LogUtils.v(TAG, "thread id :" + Thread.currentThread().getId());
			LogUtils.i(TAG, "clear  data in " + table);
			// A null where clause removes every row in the table.
			db.delete(table, null,null);
		}

	}

	public void delete(List<Identifiable> data, String key, SQLiteDatabase db) {
		if (data != null && data.size() > 0) {
			StringBuilder builder = new StringBuilder();
			List<String> args = new ArrayList<String>();
			// Builds one placeholder per item. For three items, the loop produces "(?,?,?," and
			// removing the last character gives "(?,?,?)", bound to the three identifiers in
			// order.
			builder.append("(");
			for (Identifiable identifiable : data) {
				builder.append("?").append(",");
				args.add(identifiable.getIdentifier());
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append(")");

			// Unlike the single-row delete, this runs even on an interrupted thread. A null or
			// empty list executes nothing, which avoids an invalid "in ()" clause.
			db.execSQL("delete from " + table + " where " + key + " in "
					+ builder.toString(), args.toArray());
			LogUtils.i(TAG, "delete from " + table + " where " + key + " in "
					+ args);
		}
	}

	public boolean exists(Identifiable data, String key) {
		boolean exists = false;

		if (table == null) {
			setTableName();
		}
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDbManager.getReadableDatabase();
			c = db.rawQuery("select * from " + table + " where " + key + "=?",
					new String[] { data.getIdentifier() });
			if (c != null && c.moveToFirst()) {
				exists = true;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}finally{
			closeDbAndCursors(db, c);
		}

		return exists;
	}
	/**
	 * Closes the handle it is given in its finally block, so the caller's database is closed when
	 * this returns.
	 */
	private boolean exists(SQLiteDatabase db) {
		boolean exists = false;

		if (table == null) {
			setTableName();
		}
		Cursor c = null;
		try {
			// True when the table holds at least one row.
			c = db.rawQuery("select * from " + table, null);
			if (c != null && c.moveToFirst()) {
				exists = true;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}finally{
			closeDbAndCursors(db, c);
		}
		return exists;
	}
	public boolean exists() {
		boolean exists = false;
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			exists = exists(db);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}finally{
			closeDbAndCursors(db);
		}
		return exists;
	}
	/**
	 * 删除集合中表示的数据
	 * 
	 * @param identifiables
	 *            关键字的集合
	 * @param table
	 *            数据表名
	 * @param key
	 *            数据表主键名
	 */
	protected void delete(Map<String, Identifiable> identifiables,
			String table, String key) {
		// Uses the map keys rather than the values' identifiers. The table parameter shadows the
		// field, so callers choose the table explicitly.
		SQLiteDatabase db = null;
		try {
			// The handle is opened before the null and empty check, so an empty map still opens
			// and closes a database.
			db = mDbManager.getWritableDatabase();
			if (identifiables != null && identifiables.size() > 0) {
				for (Map.Entry<String, Identifiable> identifiable : identifiables
						.entrySet()) {
					
					
					LogUtils.v(TAG, "delete from " + table + "where " + key
							+ "=" + identifiable.getKey());
					db.delete(table, key + "=?",
							new String[] { identifiable.getKey() });

				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}
	}
	/**
	 * Returns the old entries whose identifiers are absent from the new list. For example, old
	 * {A,B,C} and new {B,D} give {A,C}.
	 */
	protected Map<String, Identifiable> getToDelete(List<Identifiable> newDataBackup,
			List<Identifiable> oldData){
		Map<String, Identifiable> oldDataMap = new HashMap<String, Identifiable>();
		Map<String, Identifiable> newDataMap = new HashMap<String, Identifiable>();
		
		for(Identifiable d : oldData){
			oldDataMap.put(d.getIdentifier(), d);
		}
		
		for(Identifiable d : newDataBackup){
			newDataMap.put(d.getIdentifier(), d);
		}
		
		for(Map.Entry<String, Identifiable> entry : newDataMap.entrySet()){
			oldDataMap.remove(entry.getKey());
		}
		
		return oldDataMap;
	}
	/**
	 * Each cursor is closed in its own try block, so one failing close does not stop the rest or
	 * the database close. Null cursors, a null varargs array and an already closed database are
	 * all tolerated.
	 */
	public static void closeDbAndCursors(SQLiteDatabase db,Cursor ...cursors){
		if(cursors!=null){
			for(Cursor cursor : cursors){
				try {
					if(cursor!=null){
						cursor.close();
					}
				} catch (Exception e) {
					LogUtils.e(TAG, e);
				}
			}
		}
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
	}
}
