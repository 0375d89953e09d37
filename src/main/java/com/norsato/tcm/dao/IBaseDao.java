package com.norsato.tcm.dao;

import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.domain.Identifiable;

import java.util.List;

/**
 * Shared DAO contract. Every method takes the name of the key column as a String, so one
 * implementation can serve every table.
 */
public interface IBaseDao {
	boolean exists();
	public abstract boolean exists(Identifiable identifiable, String key);
	public abstract void updateOrInsert(Identifiable identifiable, String key) throws Exception;
	public abstract void updateOrInsert(List<Identifiable> list, String key) throws Exception;
	/**
	 * This overload uses the SQLiteDatabase the caller passes in instead of obtaining its own.
	 */
	public void updateOrInsert(final Identifiable identifiable,
			final String key, SQLiteDatabase db) throws Exception;

}
