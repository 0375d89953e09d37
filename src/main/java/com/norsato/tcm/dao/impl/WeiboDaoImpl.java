package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IWeiboDao;
import com.norsato.tcm.db.DbManager;
import com.norsato.tcm.domain.Weibo;
import com.norsato.tcm.util.LogUtils;

/**
 * Every query is keyed by the current user's id and the type given here.
 */
public class WeiboDaoImpl implements IWeiboDao{

	private static final String TAG = "WeiboDaoImpl";

	private DbManager mDbManager;
	private int type;

	public WeiboDaoImpl(Context context,int type) {
		super();
		mDbManager = new DbManager(context);
		this.type = type;
	}

	@Override
	public Weibo readToken(){
		SQLiteDatabase db	= null;
		Cursor cursor = null;
		Weibo weibo = null;
		try {
			db	= mDbManager.getReadableDatabase();
			// MyApplication.user must be set first; a null user throws inside the try, is logged,
			// and null is returned. Only the newest matching row is read.
			cursor = db.query("weibo_info", null, "user_id=? and type=?", new String[]{MyApplication.user.getId(),String.valueOf(type)}, null, null, "id desc");
			if (cursor.moveToFirst()) {
				weibo = new Weibo(null);
				weibo.setToken(cursor.getString(cursor.getColumnIndex("token")));
				weibo.setSecret(cursor.getString(cursor.getColumnIndex("secret")));
			}
		}catch (Exception e) {
			LogUtils.e(TAG, e);
		}finally{
			BaseDao.closeDbAndCursors(db, cursor);
		}
		return weibo;
	};

	/**
	 * 插入一条微博口令
	 */
	@Override
	public void insertWeibo(Weibo weibo){
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("user_id", MyApplication.user.getId());
			cv.put("token", weibo.getToken());
			cv.put("secret", weibo.getSecret());
			cv.put("type", String.valueOf(type));
			// Always adds a row; an earlier row for the same user and type stays, and readToken
			// reads the newest. Failures are only logged.
			db.insert("weibo_info", null, cv);
		}catch (Exception e) {
			LogUtils.e(TAG, e);
		}finally{
			BaseDao.closeDbAndCursors(db);
		}
	};

	/**
	 * 判断是否已经绑定微博口令
	 */
	@Override
	public boolean hasBound(){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean res = false;
		try {
			db = mDbManager.getWritableDatabase();
			// True only when weibo_info and weibo_bound_info both hold a row for this user and
			// type; any error gives false.
			res = (cursor = db.rawQuery("select * from weibo_info w,weibo_bound_info b where w.user_id=b.user_id and w.user_id=? and w.type=b.type and w.type=?",new String[]{MyApplication.user.getId(),String.valueOf(type)})).moveToFirst();
		}catch (Exception e) {
			LogUtils.e(TAG, e);
		}finally{
			BaseDao.closeDbAndCursors(db,cursor);
		}
		return res;
	};
}
