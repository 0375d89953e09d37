/*
 * Fetches from the server the account's cards, one card's details, and the stores that take a
 * merchant's cards or a coupon. Every request goes to one endpoint and is told apart by its mod
 * and ac parameters. Each reply is parsed through JsonUtils. Card lists and store lists are then
 * written to the local database on a new thread without waiting, and each result is broadcast so
 * open screens can refresh. A failed request or parse is thrown to the caller, so nothing is
 * stored or broadcast for it.
 */
package com.norsato.tcm.service.impl;

import android.content.Intent;
import android.text.TextUtils;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IMyCardDao;
import com.norsato.tcm.dao.IStoreDao;
import com.norsato.tcm.dao.impl.MyCardDaoImpl;
import com.norsato.tcm.dao.impl.StoreDaoImpl;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.Store;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMyCardService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MyCardServiceImplOnline implements IMyCardService {

	private MyApplication myApp;
	private IMyCardDao myCardDao;
	private IStoreDao storeDao;
	private HttpUtils httpUtils;

	public MyCardServiceImplOnline(MyApplication myApp) {
		this.myApp = myApp;
		// Each instance builds its own DAOs and HttpUtils from the application passed in.
		this.myCardDao = new MyCardDaoImpl(myApp);
		this.storeDao = new StoreDaoImpl(myApp);
		this.httpUtils = new HttpUtils(myApp, true);
	}

	@Override
	public List<Card> getMyCards() throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		// null means no search, so this is the full fetch that also replaces the user's cards and
		// their stored copy.
		return getMyCards(null);
	}

	/**
	 * ac : get_my_card
	 * mod : account
	 * account_id, search (可选)
	 * 
	 * do:通知刷新，无搜索时更新数据库
	 */
	@Override
	public List<Card> getMyCards(final String search)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("mod", "account");
		parmas.put("ac", "get_my_card");
		// Reads MyApplication.user, so a signed-in user must be set before this is called.
		parmas.put("account_id", MyApplication.user.getId());
		if (!TextUtils.isEmpty(search)) {
			parmas.put("search", search);
		}
		String jsonStr = httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		final List<Card> cards = JsonUtils.getMyCards(jsonStr, myApp);
		// a search gives part of the cards, so only a full list replaces the bound cards
		if (TextUtils.isEmpty(search)) {
			MyApplication.user.setCards(cards);
			// The database copy is written on its own thread and the method returns without
			// waiting. A read of the offline store right afterwards may still see the old cards.
			new Thread() {
				@Override
				public void run() {
					// The cards are copied into a list of Identifiable, the element type
					// synchronise takes.
					myCardDao.synchronise(new ArrayList<Identifiable>(cards));
				}
			}.start();
		}
		// Sent for searches too. search is "" rather than null for a full list, which lets a
		// receiver tell the two apart, and user_id says which account the cards belong to.
		Intent intent = new Intent("action_norsato_refresh_card");
		intent.putExtra("cards", (Serializable) cards);
		intent.putExtra("user_id", MyApplication.user.getId());
		intent.putExtra("search", search == null ? "" : search);
		myApp.sendBroadcast(intent);
		return cards;
	}

	/**
	 * ac : card_info
	 * mod : account
	 * card_id, account_id
	 */
	@Override
	public Card getCardInfo(String cardId) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("mod", "account");
		parmas.put("ac", "card_info");
		parmas.put("card_id", cardId);
		parmas.put("account_id", MyApplication.user.getId());
		String jsonStr = httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		Card card = JsonUtils.getCardInfo(jsonStr, myApp);
		// the receivers match the card by its id
		card.setCardId(cardId);
		// Card details are only broadcast here; they are not written to the database.
		Intent intent = new Intent("action_norsato_refresh_card_merchant");
		intent.putExtra("card", card);
		myApp.sendBroadcast(intent);
		return card;
	}

	/**
	 * ac : use_store
	 * mod : merchant
	 * merchant_id, city, type=all (含无效门店时)
	 */
	@Override
	public ExpandableObject<Store> getStoresByMerchantId(String merchantId,
			String city, boolean includeInvalidType)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("mod", "merchant");
		parmas.put("ac", "use_store");
		parmas.put("merchant_id", merchantId);
		parmas.put("city", city);
		if (includeInvalidType) {
			parmas.put("type", "all");
		}
		String jsonStr = httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		// This TmpMerchant carries only the merchant id. It is the owner the stores are parsed
		// under and the key they are stored under.
		final TmpMerchant merchant = new TmpMerchant();
		merchant.setId(merchantId);
		final ExpandableObject<Store> stores = JsonUtils.getStores(jsonStr, merchant);
		// As with the cards, storing runs in the background after the stores are already on their
		// way back to the caller.
		new Thread() {
			@Override
			public void run() {
				storeDao.synchronise(stores.getList(), merchant);
			}
		}.start();
		Intent intent = new Intent("action_norsato_refresh_card_store");
		intent.putExtra("stores", stores);
		myApp.sendBroadcast(intent);
		return stores;
	}

	/**
	 * ac : find_can_trans_store_for_coupon
	 * mod : coupon
	 * coupon_id, city
	 */
	@Override
	public ExpandableObject<Store> getStoresByCouponId(final String couponId,
			String city) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("mod", "coupon");
		parmas.put("ac", "find_can_trans_store_for_coupon");
		parmas.put("coupon_id", couponId);
		parmas.put("city", city);
		String jsonStr = httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		// Here the coupon id itself is the owner the stores are parsed and stored under.
		final ExpandableObject<Store> stores = JsonUtils.getStores(jsonStr, couponId);
		new Thread() {
			@Override
			public void run() {
				storeDao.synchronise(stores.getList(), couponId);
			}
		}.start();
		// Uses the same action as merchant stores, so one receiver gets both kinds of store list.
		Intent intent = new Intent("action_norsato_refresh_card_store");
		intent.putExtra("stores", stores);
		myApp.sendBroadcast(intent);
		return stores;
	}

}
