/*
 * Declares the city table with calls to synchronise a list, read all cities, and build a grouped
 * ExpandableObject view that needs an Android Context.
 */
package com.norsato.tcm.dao;

import android.content.Context;

import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Identifiable;

import java.util.List;

public interface ICityDao extends IBaseDao{
	public static final String TABLE ="city";
	/**
	 * The key column is named city, the same string as the city columns in other tables.
	 */
	public static final String KEY = "city";
	public static final String LABEL = "label";
	public static final String CODE ="code";
	public static final String SORT_INDEX ="sort_index";
	void synchronise(List<Identifiable> cities);
	List<City> getCities();
	public ExpandableObject<City> getCitiesWithLabel(Context context);
}
