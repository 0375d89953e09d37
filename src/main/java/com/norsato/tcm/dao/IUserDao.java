/*
 * Declares the user_info table, a check for an earlier login, loading the stored User, and
 * clearing it.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.User;

public interface IUserDao extends IBaseDao {
	public static final String TABLE = "user_info";
	public static final String KEY = "id";
	public static final String NAME = "name";
	public static final String PWD = "pwd";
	public static final String SEX = "sex";
	public static final String BIRTHDAY = "birthday";
	public static final String TEL = "tel";
	public static final String TYPE = "type";
	public static final String UID = "uid";
	/**
	 * Same column name as IMyCardDao.CIPHER.
	 */
	public static final String CIPHER = "cipher";
	public static final String CIPHERUPTAETIME ="cipher_update_time";
	boolean everLogined();
	/**
	 * Loads the User without a key argument, unlike the IBaseDao lookups.
	 */
	User LoadUserInfo();

	void clearUser();
}
