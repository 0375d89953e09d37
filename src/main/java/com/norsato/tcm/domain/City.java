/*
 * A city as a plain bean with a name, code, label and sort index. Only the name feeds its
 * identifier.
 */
package com.norsato.tcm.domain;

import com.norsato.tcm.util.ContextUtils;

import java.io.Serializable;

public class City implements Identifiable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	private String label;// "hot" or "other"
	private long sortIndex;

	public City() {
	}

	public City(String name) {
		this.name = name;
	}

	/**
	 * label has no setter, so this constructor is the only way to give a city its label. The code
	 * stays null here.
	 */
	public City(String name, String label, long sortIndex) {
		this.name = name;
		this.label = label;
		this.sortIndex = sortIndex;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getLabel() {
		return label;
	}
	public long getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(long sortIndex) {
		this.sortIndex = sortIndex;
	}

	/**
	 * The name in the form the city table stores it (CityDaoImpl writes convertCity(name)), so
	 * deletes and the sync diff match the stored rows.
	 */
	@Override
	public String getIdentifier() {
		return ContextUtils.convertCity(name);
	}
}
