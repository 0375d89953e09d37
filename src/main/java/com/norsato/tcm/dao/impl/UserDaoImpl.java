/*
 * Keeps the locally saved login user in user_info. It can report whether any user was ever stored,
 * load the stored user, clear the table and insert a user. Loading reads only the first row.
 * Insert writes only non-null fields, so absent ones are left out of the row.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.IUserDao;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.util.LogUtils;

public class UserDaoImpl extends BaseDao implements IUserDao {
	private static final String TAG = "UserDaoImpl";

	public UserDaoImpl(Context context) {
		super(context);
		setTableName();
	}

	/**
	 * 判断之前是否登录过
	 * 
	 * @return true:登录过,false:没有
	 */
	@Override
	public synchronized boolean everLogined() {
		SQLiteDatabase db = null;
		Cursor c = null;
		boolean hasLogin = false;
		LogUtils.v(TAG, "everLogined :");
		try {
			db = mDbManager.getReadableDatabase();
			c = db.rawQuery("select count(*) from user_info", null);
			if (c.moveToFirst()) {
				hasLogin = c.getInt(0) > 0 ? true : false;
				LogUtils.v(TAG, "loginded");
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return hasLogin;
	}

	/**
	 * 读取用户登录信息
	 * 
	 * @return
	 */
	@Override
	public User LoadUserInfo() {
		SQLiteDatabase db = null;
		Cursor c = null;
		User user = null;
		try {
			db = mDbManager.getReadableDatabase();
			c = db.query(table, null, null, null, null, null, null);
			if (c.moveToFirst()) {
				user = new User();
				user.setId(c.getString(c
						.getColumnIndex("id")));
				user.setTel(c.getString(c
						.getColumnIndex("tel")));
				// pwd is stored as a blob, so it is turned back into a String with the platform
				// default charset and trimmed of surrounding whitespace.
				byte[] bt = c.getBlob(c
						.getColumnIndex("pwd"));
				if (bt != null) {
					String psw = new String(bt);
					user.setPsw(psw.trim());
				}
				// uid and type are read as a pair, just as insert writes them together.
				user.setThirdparty(
						c.getString(c
								.getColumnIndex("uid")),
						c.getString(c
								.getColumnIndex("type")));
				user.setSex(c.getString(c
						.getColumnIndex("sex")));
				user.setBirthday(c.getString(c
						.getColumnIndex("birthday")));
				user.setName(c.getString(c
						.getColumnIndex("name")));
				String cipher = c.getString(c
						.getColumnIndex("cipher"));
				// cipher is only set when the column is non-null, leaving the User's own value
				// otherwise.
				if (cipher != null)
					user.setCipher(c.getString(c
							.getColumnIndex("cipher")));
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return user;
	}

	/**
	 * 清空用户登录信息
	 * 
	 */
	@Override
	public void clearUser() {
		SQLiteDatabase db = null;
		try {
			db = mDbManager.getReadableDatabase();
			db.delete(table, null, null);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db);
		}
	}

	@Override
	void setTableName() {
		table = "user_info";
	}

	@Override
	protected void insert(Identifiable identifiable, SQLiteDatabase db) {
		User user = (User) identifiable;
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", user.getId());
		if (user.getTel()!=null){
			contentValues.put("tel", user.getTel());
			contentValues.put("pwd", user.getPsw());
		}
		if (user.getBirthday() != null) {
			contentValues.put("birthday",
					user.getBirthday());
		}
		if(user.getCipher()!=null){
			contentValues.put("cipher", user.getCipher());
		}
		if (user.getSex() != null) {
			contentValues.put("sex", user.getSex());
		}
		if (user.getName() != null) {
			contentValues.put("name", user.getName());
		}
		if(user.getUid()!=null){
			contentValues.put("uid", user.getUid());
			contentValues.put("type", user.getType());
		}
		db.insert(table, null, contentValues);
	}

}
