/*
 * Declares per-city update records, each naming a table and its last update value, and a separate
 * message record lookup that takes no city.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.UpdateRecord;

import java.util.List;

public interface IUpdateRecordDao extends IBaseDao {
	public static final String TABLE = "update_record";
	public static final String USER_ID = "user_id";
	public static final String TABLE_NAME = "table_name";
	public static final String LAST_UPDATE = "last_update";
	public static final String CITY = "city";
	List<UpdateRecord> getRecords(String city);

	UpdateRecord getMessageUpdateRecord();
}
