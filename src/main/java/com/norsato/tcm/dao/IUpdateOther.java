/*
 * Callback for extra updates, with or without a caller-supplied SQLiteDatabase.
 */
package com.norsato.tcm.dao;

import android.database.sqlite.SQLiteDatabase;

public interface IUpdateOther<T> {
	void update(SQLiteDatabase db, T... values);
	void update(T... values);
}
