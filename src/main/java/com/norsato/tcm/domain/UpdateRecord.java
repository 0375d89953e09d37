/*
 * A serializable record of when a table was last refreshed from the server, identified by its
 * table name. The no-argument constructor leaves every field null; the two-argument one sets only
 * the table and the time.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * When a table was last updated from the server, per city (or per user for "message").
 */
public class UpdateRecord implements Identifiable, Serializable {
	private static final long serialVersionUID = 1L;

	private String tableName;
	private Timestamp lastUpdate;
	/**
	 * city and userId have getters but no setters in this class.
	 */
	private String city;
	private String userId;

	public UpdateRecord() {
	}

	public UpdateRecord(String tableName, Timestamp lastUpdate) {
		this.tableName = tableName;
		this.lastUpdate = lastUpdate;
	}

	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public Timestamp getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(Timestamp lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public String getCity() {
		return city;
	}
	public String getUserId() {
		return userId;
	}

	@Override
	public String getIdentifier() {
		// Only the table name is used, so records for the same table but different cities or users
		// share one identifier.
		return tableName;
	}
}
