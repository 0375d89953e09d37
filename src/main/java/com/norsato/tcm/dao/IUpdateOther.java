package com.norsato.tcm.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * The vararg parameter is named T, the same as the type parameter. This compiles because variables
 * and types use separate namespaces.
 */
public interface IUpdateOther<T> {
	/**
	 * Variant that runs on the SQLiteDatabase passed in by the caller.
	 */
	void update(SQLiteDatabase db, T... T);
	void update(T... T);
}
