/*
 * Declares the weibo_bound_info table and no-argument calls to read, insert and remove a binding.
 */
package com.norsato.tcm.dao;

public interface IWeiboTypeDao {
	public static final String TABLE = "weibo_bound_info";
	public static final String KEY = "id";
	public static final String USER_ID = "user_id";
	public static final String TYPE = "type";

	String boundType();

	void unbind();

	void insertBinding();
}
