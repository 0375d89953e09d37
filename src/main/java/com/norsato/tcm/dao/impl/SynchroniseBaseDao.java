/*
 * Applies a batch of ToSynchronise changes to the local database in one locked pass. Each item is
 * deleted by key if it no longer exists, and is otherwise updated or inserted. An optional
 * IUpdateOther callback then runs, and an UpdateRecord is written through a separate update-record
 * DAO. The shorter overloads pass nulls into the generic method. Exceptions are logged and not
 * rethrown.
 */
package com.norsato.tcm.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tcm.dao.ISynchroniseDao;
import com.norsato.tcm.dao.IUpdateOther;
import com.norsato.tcm.dao.IUpdateRecordDao;
import com.norsato.tcm.domain.ToSynchronise;
import com.norsato.tcm.domain.UpdateRecord;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SynchroniseBaseDao extends BaseDao implements
		ISynchroniseDao {
	private static final String TAG = "SynchroniseBaseDao";
	/**
	 * Writes the sync record after the batch, reusing the same database handle as the item loop.
	 */
	private IUpdateRecordDao updateDao;

	public SynchroniseBaseDao(Context context) {
		super(context);
		this.updateDao = new UpdateRecordDaoImpl(context);
	}

	/**
	 * 同步本地数据，进行新增，删除，修改后，更新同步时间
	 * 
	 * @param toSynchronises
	 * @param key
	 * @param record
	 * @param oper
	 * @param ts
	 */
	@Override
	public <T> void synchronise(List<ToSynchronise> toSynchronises, String key,
			UpdateRecord record, IUpdateOther<T> oper, T... ts) {
		// Locks on this DAO instance so two syncs through the same object cannot interleave;
		// separate DAO instances do not exclude each other.
		synchronized (this) {
			// A null or empty list returns before any database is opened, so neither the callback
			// nor the update record runs.
			if (toSynchronises == null || toSynchronises.size() <= 0)
				return;
			SQLiteDatabase db = null;
			try {
				db = mDbManager.getWritableDatabase();
				for (ToSynchronise toSynchronise : toSynchronises) {
					// Checked before every item so a cancelled worker stops mid-batch; the early
					// return still runs the finally block, but the callback and update record are
					// skipped for the partial batch.
					if (Thread.currentThread().isInterrupted()) {
						LogUtils.v(TAG, "sync task has been interrupted, thread id is: "+Thread.currentThread().getId());
						return;//多线程中断
					}
					// updateOrInsert closes the handle it was given
					if (!db.isOpen()) {
						db = mDbManager.getWritableDatabase();
					}
					if (!toSynchronise.exists()) {
						delete(toSynchronise, key, db);
					} else {
						updateOrInsert(toSynchronise, key, db);
					}
				}
				// The overloads pass a null array, so the callback only runs when a caller
				// supplies both an operation and values.
				if (oper != null && ts != null) {
					oper.update(ts);
				}
				if (record != null) {
					// The key is null here; the record is only written after every item was
					// processed without an exception.
					updateDao.updateOrInsert(record, null, db);
				}
			} catch (Exception e) {
				LogUtils.e(TAG, e);
			} finally {
				closeDbAndCursors(db);
			}
		}
	}

	@Override
	public void synchronise(List<ToSynchronise> toSynchronises, String key,
			UpdateRecord record) {
		// The cast picks the varargs form with a null array rather than an array holding one null
		// element.
		synchronise(toSynchronises, key, record, null, (ToSynchronise[]) null);
	}

	@Override
	public void synchronise(List<ToSynchronise> toSynchronises, String key) {
		synchronise(toSynchronises, key, null, null, (ToSynchronise[]) null);
	}

	/**
	 * 复制为ToSynchronise列表，参数为空时返回空列表
	 * 
	 * @param list
	 * @return
	 */
	public static List<ToSynchronise> toSynchroniseList(
			List<? extends ToSynchronise> list) {
		// Copies into a fresh list typed as ToSynchronise so lists of subtypes can be passed in;
		// the copy is shallow.
		return list != null ? new ArrayList<ToSynchronise>(list)
				: new ArrayList<ToSynchronise>();
	}
}
