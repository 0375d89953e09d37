/*
 * Tracks the current user's third-party bindings in weibo_bound_info. Each instance is fixed to
 * one binding type given at construction. It uses its own DbManager and BaseDao's static close
 * helper. Every method reads the user id from MyApplication.user, so a user must be set.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IWeiboTypeDao;
import com.norsato.tcm.db.DbManager;
import com.norsato.tcm.util.LogUtils;

public class WeiboBoundDaoImpl implements IWeiboTypeDao{
	private static final String TAG = "WeiboTypeDaoImpl";
	private DbManager mDbManager;
	/**
	 * The type this instance binds or unbinds; boundType ignores it and lists every type.
	 */
	private int type;
	
	public WeiboBoundDaoImpl(Context context,int type) {
		this.mDbManager = new DbManager(context);
		this.type = type;
	}

	@Override
	public void unbind() {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			// Removes only this type's row for the user, leaving other bindings in place.
			db.delete("weibo_bound_info", "user_id =? and type=?", new String[]{MyApplication.user.getId(),String.valueOf(type)});
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally{
			BaseDao.closeDbAndCursors(db);
		}
	}

	@Override
	public void insertBinding() {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("user_id", MyApplication.user.getId());
			// Stored as a String, while boundType reads it back with getInt.
			contentValues.put("type", String.valueOf(type));
			db.insert("weibo_bound_info", null, contentValues);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally{
			BaseDao.closeDbAndCursors(db);
		}
	}
	
	@Override
	public String boundType(){
		SQLiteDatabase db = null;
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		try {
			db = mDbManager.getReadableDatabase();
			c = db.query("weibo_bound_info",  new String[]{"type"}, "user_id=?", 
					new String[]{MyApplication.user.getId()}, null, null, null);
			while(c.moveToNext()){
				sb.append(c.getInt(c.getColumnIndex("type")));
				sb.append(",");
			}
			// Strips the comma appended after the last value, e.g. "1,3," becomes "1,3".
			if(sb.indexOf(",")>0)
				sb.deleteCharAt(sb.lastIndexOf(","));
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			BaseDao.closeDbAndCursors(db, c);
		}
		return sb.toString();
	}

}
