package com.norsato.tcm.dao;

import com.norsato.tcm.domain.ToSynchronise;
import com.norsato.tcm.domain.UpdateRecord;

import java.util.List;

/**
 * Generic synchroniser. The key column is named by a String parameter.
 */
public interface ISynchroniseDao extends IBaseDao {
	void synchronise(List<ToSynchronise> list, String key, UpdateRecord record);
	void synchronise(List<ToSynchronise> list, String key);
	<T> void synchronise(List<ToSynchronise> list, String key,
			UpdateRecord record, IUpdateOther<T> updateOther, T... extraVal);

}
