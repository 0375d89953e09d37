/*
 * Declares the weibo_info table with type, token, secret and user id columns, plus a bound check,
 * a token read and an insert.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.Weibo;

public interface IWeiboDao {
	public static final String TABLE = "weibo_info";
	public static final String TYPE = "type";
	public static final String TOKEN = "token";
	public static final String SECRET = "secret";
	public static final String KEY = "id";
	public static final String USER_ID = "user_id";
	boolean hasBound();

	Weibo readToken();

	void insertWeibo(Weibo w);
}
