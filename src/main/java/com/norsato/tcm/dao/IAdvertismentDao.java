/*
 * Names the advertisment table and its columns as string constants, and declares two calls: one
 * reads every advertisment, the other synchronises a list. The inherited IBaseDao methods take a
 * key column name, which KEY supplies here.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.domain.Identifiable;

import java.util.List;

public interface IAdvertismentDao extends IBaseDao{
	public static final String TABLE ="advertisment";
	public static final String KEY = "id";
	public static final String TYPE = "type";
	public static final String TYPEID = "type_id";
	public static final String CATEGORY_LABEL = "category_label";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String LISTDESCRIPTION = "listdescription";
	public static final String SORT_INDEX = "sort_index";
	public static final String DETAILIMAGE ="detailimage";
	public static final String URL = "url";
	public static final String MERCHANT_ID = "merchant_id";
	public static final String EXISTS_MARKETING = "exists_marketing";
	public static final String MARKETING_ID = "marketing_id";
	List<Advertisment> getAll();
	/**
	 * Takes Identifiable items rather than Advertisment, the same list type as the inherited
	 * updateOrInsert(List<Identifiable>, String).
	 */
	void synchronise(List<Identifiable> advertisments);

}
