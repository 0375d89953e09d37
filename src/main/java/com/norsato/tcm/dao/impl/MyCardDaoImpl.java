/*
 * Keeps the signed-in user's cards in the my_card table and reconciles them with an incoming list.
 * synchronise runs under a private lock. It passes every card's merchant to the merchant DAO,
 * sends cards that equal no stored card to updateOrInsert on card_id, and deletes stored cards
 * missing from the incoming list. getCardList reads a user's rows, optionally filtered by merchant
 * name. getCardDetail joins the card with tmp_merchant and loads the merchant's stores through the
 * store DAO.
 */
package com.norsato.tcm.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IMyCardDao;
import com.norsato.tcm.dao.IStoreDao;
import com.norsato.tcm.dao.ITmpMerchantDao;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.Store;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存用户的卡片
 */
public class MyCardDaoImpl extends BaseDao implements IMyCardDao {
	/**
	 * Serialises synchronise calls on this instance only; the read methods never take it, and
	 * another instance has its own lock.
	 */
	private Object lock = new Object();
	private IStoreDao storeDao;
	private ITmpMerchantDao merchantDao;
	private static final String TAG = "MyCardDaoImpl";

	public MyCardDaoImpl(Context context) {
		super(context);
		this.storeDao = new StoreDaoImpl(context);
		this.merchantDao = new TmpMerchantDaoImpl(context);
		setTableName();
	}

	@Override
	void setTableName() {
		this.table = "my_card";
		
	}
	
	/**
	 * user_id comes from MyApplication.user rather than the card, so that user must be set; a null
	 * merchant throws NullPointerException; activate goes in as a boolean that getCardList reads
	 * back as an integer equal to 1.
	 */
	private ContentValues buildValues(Card card) {
		ContentValues values = new ContentValues();
		values.put("card_id", card.getCardId());
		TmpMerchant merchant = card.getMerchant();
		values.put("merchant_id", merchant.getId());
		values.put("cipher", card.getCipher());
		values.put("user_id", MyApplication.user.getId());
		values.put("thumbnail", card.getThumbnail());
		values.put("sort_index", card.getSortIndex());
		values.put("merchant_name",merchant.getName());
		values.put("activate", card.isActivate());
		return values;
	}

	/**
	 * Matching uses equals. The caller's list is changed in place: afterwards it holds only the
	 * cards passed to updateOrInsert. Any exception, such as from a non-Card element, is logged
	 * and swallowed.
	 */
	@Override
	public void synchronise(List<Identifiable> newdata) {
		// 在已经有的中存在的就更新，不存在的就插入，数据库中多余的就删除
		synchronized (lock) {
			SQLiteDatabase db = null;
			try {
				db = mDbManager.getWritableDatabase();
				// 备份用于标记删除
				List<Identifiable> tmpNewData = new ArrayList<Identifiable>(
						newdata);
				// getCardList returns null when the user has no cards, hence the empty list; cards
				// is a mutable copy later trimmed to the rows to delete, while tmpNewData keeps
				// the full incoming list for that step.
				List<Card> olddata = this.getCardList(MyApplication.user);
				List<Identifiable> cards = new ArrayList<>(
						olddata == null ? new ArrayList<Card>() : olddata);

				//更新卡片的同时，更新商家
				Map<TmpMerchant, List<Store>> oldStore = new HashMap<TmpMerchant, List<Store>>();
				// One entry per card, so a merchant shared by several cards is passed more than
				// once.
				List<Identifiable> merchants = new ArrayList<Identifiable>();
				for (Identifiable card : newdata) {
					TmpMerchant merchant = ((Card)card).getMerchant();
					oldStore.put(merchant, merchant.getStores());
					merchants.add(merchant);
					oldStore.put(merchant, merchant.getStores());
				}

				// Merchants are synchronised before the cards, under the current user's id.
				merchantDao.synchronise(merchants, MyApplication.user.getId());
				// 去掉旧数据中的没变化的项，剩下的需要插入或更新
				newdata.removeAll(cards);
				// 插入数据
				if (newdata != null && newdata.size() > 0) {
					// Example: stored A and B, incoming B and C, with B equal to its stored copy.
					// newdata is now [C], upserted here; cards minus tmpNewData leaves [A],
					// deleted below.
					this.updateOrInsert(newdata, "card_id", db);
				}

				// ----------删除多余的数据------------------
				cards.removeAll(tmpNewData);
				for (Identifiable item : cards) {
					delete(item, "card_id");
				}
			} catch (Exception e) {
				// newdata may already be trimmed by removeAll when this logs.
				if (newdata != null)
					LogUtils.e(TAG, "insert :" + newdata.toString());
				LogUtils.e(TAG, e);
			} finally {
				closeDbAndCursors(db);
			}
		}
	}

	private List<Card> getCardList(User user) {
		return this.getCardList(user, null);
	}

	@Override
	protected void insert(Identifiable element, SQLiteDatabase db) {
		Card card = (Card)element;
		ContentValues values = buildValues(card);
		db.insert(table, null, values);
    }

	/**
	 * Returns null, not an empty list, when no row matches or the query fails. The name filter is
	 * LIKE %name% on merchant_name. Merchants carry only id and name, with no stores.
	 */
	@Override
	public List<Card> getCardList(User user, String name) {
		SQLiteDatabase db = null;
		List<Card> cards = null;
		Cursor c = null;
		try {
			db = mDbManager.getReadableDatabase();
			String condition = "user_id=?"
					+ (TextUtils.isEmpty(name) ? "" : " and merchant_name like ?");
			String[] args = TextUtils.isEmpty(name) ? new String[] { user.getId() }
					: new String[] { user.getId(), "%" + name + "%" };
			c = db.query("my_card", null, condition,
					args, null, null, "sort_index desc");

			if (c.moveToFirst()) {
				cards = new ArrayList<Card>();
				while (!c.isAfterLast()) {
					Card card = new Card();
					card.setActivate(c.getInt(c.getColumnIndex("activate")) == 1);
					card.setCardId(c.getString(c.getColumnIndex("card_id")));
					card.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
					card.setSortIndex(c.getInt(c.getColumnIndex("sort_index")));
					card.setCipher(c.getString(c.getColumnIndex("cipher")));
					String merchantId = c.getString(c
							.getColumnIndex("merchant_id"));
					TmpMerchant merchant = new TmpMerchant();
					merchant.setId(merchantId);
					merchant.setName(c.getString(c.getColumnIndex("merchant_name")));
					card.setMerchant(merchant);
					cards.add(card);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return cards;
	}

	/**
	 * Inner join, so a card whose merchant row is missing gives null; if several rows match, the
	 * first in sort_index desc order is used.
	 */
	@Override
	public Card getCardDetail(String cardId) {
		SQLiteDatabase db = null;
		Card card = null;
		Cursor c = null;
		try {
			db = mDbManager.getReadableDatabase();
			c = db.rawQuery(
					"select * from " + "my_card c ,tmp_merchant m " +
							"where c.merchant_id=m.tmp_merchant_id and c.card_id=? "
							+ "order by c.sort_index desc",
							new String[] { cardId });
			if (c.moveToFirst()) {
				card = getCardFromCursor(c);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		} finally {
			closeDbAndCursors(db, c);
		}
		return card;
	}
	
	/**
	 * Needs the joined row's merchant columns. The card thumbnail is set from merchant_logo, not
	 * the card's thumbnail column, and stores may be null when the merchant has none.
	 */
	private Card getCardFromCursor(Cursor c) {
		Card card = new Card();
		card.setCardId(c.getString(c.getColumnIndex("card_id")));
		card.setSortIndex(c.getInt(c.getColumnIndex("sort_index")));
		card.setCipher(c.getString(c.getColumnIndex("cipher")));
		card.setActivate(c.getInt(c.getColumnIndex("activate")) == 1);
		TmpMerchant merchant = new TmpMerchant();
		merchant.setTreatment((c.getString(c.getColumnIndex("describe"))));
		merchant.setId(c.getString(c.getColumnIndex("tmp_merchant_id")));
		merchant.setName(c.getString(c.getColumnIndex("merchant_name")));
		merchant.setThumbnailUrl(c.getString(c.getColumnIndex("merchant_logo")));
		List<Store> stores = this.storeDao.getStoresByMerchant(merchant);
		merchant.setStores(stores);
		card.setMerchant(merchant);
		card.setThumbnail(c.getString(c.getColumnIndex("merchant_logo")));
		return card;
	}

}
