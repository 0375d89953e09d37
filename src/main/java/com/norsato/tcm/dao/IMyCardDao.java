/*
 * Declares the my_card table, whose columns cover user, merchant, thumbnail, cipher and activate.
 * Its calls list cards with a filter, read one card's detail and synchronise a list.
 */
package com.norsato.tcm.dao;

import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.User;

import java.util.List;

public interface IMyCardDao extends IBaseDao {
	public static final String TABLE = "my_card";
	public static final String KEY = "card_id";
	public static final String USER_ID = "user_id";
	public static final String CIPHER = "cipher";
	public static final String THUMBNAIL = "thumbnail";
	public static final String ACTIVATE = "activate";
	public static final String MERCHANT_ID = "merchant_id";
	public static final String MERCHANT_NAME = "merchant_name";
	public static final String SORT_INDEX = "sort_index";
	/**
	 * Filters cards by both user and a merchant name string.
	 */
	List<Card> getCardList(User user, String name);

	/**
	 * Returns one Card for the given string id.
	 */
	Card getCardDetail(String norsaToId);

	/**
	 * Takes Identifiable items, matching the inherited updateOrInsert list type.
	 */
	void synchronise(List<Identifiable> list);
}
