/*
 * Turns server JSON replies into the app's domain objects: users, cards, transactions, stores,
 * coupons, merchants, messages, marketing raffles and cities. Most public methods follow one path:
 * parse the string, run validate on the envelope so a non-success response becomes a
 * ServerExeption, then read "data" as an object or an array and copy each field only when hasLabel
 * reports it present. Several methods also write shared static state: MyApplication.user,
 * MyApplication.location, MyApplication.isAutoBound, the Version fields, Config.msgNum and the
 * UnviewedItemMarker sets. Methods that read MyApplication.user need it set before they are
 * called. getImagesToDownload also starts a background synchronisation thread.
 */
package com.norsato.tcm.util;

import android.content.Context;
import android.text.TextUtils;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.dao.IImageDao;
import com.norsato.tcm.dao.impl.ImageDaoImpl;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.domain.Award;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.Coupon;
import com.norsato.tcm.domain.CouponCode;
import com.norsato.tcm.domain.CouponItem;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.CouponMerchantCity;
import com.norsato.tcm.domain.CouponMerchantType;
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Grade;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.domain.Image;
import com.norsato.tcm.domain.Location;
import com.norsato.tcm.domain.MarketRaffle;
import com.norsato.tcm.domain.Marketing;
import com.norsato.tcm.domain.Message;
import com.norsato.tcm.domain.MsgQueryResult;
import com.norsato.tcm.domain.Points;
import com.norsato.tcm.domain.PushBean;
import com.norsato.tcm.domain.RaffleBean;
import com.norsato.tcm.domain.RegistRaffle;
import com.norsato.tcm.domain.Store;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.TmpMerchantQueryResult;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.domain.UpdateRecord;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.domain.Version;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.impl.SynchroniseCouponTask;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 解析json字符串的工具类.
 *
 */
public class JsonUtils {
	/**
	 * Log tag passed to LogUtils by buildJsonStr, loadUserFromServer, getImagesToDownload and
	 * getCity.
	 */
	private static final String TAG = "JsonUtils";

	/**
	 * 用户注册.
	 * 
	 * @param jsonStr
	 *            服务器返回的json串
	 * @return 抛出异常或对象
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static RegistRaffle regist(final String jsonStr)
			throws JSONException, ServerExeption {
		// 外部验证
		JSONObject jsonObj = new JSONObject(jsonStr);
		 // A non-success response throws ServerExeption here, before any user data is read.
		 validate(jsonObj);
		// getData parses jsonStr a second time and needs a "data" object; if it is missing,
		// JSONException is thrown.
		JSONObject jsons = getData(jsonStr);

		User user = new User();

		if (hasLabel(jsons, "nickname"))
			user.setAlias(jsons.getString("nickname"));
		if (hasLabel(jsons, "_id"))
			user.setId(jsons.getString("_id"));
		if (hasLabel(jsons, "mobile"))
			user.setTel(jsons.getString("mobile"));

		// Reads the id right after it is set above; if "_id" is absent, the bean gets whatever
		// User returns for an unset id.
		RegistRaffle bean = new RegistRaffle(user.getId());

		if (hasLabel(jsons, "to_prize"))
			bean.canRaffle = "yes".equals(jsons.getString("to_prize"));

		if (hasLabel(jsons, "award_result")) {
			JSONObject award_result = jsons.getJSONObject("award_result");

			// The award is built only when a non-null level exists. Without it, bean.grade and
			// bean.award stay unset even if award_result is present.
			if (hasLabel(award_result, "level")) {
				bean.grade = award_result.getInt("level");

				bean.award = new Award();

				CouponItem item = new CouponItem();
				Coupon coupon = new Coupon();
				item.setCoupon(coupon);

				if (hasLabel(award_result, "name"))
					coupon.setName(award_result.getString("name"));
				if (hasLabel(award_result, "num"))
					item.setSum(award_result.getInt("num"));
				if (hasLabel(award_result, "_id"))
					bean.id = award_result.getString("_id");

				// The award always holds exactly one coupon entry, built from name and num; the
				// list from singletonList cannot be modified.
				bean.award.setCoupons(Collections.singletonList(item));
			}
		}
		// Side effect: the parsed user replaces the global MyApplication.user, which later parsers
		// such as getMessages and getMaretingRaffle read for the user id.
		MyApplication.user = user;
		return bean;
	}

	/**
	 * Returns the server's "info" text when the response is not a success, and null when validate
	 * accepts it. A reply without "response" also gives null, because validate ignores that case.
	 */
	public static String getValidcode(final String jsonStr)
			throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		try {
			validate(jsonObj);
		} catch (ServerExeption e) {
			return e.getMessage();
		}
		return null;
	}

	/**
	 * 登陆，返回数据存入user中.
	 * 
	 * @param jsonStr
	 *            服务器返回的json串
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static void login(final String jsonStr,final User user,final MyApplication myApp)
			throws JSONException, ServerExeption {
		// Fills the caller's user in place instead of returning a new one. myApp is not used in
		// the body.
		JSONObject jsonObj = new JSONObject(jsonStr);
		 validate(jsonObj);
		JSONObject jsons = getData(jsonStr);
		if (hasLabel(jsons, "nickname")) {
			String alias = jsons.getString("nickname");
			user.setAlias(alias);
		}
		if(hasLabel(jsons, "check_code"))
			user.setCipher(jsons.getString("check_code"));
		if(hasLabel(jsons, "_id"))
			user.setId(jsons.getString("_id"));

		// "bound_card" is required here, unlike getAccountInfo: if it is missing, getJSONArray
		// throws JSONException after alias, cipher and id have already been written to user.
		JSONArray boundCards = jsons.getJSONArray("bound_card");
		List<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < boundCards.length(); i++) {
			String id = boundCards.get(i).toString();
			Card card = new Card();
			// card_random is read from the top-level data object, so every bound card gets the
			// same cipher.
			if(hasLabel(jsons, "card_random"))
				card.setCipher(jsons.getString("card_random"));
			card.setCardId(id);
			cards.add(card);
		}
		// Replaces the user's card list; with an empty bound_card array the user ends up with an
		// empty list.
		user.setCards(cards);
	}
	
	/**
	 * 验证是否成功返回.
	 * 
	 * @param jsonObj
	 * @throws ServerExeption
	 */
	private static void validate(JSONObject jsonObj) throws ServerExeption {
		try {
			String response = jsonObj.getString("response");
			if (response == null || !response.equals("success")) {
				String errorInfo = jsonObj.getString("info");
				throw new ServerExeption(errorInfo);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 方法功能: valiadate<br>
	 * 实现步骤: <br>
	 * 
	 * @param jsonStr
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static void valiadate(final String jsonStr) throws JSONException,
			ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
	}

	/**
	 * 获取卡对应的商户及其门店信息.
	 * 
	 * @param jsonStr
	 * @param myApp
	 * @return Card
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static Card getCardInfo(final String jsonStr,
			final MyApplication myApp) throws JSONException ,ServerExeption {
		// myApp is passed on to getTmpMerchant, which may mark the merchant as unviewed.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		Card c = new Card();
		JSONObject jsons = getData(jsonStr);

		// The merchant fields are read straight from the data object itself, not from a nested
		// merchant object.
		TmpMerchant m = getTmpMerchant(jsons, myApp);
		// "stores" is required; an empty array gives a null store list, because
		// getStoresfromMerchantDetails returns null for empty input.
		JSONArray merchantArray = jsons.getJSONArray("stores");
		List<Store> stores = JsonUtils.getStoresfromMerchantDetails(
				merchantArray, m);
		// getTmpMerchant always returns a new object, so this guard always passes here.
		if(m!= null)
			m.setStores(stores);

		c.setMerchant(m);

		return c;

	}
	
	/**
	 * Parses jsonStr again and returns its "data" object. It does not validate, and it throws
	 * JSONException when "data" is missing or is not an object.
	 */
	public static JSONObject getData(final String jsonStr)
			throws JSONException{
		return new JSONObject(jsonStr).getJSONObject("data");
	}

	/**
	 * 获取交易流水对象.
	 * 
	 * @param jsonStr
	 * @return List<TransFeature>
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static List<TransFeature> getTrans(final String jsonStr)
			throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		 validate(jsonObj);

		// The result is null, not an empty list, when the data array is empty; callers must
		// null-check.
		List<TransFeature> transList = null;
		// Here "data" must be an array; a reply whose data is an object makes getJSONArray throw
		// JSONException.
		JSONArray dataArray = jsonObj.getJSONArray("data");
		if (dataArray != null && dataArray.length() > 0) {
			transList = new ArrayList<TransFeature>();
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject data = dataArray.getJSONObject(i);
				TransFeature trans = getTransactionBase(data);
				transList.add(trans);
			}
		} else
			transList = null;

		return transList;
	}

	/**
	 * Builds one transaction summary from a flat JSON item; used by getTrans, getTransByMobile and
	 * getPushBean. "type" is required and picks the concrete TransFeature subclass through
	 * newInstance. The card, store and merchant objects are always attached, even when none of
	 * their ids are present.
	 */
	private static TransFeature getTransactionBase(final JSONObject data)
			throws JSONException {
		TransFeature trans = TransFeature.newInstance(data.getString("type"));
		
		Card c = new Card();
		if (hasLabel(data, "card_id"))
			c.setCardId(data.getString("card_id"));
		trans.setCard(c);
		
		if (hasLabel(data, "trans_id"))
			trans.setId(data.getString("trans_id"));

		TmpMerchant merchant = new TmpMerchant();
		Store store = new Store();
		if (hasLabel(data, "store_id"))
			store.setId(data.getString("store_id"));
		if (hasLabel(data, "store_name"))
			store.setName(data.getString("store_name"));
		if (hasLabel(data, "merchant_id"))
			merchant.setId(data.getString("merchant_id"));
		store.setMerchant(merchant);
		trans.setStore(store);

		if (hasLabel(data, "trans_time"))
			trans.setCreateTime(data.getString("trans_time"));
		if (hasLabel(data, "total_amount")) {
			String amount = data.getString("total_amount");
			// The amount arrives as a string and is converted by
			// NumConvertUtils.convertFloatFromServer.
			trans.setAmount(NumConvertUtils.convertFloatFromServer(amount));
		}
		if (hasLabel(data, "to_prize"))
			trans.setCanRaffle("yes".equals(data.getString("to_prize")));

		// The comment state is only kept by the Transaction subtype; other TransFeature kinds skip
		// this block.
		if (trans instanceof Transaction) {
			Transaction transaction = (Transaction) trans;
			if (hasLabel(data, "comment_status")) {
				// State codes: "0" when comment_status is "no". Otherwise to_prize decides: "yes"
				// gives "2", "no" gives "3", and any other value leaves the state unset. If
				// comment_status is not "no" and to_prize is absent, getString throws
				// JSONException.
				if ("no".equals(data.getString("comment_status")))
					transaction.setState("0"); // 未评论
				else if ("yes".equals(data.getString("to_prize"))) {
					transaction.setState("2"); // 已评论，中奖
				} else if ("no".equals(data.getString("to_prize"))) {
					transaction.setState("3"); // 已评论，未中奖
				}
			}
		}

		// Only the exact string "yes" marks the transaction as backed out.
		if (hasLabel(data, "is_backout"))
			trans.setBackout(data.getString("is_backout").equals("yes"));

		return trans;
	}

	/**
	 * Casts the result of getTransactionBase; this throws ClassCastException when the "type" field
	 * yields a TransFeature that is not a Transaction.
	 */
	private static Transaction getTransaction(final JSONObject data)
			throws JSONException {
		Transaction trans = (Transaction) getTransactionBase(data);

		return trans;
	}

	/**
	 * 获取交易对象.
	 * 
	 * @param jsonStr
	 *            服务器返回的json串
	 * @param trans
	 *            视图传来的交易对象,用于填充其他字段
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static TransFeature getTransById(final String jsonStr,
			final TransFeature trans) throws JSONException, ServerExeption {
		// Adds detail fields to the transaction the caller passes in and returns that same object.
		// Fields missing from the reply keep their earlier values, except the store and award,
		// which are always replaced with new objects.
		JSONObject jsonObj = new JSONObject(jsonStr);
		 validate(jsonObj);
		JSONObject jsons = getData(jsonStr);

		if (hasLabel(jsons, "trans_time"))
			trans.setCreateTime(jsons.getString("trans_time"));
		
		if(hasLabel(jsons, "backout_trans_time"))
			trans.setBackoutTime(jsons.getString("backout_trans_time"));
		
		if (hasLabel(jsons, "trans_cash"))
			trans.setPay(NumConvertUtils.convertFloatFromServer(jsons
					.getString("trans_cash")));

		// A new Store replaces any store already set on trans, so details from the list view are
		// dropped in favour of this reply's values.
		Store s = new Store();
		if(hasLabel(jsons, "store_name"))
			s.setName(jsons.getString("store_name"));
		if (hasLabel(jsons, "merchant_id")) {
			TmpMerchant m = new TmpMerchant();
			m.setId(jsons.getString("merchant_id"));
			s.setMerchant(m);
		}
		if(hasLabel(jsons, "store_id"))
			s.setId(jsons.getString("store_id"));

		trans.setStore(s);

		// 设置交易总价
		if (hasLabel(jsons, "trans_amount"))
			trans.setAmount(NumConvertUtils.convertFloatFromServer(jsons
					.getString("trans_amount")));

		// 以下是添加额外信息部分，仅适用于Transaction
		if (trans instanceof Transaction) {
			// 添加积分信息
			if (hasLabel(jsons, "trans_point")) {
				// When trans_point is present, point_unit must also be present, or getString
				// throws JSONException.
				Points p = new Points(jsons.getInt("trans_point"),jsons.getString("point_unit"));
				((Transaction) trans).setPoints(p);
			}

			// 添加预付款使用信息
			if (hasLabel(jsons, "trans_prepay"))
				((Transaction) trans).setUseBalance(NumConvertUtils
						.convertFloatFromServer(jsons
								.getString("trans_prepay")));

			// 添加优惠券信息
			if (hasLabel(jsons, "trans_coupon")) {
				JSONArray couponsArray = jsons.getJSONArray("trans_coupon");
				// An empty trans_coupon array leaves the transaction's existing coupon list
				// untouched instead of clearing it.
				if (couponsArray.length() > 0) {
					List<CouponItem> coupons = new ArrayList<CouponItem>();
					for (int i = 0; i < couponsArray.length(); i++) {
						JSONObject itemJson = couponsArray.getJSONObject(i);
						CouponItem item = new CouponItem();
						Coupon coupon = new Coupon();
						item.setCoupon(coupon);
						// Each coupon entry needs both coupon_name and num; a missing one throws
						// JSONException and aborts the whole parse.
						coupon.setName(itemJson.getString("coupon_name"));
						item.setSum(itemJson.getInt("num"));
						coupons.add(item);
					}
					((Transaction) trans).setCoupons(coupons);
				}

				// 评论信息
				if (hasLabel(jsons, "comment")) {
					// The comment object must contain _id, overall, service, environ, taste and
					// content; any missing key throws JSONException.
					JSONObject commentJson = jsons.getJSONObject("comment");
					Grade grade = new Grade();
					grade.setId(commentJson.getString("_id"));
					grade.setOveral(commentJson.getString("overall"));
					grade.setService(commentJson.getString("service"));
					grade.setSurrouding(commentJson.getString("environ"));
					grade.setTaste(commentJson.getString("taste"));
					grade.setSuggestion(commentJson.getString("content"));
					// The reply is optional: a missing or malformed "reply" object is ignored and
					// the grade simply has no answer.
					try {
						JSONObject replyJson = commentJson.getJSONObject("reply");
						grade.setAnswer(replyJson.getString("content"));
					} catch(Exception ignored) {
					}
					((Transaction) trans).setGrade(grade);
				}
			}
		}

		// 奖励信息
		Award award = new Award();

		if (hasLabel(jsons, "award_prepay"))
			award.setPrepay(NumConvertUtils.convertFloatFromServer(jsons
					.getString("award_prepay")));
		if (hasLabel(jsons, "award_point")) {
			// As with trans_point, award_point requires point_unit to be present.
			Points p = new Points(jsons.getInt("award_point"),jsons.getString("point_unit"));
			award.setPoints(p);
		}

		if (hasLabel(jsons, "award_coupon")) {
			JSONArray awardCouons = jsons.getJSONArray("award_coupon");
			// An empty award_coupon array leaves the award's coupon list unset rather than set to
			// an empty list.
			if (awardCouons.length() > 0) {
				List<CouponItem> coupons = new ArrayList<CouponItem>();
				for (int i = 0; i < awardCouons.length(); i++) {
					JSONObject itemJson = awardCouons.getJSONObject(i);
					CouponItem item = new CouponItem();
					Coupon coupon = new Coupon();
					item.setCoupon(coupon);
					coupon.setName(itemJson.getString("coupon_name"));
					item.setSum(itemJson.getInt("num"));
					coupons.add(item);
				}
				award.setCoupons(coupons);
			}
		}

		trans.setAward(award);

		return trans;
	}

	/**
	 * 获取交易对象.
	 * 
	 * @param jsonStr
	 * @return TransFeature
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static TransFeature getTransByMobile(final String jsonStr)
			throws JSONException, ServerExeption {
		// Validates the reply, then reads the "data" object as a single transaction with the same
		// rules as list items in getTrans.
		JSONObject jsonObj = new JSONObject(jsonStr);
		 validate(jsonObj);
		JSONObject data = getData(jsonStr);
		return getTransactionBase(data);
	}

	/**
	 * 获取卡的余额和积分信息.
	 * 
	 * @param jsonStr
	 * @param cardId
	 * @return Card
	 * @throws JSONException
	 */
	public static Card getCardBanlance(final String jsonStr, final String cardId)
			throws JSONException, ServerExeption {
		// cardId comes from the caller rather than the reply, and is copied into the merchant and
		// into every coupon below.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = getData(jsonStr);
		Card c = new Card();
		c.setCardId(cardId);

		if (hasLabel(data, "prepay_balance"))
			c.setBalance(NumConvertUtils.convertFloatFromServer(data
					.getString("prepay_balance")));
		if (hasLabel(data, "point_balance"))
			c.setPoints((float)data.getDouble("point_balance"));
		if (hasLabel(data, "point_is_forever"))
			c.setPointsIsForever(data.getString("point_is_forever"));
		if (hasLabel(data, "point_total"))
			c.setTotalPointStr(data.getString("point_total"));
		if (hasLabel(data, "point_this_year"))
			c.setThisYearPoints(data.getString("point_this_year"));
		if (hasLabel(data, "point_last_year"))
			c.setLastYearPoints(data.getString("point_last_year"));
		if(hasLabel(data, "prepay_date"))
			c.setPrepayDate(data.getString("prepay_date"));
		if(hasLabel(data, "point_is_cash"))
			c.setCash(data.getString("point_is_cash").equals("yes"));
		if (hasLabel(data, "merchant_logo"))
			c.setThumbnail(data.getString("merchant_logo"));

		TmpMerchant m = new TmpMerchant();
		// merchant_name and merchant_id are required; if either is missing, JSONException is
		// thrown after the card fields have been filled.
		m.setName(data.getString("merchant_name"));
		m.setId(data.getString("merchant_id"));
		m.setCardId(c.getCardId());
		c.setMerchant(m);

		// All three coupon kinds go into one list in this order: coupons, gifts, discounts. Each
		// entry is tagged by type so callers can tell them apart.
		List<CouponItem> coupons = new ArrayList<CouponItem>();
		if (hasLabel(data, "coupon_balance")) {
			JSONArray couponArray = data.getJSONArray("coupon_balance");
			addCouopns(coupons, couponArray, "type_id", c.getCardId(),
					Coupon.TYPE_COUPON);
		}
		if (hasLabel(data, "gift_coupon_balance")) {
			JSONArray giftArray = data.getJSONArray("gift_coupon_balance");
			addCouopns(coupons, giftArray, "type_id", c.getCardId(),
					Coupon.TYPE_GIFT);
		}
		if (hasLabel(data, "discount_coupon_balance")) {
			JSONArray discountArray = data
					.getJSONArray("discount_coupon_balance");
			addCouopns(coupons, discountArray, "type_id", c.getCardId(),
					Coupon.TYPE_DISCOUNT);
		}

		c.setCoupons(coupons);
		return c;
	}

	/**
	 * Appends one CouponItem per array entry to the list the caller passes in; nothing is cleared
	 * first. A null or empty array adds nothing. Each entry must contain coupon_name, num and the
	 * key named by idLabel, or JSONException aborts the loop, leaving the items added so far in
	 * the list.
	 */
	private static void addCouopns(final List<CouponItem> coupons,
			final JSONArray couponArray, final String idLabel,
			final String cardId,final int type) throws JSONException {
		if (couponArray == null || couponArray.length() <= 0)
			return;
		for (int i = 0; i < couponArray.length(); i++) {
			JSONObject giftJson = couponArray.getJSONObject(i);
			Coupon coupon = new Coupon();
			coupon.setType(type);
			coupon.setName(giftJson.getString("coupon_name"));
			coupon.setId(giftJson.getString(idLabel));
			CouponItem item = new CouponItem();
			item.setCoupon(coupon);
			item.setSum(giftJson.getInt("num"));
			coupon.setCardId(cardId);
			coupons.add(item);
		}
	}

	/**
	 * 按城市获取门店.
	 * @param jsonStr
	 *            服务器返回的json串
	 * @return ExpandableObject<Store>
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static ExpandableObject<Store> getStores(String jsonStr,
			TmpMerchant tmpMerchant) throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);

		List<String> groupData = new ArrayList<String>();
		List<List<Store>> childData = new ArrayList<List<Store>>();
		List<Store> stores = new ArrayList<Store>();

		JSONArray data = jsonObj.getJSONArray("data");
		final int count = data.length();
		// The sort index counts down from Integer.MAX_VALUE across all cities, so earlier stores
		// rank higher. Example: s1 gets 2147483647, s2 gets 2147483646 and s3 gets 2147483645. It
		// is held in a long so the decrement cannot overflow.
		long index = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			List<Store> children = new ArrayList<Store>();

			JSONObject cityItem = data.getJSONObject(i);
			String city = cityItem.getString("city");
			groupData.add(city);
			JSONArray storesArray = cityItem.getJSONArray("store");
			int storeCount = storesArray.length();
			for (int j = 0; j < storeCount; j++) {
				Store store = new Store();
				store.setSortIndex(index--);
				store.setCity(city);
				// Each store gets the first letter of its city, from HanziToPinyin, for sorting by
				// city.
				store.setCitySortKey(HanziToPinyin.getFirstLetter(city));

				JSONObject item = storesArray.getJSONObject(j);
				if(hasLabel(item, "store_id"))
					store.setId(item.getString("store_id"));
				if(hasLabel(item, "short_name"))
					store.setShortName(item.getString("short_name"));
				if(hasLabel(item, "address"))
					store.setLocation(new Location(item.getString("address")));
				if(hasLabel(item, "phone"))
					store.setPhone(item.getString("phone"));
				
				// Every store shares the one tmpMerchant instance passed in.
				store.setMerchant(tmpMerchant);
				stores.add(store);
				children.add(store);
			}
			childData.add(children);
		}
		return new ExpandableObject<Store>(groupData, childData, stores);
	}

	/**
	 * Same city/store grouping as the overload above. Here each store is tagged with the coupon id
	 * it applies to instead of a merchant, and the store's merchant is left unset.
	 */
	public static ExpandableObject<Store> getStores(String jsonStr,final String couponId) throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);

		List<String> groupData = new ArrayList<String>();
		List<List<Store>> childData = new ArrayList<List<Store>>();
		List<Store> stores = new ArrayList<Store>();

		JSONArray data = jsonObj.getJSONArray("data");
		final int count = data.length();
		long index = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			List<Store> children = new ArrayList<Store>();

			JSONObject cityItem = data.getJSONObject(i);
			String city = cityItem.getString("city");
			groupData.add(city);
			JSONArray storesArray = cityItem.getJSONArray("store");
			int storeCount = storesArray.length();
			for (int j = 0; j < storeCount; j++) {
				Store store = new Store();
				store.setSortIndex(index--);
				store.setCity(city);
				store.setCouponId(couponId);
				store.setCitySortKey(HanziToPinyin.getFirstLetter(city));

				JSONObject item = storesArray.getJSONObject(j);
				if(hasLabel(item, "store_id"))
					store.setId(item.getString("store_id"));
				if(hasLabel(item, "short_name"))
					store.setShortName(item.getString("short_name"));
				if(hasLabel(item, "address"))
					store.setLocation(new Location(item.getString("address")));
				if(hasLabel(item, "phone"))
					store.setPhone(item.getString("phone"));

				stores.add(store);
				children.add(store);
			}
			childData.add(children);
		}
		return new ExpandableObject<Store>(groupData, childData, stores);
	}
	
	/**
	 * 获取优惠券详细，填充到coupon中.
	 * @param jsonStr
	 * @param coupon
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static void getCoupon(String jsonStr, Coupon coupon)
			throws JSONException, ServerExeption {
		// Fills the caller's coupon in place. coupon_name is required, and every other field is
		// copied only when present.
		JSONObject jsonObj = new JSONObject(jsonStr);
		 validate(jsonObj);
		JSONObject data = getData(jsonStr);
		coupon.setName(data.getString("coupon_name"));
		if(hasLabel(data, "money"))
			coupon.setCost(data.getInt("money")/100f);
		if(hasLabel(data, "valid_type"))
			coupon.setValidityType(data.getString("valid_type"));
		if(hasLabel(data, "valid_value"))
			coupon.setValidityValue(data.getString("valid_value"));
		if(hasLabel(data, "is_use_at_once"))
			coupon.setCanUseAtOnce(data.getBoolean("is_use_at_once"));
		if(hasLabel(data, "limited_money"))
			coupon.setLimitedMoney(NumConvertUtils.convertFloatFromServer(data.getString("limited_money")));
		if(hasLabel(data, "use_store_name"))
			coupon.setStore(data.getString("use_store_name"));
		if(hasLabel(data, "create_time"))
			coupon.setCreateTime(data.getString("create_time"));
		if(hasLabel(data, "validtime"))
			coupon.setValidTime(data.getString("validtime"));
		if(hasLabel(data, "print_describe"))
			coupon.setInstruction(data.getString("print_describe"));
		if(hasLabel(data, "validdate"))
			coupon.setValidityStr(data.getString("validdate"));
		if(hasLabel(data, "limit_condition"))
			coupon.setRestraint(data.getString("limit_condition"));
	}

	/**
	 * 获取某一地点附近的门店.
	 * 
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static List<Store> getStoresByLL(final String jsonStr)
			throws JSONException, ServerExeption {
		// Returns nearby stores with their merchant and card ids, or null when the data array is
		// empty.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONArray data = jsonObj.getJSONArray("data");
		if (data != null && data.length() > 0) {
			List<Store> list = new ArrayList<Store>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				Store store = new Store();
				// store_id, name, merchant_id and card_id are all required for each entry.
				store.setId(item.getString("store_id"));
				store.setName(item.getString("name"));
				TmpMerchant merchant = new TmpMerchant();
				merchant.setId(item.getString("merchant_id"));
				merchant.setCardId(item.getString("card_id"));
				store.setMerchant(merchant);
				list.add(store);
			}
			return list;
		}
		return null;
	}

	/**
	 * 评论.
	 * @param jsonStr
	 *            服务器返回的json串
	 * @param trans
	 *            交易对象
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static Map<String, String> comment(final String jsonStr,
			final Transaction trans) throws JSONException, ServerExeption {
		// trans must already carry a Grade, because its id is set from the reply's _id; a null
		// grade throws NullPointerException.
		JSONObject jsonObj = new JSONObject(jsonStr);
		 validate(jsonObj);
		JSONObject data = jsonObj.getJSONObject("data");
		trans.getGrade().setId(data.getString("_id"));
		
		// Returns null when the reply has no "share" object, and a map of share texts when it
		// does.
		Map<String, String> result = null;
		if(hasLabel(data, "share")) {
			JSONObject share = data.getJSONObject("share");
			result = getShares(share);
		}
		return result;
	}

	/**
	 * Collects up to four share texts keyed by the label names sina, kaixin, qq and renren.
	 * Missing labels are left out, so the map can be empty but never null.
	 */
	private static Map<String, String> getShares(final JSONObject data)
			throws JSONException {
		Map<String, String> results = new HashMap<String, String>();
		addShareItem(data, results, "sina");
		addShareItem(data, results, "kaixin");
		addShareItem(data, results, "qq");
		addShareItem(data, results, "renren");
		
		return results;
	}
	
	private static void addShareItem(final JSONObject data,
			Map<String, String> results, final String label)
			throws JSONException {
		if(hasLabel(data, label))
			results.put(label, data.getString(label));
	}

	/**
	 * 获取奖的等级.
	 * @param jsonStr
	 *            服务器返回的json串
	 * @return 奖的等级
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static int getPrize(final String jsonStr) throws JSONException,
			ServerExeption {
		// Returns data.level as an int; a missing or non-numeric level throws JSONException.
		JSONObject jsonObj = new JSONObject(jsonStr);
		 validate(jsonObj);
		return getData(jsonStr).getInt("level");
	}
	
	/**
	 * Returns null for a null or empty array. Each message gets the current user's id, so
	 * MyApplication.user must be set or NullPointerException is thrown.
	 */
	private static List<Message> getMessages(final JSONArray resJson)
			throws JSONException {
		List<Message> msgs = null;
		if (resJson != null && resJson.length() > 0) {
			msgs = new ArrayList<Message>();
			for (int i = 0; i < resJson.length(); i++) {
				// The direct cast assumes each element is a JSON object; any other element throws
				// ClassCastException.
				JSONObject item = (JSONObject) resJson.get(i);

				Message msg = getMessage(item);
				msg.setUserId(MyApplication.user.getId());
				msgs.add(msg);
			}
		}
		return msgs;
	}

	private static Message getMessage(final JSONObject item)
			throws JSONException  {
		Message msg = new Message();
		// Messages from the server always start as unread.
		msg.setUnread(true);
		if(hasLabel(item, "content"))
			msg.setContent(item.getString("content"));
		if(hasLabel(item, "create_time"))
			msg.setTime(DateUtils.toDate(item.getLong("create_time")));
		if(hasLabel(item, "_id"))
			msg.setMessageId(item.getString("_id"));
		
		TmpMerchant merchant = new TmpMerchant();
		if(hasLabel(item, "merchant_name"))
			merchant.setName(item.getString("merchant_name"));
		if(hasLabel(item, "merchant_id"))
			merchant.setId(item.getString("merchant_id"));
		
		msg.setMerchant(merchant);

		return msg;
	}
	
	public static PushBean getPushBean(final String jsonStr) 
			throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = getData(jsonStr);
		
		// Every part of the push is optional: a bean can carry only a prompt, only messages, only
		// a transaction, or none of them.
		PushBean bean = new PushBean();
		
		if(hasLabel(data, "m_tip"))
			bean.setMsgPrompt(data.getString("m_tip"));

		if(hasLabel(data, "message")) {
			JSONArray msgsJson = data.getJSONArray("message");
			List<Message> msgList = getMessages(msgsJson);
			bean.setMsgList(msgList);
		}
		
		if(hasLabel(data, "trans")) {
			JSONObject transJson = data.getJSONObject("trans");
			TransFeature trans = getTransactionBase(transJson);
			bean.setTrans(trans);
		}
		
		return bean;
	}

	/**
	 * Fills the caller's raffle bean. award_value_name and award_num are required and form the
	 * single coupon of the award. shares becomes null when the reply has no "share" object.
	 */
	public static void getRaffle(final String jsonStr,final RaffleBean bean)
			throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = jsonObj.getJSONObject("data");

		Award award = new Award();
		List<CouponItem> coupons = new ArrayList<CouponItem>();
		CouponItem item = new CouponItem();
		Coupon coupon = new Coupon();
		coupon.setName(data.getString("award_value_name"));
		item.setCoupon(coupon);
		item.setSum(data.getInt("award_num"));
		coupons.add(item);

		award.setCoupons(coupons);
		bean.award = award;

		Map<String ,String> shares = null;
		if(hasLabel(data, "share")){
			JSONObject share = data.getJSONObject("share");
			shares = getShares(share);
		}
		bean.shares = shares;
	}

	/**
	 * Presence test used before almost every optional read. It gives true only when the key exists
	 * and its value's text is not "null". So a missing key, JSON null and the literal string
	 * "null" all count as absent, and the matching getter is then skipped.
	 */
	private static boolean hasLabel(JSONObject json, String label) {
		boolean result = false;
		try {
			Object obj = json.get(label);
			if (obj != null) {
				if (!obj.toString().equals("null"))
					result = true;
			}
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * 获取最新版本信息.
	 * @param myApp
	 * @param jsonStr
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static void getLastestVersion(final MyApplication myApp,
			final String jsonStr) throws JSONException,
			ServerExeption {
		// Writes the latest version info into the static Version fields and the message count into
		// Config.msgNum. myApp is not used. All four keys are required, and a missing one can
		// leave the earlier fields already updated.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = jsonObj.getJSONObject("data");
		Version.versionCode = data.getInt("index");
		Version.versionName = data.getString("name");
		Version.updateDescription = data.getString("update_content");
		Config.msgNum = data.getString("message_number");
	}

	/**
	 * 按折扣获取门店信息.
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static List<Store> getStoresByDiscount(String jsonStr)
			throws JSONException, ServerExeption {
		List<Store> stores = null;
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		// Returns null for an empty data array. Each item needs short_name, store_id, longitude,
		// latitude and address.
		JSONArray data = jsonObj.getJSONArray("data");
		if (data != null && data.length() > 0) {
			stores = new ArrayList<Store>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = (JSONObject) data.get(i);
				Store store = new Store();
				store.setName(item.getString("short_name"));
				store.setId(item.getString("store_id"));
				Double lo = item.getDouble("longitude");
				Double la = item.getDouble("latitude");
				String name = item.getString("address");
				store.setLocation(new Location(lo, la, name));
				stores.add(store);
			}
		}
		return stores;
	}

	/**
	 * 获取城市列表.
	 * @param jsonStr
	 *            服务器返回的json串
	 * @param context
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static ExpandableObject<City> getCities(String jsonStr,
			final Context context) throws JSONException, ServerExeption {
		// Builds a two-group city list: group 0 is the hot cities and group 1 the other cities,
		// with names from string resources.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = jsonObj.getJSONObject("data");

		List<String> groupData = new ArrayList<String>(2);
		List<List<City>> childData = new ArrayList<List<City>>(2);
		List<City> cityList = new ArrayList<City>();
		Hashtable<String, City> hashtable = new Hashtable<String, City>();

		List<City> hotChildren = new ArrayList<City>();
		List<City> otherChildren = new ArrayList<City>();

		groupData.add(context.getString(R.string.hot_city));
		groupData.add(context.getString(R.string.other_city));

		JSONArray otherArray = data.getJSONArray("other");
		int length = otherArray.length();
		for (int i = 0; i < length; i++) {
			String cityName = otherArray.getString(i);
			// Other cities get sort index 1000 minus their position, so the first gets 1000, the
			// second 999, and so on.
			City city = new City(cityName, "other", 1000l - i);
			hashtable.put(cityName, city);
			otherChildren.add(city);
		}

		JSONArray hotArray = data.getJSONArray("hot");
		length = hotArray.length();
		for (int i = 0; i < length; i++) {
			String cityName = hotArray.getString(i);
			// A hot city takes the sort index of the same-named entry in "other", so every hot
			// city must also appear in "other"; otherwise the lookup returns null and
			// NullPointerException is thrown.
			City city = new City(cityName, "hot", hashtable.get(cityName)
					.getSortIndex());
			// Putting the hot entry replaces the "other" one, so the flat list holds each name
			// once, with its hot form when it is in both.
			hashtable.put(cityName, city);
			hotChildren.add(city);
		}

		childData.add(hotChildren);
		childData.add(otherChildren);

		// Hashtable enumeration order is unspecified, so cityList follows no particular order;
		// callers that need order must sort it, for example by sort index.
		Enumeration<City> e = hashtable.elements();
		while (e.hasMoreElements())
			cityList.add(e.nextElement());

		return new ExpandableObject<City>(groupData, childData, cityList);
	}

	/**
	 * 获取商户会员列表.
	 * @param jsonStr
	 * @param myApp
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static synchronized TmpMerchantQueryResult getMerchantMembers(
			String jsonStr, MyApplication myApp) throws JSONException,
			ServerExeption {
		// Returns an empty result, with no current list and hasNext unset, when the reply has no
		// "current" array.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);

		JSONObject data = jsonObj.getJSONObject("data");

		TmpMerchantQueryResult result = new TmpMerchantQueryResult();
		List<TmpMerchant> current = new ArrayList<TmpMerchant>();

		if (hasLabel(data, "current")) {
			JSONArray currentArray = data.getJSONArray("current");
			// getTmpMerchants returns null for an empty array, so an empty "current" sets the
			// current list to null, not to an empty list.
			current = getTmpMerchants(currentArray, myApp);
			result.setCurrent(current);
			if (hasLabel(data, "next")) {
				JSONArray nextArray = data.getJSONArray("next");
				// hasNext is true when the "next" array is non-empty; it is only checked when
				// "current" was present.
				result.setHasNext(nextArray.length() > 0);
			}
		}
		return result;
	}

	/**
	 * 获取商户详情.
	 * @param jsonStr
	 * @param merchant
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static void getMerchantById(final String jsonStr,
			final TmpMerchant merchant) throws JSONException,
			ServerExeption {
		// Fills the given merchant in place. Fields missing from the reply keep their previous
		// values, and the stores are replaced only when "stores" is present.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject dataObject = jsonObj.getJSONObject("data");

		if (hasLabel(dataObject, "describe"))
			merchant.setTreatment(dataObject.getString("describe"));

		if (hasLabel(dataObject, "merchant_name")) {
			merchant.setName(dataObject.getString("merchant_name"));
		}

		if (hasLabel(dataObject, "bound_status")) {
			merchant.setBound(dataObject.getString("bound_status")
					.equals("yes"));
		}

		if (hasLabel(dataObject, "new_get")) {
			merchant.setNewGet(dataObject.getString("new_get"));
		}

		if (hasLabel(dataObject, "old_get")) {
			merchant.setOldGet(dataObject.getString("old_get"));
		}

		if (hasLabel(dataObject, "show_birthday")) {
			merchant.setShowBirthday(dataObject.getString("show_birthday")
					.equals("yes"));
		}
		
		if(hasLabel(dataObject, "description"))
			merchant.setDescription(dataObject.getString("description"));
		
		if(hasLabel(dataObject, "prompt"))
			merchant.setPrompt(dataObject.getString("prompt"));

		if (hasLabel(dataObject, "stores")) {
			JSONArray storesArray = dataObject.getJSONArray("stores");
			List<Store> stores = getStoresfromMerchantDetails(storesArray,
					merchant);
			merchant.setStores(stores);
		}
	}

	/**
	 * Returns null for a null or empty array; otherwise it returns one merchant per item, in array
	 * order, each parsed by getTmpMerchant.
	 */
	private static List<TmpMerchant> getTmpMerchants(final JSONArray data,final MyApplication myApp)
			throws JSONException {
		List<TmpMerchant> merchants = null;

		if (data != null && data.length() > 0) {
			merchants = new ArrayList<TmpMerchant>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				TmpMerchant merchant = getTmpMerchant(item, myApp);
				merchants.add(merchant);
			}
		}
		return merchants;
	}

	/**
	 * Builds a merchant from a flat JSON item. Every field is optional, and the only shared state
	 * it touches is the unviewed-card marker below.
	 */
	public static TmpMerchant getTmpMerchant(final JSONObject item,final MyApplication myApp)
			throws JSONException  {
		TmpMerchant merchant = new TmpMerchant();
		if(hasLabel(item, "create_time"))
			merchant.setCreateTime(item.getLong("create_time"));
		
		if(hasLabel(item, "card_type"))
			merchant.setMerchantType(item.getString("card_type"));

		if(hasLabel(item, "is_delete"))
			merchant.setDelete(item.getString("is_delete").equals("yes"));
		if(hasLabel(item, "merchant_logo"))
			merchant.setThumbnailUrl(item.getString("merchant_logo"));
		
		if(hasLabel(item, "merchant_name"))
			merchant.setName(item.getString("merchant_name"));
		if(hasLabel(item, "merchant_id"))
			merchant.setId(item.getString("merchant_id"));

		if (hasLabel(item, "describe"))
			merchant.setTreatment(item.getString("describe"));
		// When both merchant_logo and img are present, img wins, because it is applied second.
		if(hasLabel(item, "img"))
			merchant.setThumbnailUrl(item.getString("img"));

		if(hasLabel(item, "bound_status"))
			merchant.setBound(item.getString("bound_status").equals("yes"));
		if(hasLabel(item, "new_get"))
			merchant.setNewGet(item.getString("new_get"));
		if(hasLabel(item, "old_get"))
			merchant.setOldGet(item.getString("old_get"));
		if(hasLabel(item, "description"))
			merchant.setDescription(item.getString("description"));

		if(hasLabel(item, "first_describe"))
			merchant.setFirstDescribe(item.getString("first_describe"));
		if(hasLabel(item, "second_describe"))
			merchant.setSecondDescribe(item.getString("second_describe"));

		if (hasLabel(item, "sort_index"))
			merchant.setSortIndex(item.getLong("sort_index"));

		if (hasLabel(item, "show_birthday"))
			merchant.setShowBirthday(item.getString("show_birthday").equals(
					"yes"));
		
		// When the server reports a card update, a merchant created after the local update time is
		// added to the unviewed card ids. Example: local time 1000 and create_time 1500 mark the
		// merchant.
		if(UnviewedItemMarker.isCardUpdateOnServer(myApp)) {
			long localTime = UnviewedItemMarker.getCardUpdateTimeLocal();
			if(localTime < merchant.getCreateTime())
				UnviewedItemMarker.addCardIdAll(merchant.getId());
		}

		return merchant;
	}

	/**
	 * Every store shares the given merchant. Returns null for a null or empty array, so callers
	 * that store the result may store null.
	 */
	private static List<Store> getStoresfromMerchantDetails(
			final JSONArray data, final TmpMerchant merchant)
			throws JSONException  {
		if (data != null && data.length() > 0) {
			List<Store> list = new ArrayList<Store>();
			for (int i = 0; i < data.length(); i++) {
				Store store = new Store();
				store.setMerchant(merchant);
				JSONObject item = data.getJSONObject(i);
				if(hasLabel(item, "store_id"))
					store.setId(item.getString("store_id"));
				if(hasLabel(item, "short_name"))
					store.setShortName(item.getString("short_name"));
				if(hasLabel(item, "address"))
					store.setLocation(new Location(item.getString("address")));
				if(hasLabel(item, "phone"))
					store.setPhone(item.getString("phone"));
				
				list.add(store);
			}
			return list;
		}
		return null;
	}

	/**
	 * Reads a merchant type from explicit type, use_rule and merchants_label fields; nothing in
	 * this class calls it.
	 */
	private static CouponMerchantType getCouponMerchantType(
			final JSONObject item) throws JSONException {
		CouponMerchantType type = new CouponMerchantType();

		if (hasLabel(item, "type"))
			type.setId(item.getString("type"));
		if (hasLabel(item, "use_rule"))
			type.setUseRule(item.getString("use_rule"));
		if(hasLabel(item, "merchants_label"))
			type.setMerchantsLabel(item.getString("merchants_label"));
		return type;
	}

	/**
	 * 解析优惠券商户.
	 * @param merchantItem
	 * @return
	 * @throws JSONException
	 */
	public static CouponMerchant getCouponMerchant(JSONObject merchantItem) throws JSONException{
		// Parses one coupon merchant. The id key here is camel-case "merchantId", unlike the
		// snake-case keys used elsewhere.
		CouponMerchant couponMerchant = new CouponMerchant();
		
		if(hasLabel(merchantItem, "is_delete"))
			couponMerchant.setDelete(merchantItem.getString("is_delete").equals("yes"));
		
		if(hasLabel(merchantItem, "merchant_name"))
			couponMerchant.setMerchantName(merchantItem.getString("merchant_name"));
		
		if (hasLabel(merchantItem, "phone_logo"))
			couponMerchant.setMerchantLogo(merchantItem.getString("phone_logo"));
		
		if(hasLabel(merchantItem, "merchantId"))
			couponMerchant.setCouponMerchantId(merchantItem.getString("merchantId"));
		
		if(hasLabel(merchantItem, "sort_index"))
			couponMerchant.setSortIndex(merchantItem.getLong("sort_index"));
		
		if(hasLabel(merchantItem, "new_time"))
			couponMerchant.setUpdateTime(merchantItem.getLong("new_time"));
		// The update time read above decides whether this merchant is added to the unviewed
		// coupon-merchant ids, so new_time must be parsed before this check.
		if(UnviewedItemMarker.isCouponMerchantUpdateOnServer(couponMerchant.getUpdateTime()))
			UnviewedItemMarker.addCouponMerchantIdAll(couponMerchant.getCouponMerchantId());
		
		// The type is worked out from show_coupon with getMerchantType, not from an explicit type
		// field.
		CouponMerchantType type = getMerchantType(merchantItem);
		couponMerchant.setMerchantDiscountType(type);
		
		return couponMerchant;
	}

	/**
	 * Works out the merchant's coupon mode from show_coupon. "yes" gives id "get", and any other
	 * value gives "show". The use rule comes from merchants_label_coupon, or otherwise from the
	 * matching resource string. The label takes the same text as the use rule. Without show_coupon
	 * the returned type is empty.
	 */
	private static CouponMerchantType getMerchantType(JSONObject merchantItem)
			throws JSONException {
		CouponMerchantType type = new CouponMerchantType();
		
		if(hasLabel(merchantItem, "show_coupon")) {
			boolean getCoupon = merchantItem.getString("show_coupon").equals("yes");
			
			String typeId = getCoupon ? "get" : "show";
			String useRule;
			
			if(hasLabel(merchantItem, "merchants_label_coupon"))
				useRule = merchantItem.getString("merchants_label_coupon");
			else 
				useRule = (getCoupon ? MyApplication.getContextString(R.string.c_merchant_get) :
					MyApplication.getContextString(R.string.c_merchant_show));
			
			if(hasLabel(merchantItem, "merchants_label"))
				merchantItem.getString("merchants_label");
			else if (getCoupon)
				MyApplication.getContextString(R.string.c_merchant_get);
			else
				MyApplication.getContextString(R.string.c_merchant_show);
			// 商户标签与使用规则取相同的值
			String merchantsLabel = useRule;
			
			type.setId(typeId);
			type.setUseRule(useRule);
			type.setMerchantsLabel(merchantsLabel);
		} 
		
		return type;
	}

	/**
	 * 根据mercahntId获取优惠券列表.
	 * @param jsonStr
	 * @param merchant
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static List<Discount> getDiscountsByMerchant(String jsonStr,
			CouponMerchant merchant,MyApplication myApp)
			throws JSONException, ServerExeption {
		// Both the merchant type and the nested "data" array come from the reply's data object.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject dataObject = jsonObj.getJSONObject("data");
		CouponMerchantType type = getMerchantType(dataObject);
		
		// A new CouponMerchant combines the caller's name and id with the type from this reply.
		// Setting it on each discount replaces the merchant that getDiscount parsed from the item.
		CouponMerchant merchantNew = new CouponMerchant();
		merchantNew.setMerchantDiscountType(type);
		merchantNew.setMerchantName(merchant.getMerchantName());
		merchantNew.setCouponMerchantId(merchant.getCouponMerchantId());
		merchantNew.setMerchantDiscountType(type);
		JSONArray itemArray = dataObject.getJSONArray("data");
		List<Discount> discounts = null;
		// Returns null, not an empty list, when the nested array is empty.
		if (itemArray != null && itemArray.length() > 0) {
			discounts = new ArrayList<Discount>();
			for (int i = 0; i < itemArray.length(); i++) {
				JSONObject item = itemArray.getJSONObject(i);
				Discount discount = getDiscount(item, myApp);
				discount.setMerchant(merchantNew);
				discounts.add(discount);
			}
		}
		return discounts;
	}

	/**
	 * 成为临时会员，返回卡号.
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static String toBeTmpMember(String jsonStr) throws JSONException,
			ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject dataObject = jsonObj.getJSONObject("data");
		// Returns the new card id, or null when the reply has none.
		return hasLabel(dataObject, "card_id") ? dataObject
				.getString("card_id") : null;
	}

	/**
	 * 判断是否是会员.
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static boolean toBeMember(String jsonStr) throws JSONException,
			ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		// After validate, this returns true on success. It returns false only when response is
		// some other value and "info" is missing, since validate then does not throw. A missing
		// "response" throws JSONException here.
		String returnStatus = jsonObj.getString("response");
		return "success".equals(returnStatus);
	}

	/**
	 * 判断是否是会员.
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static boolean checkToBeMember(String jsonStr)
			throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		String returnStatus = jsonObj.getString("response");
		if ("success".equals(returnStatus)) {
			JSONObject dataObject = jsonObj.getJSONObject("data");
			// card_id is required on success; a non-empty value means the user is a member.
			String cardId = dataObject.getString("card_id");
			if (!"".equals(cardId))
				return true;
		}
		return false;

	}

	/**
	 * 获取账号信息.
	 * @param myApp
	 * @param jsonStr
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static void getAccountInfo(final MyApplication myApp,
			final String jsonStr) throws JSONException,
			ServerExeption {
		// Replaces the global user's card list with the bound cards from the reply. myApp is not
		// used, and MyApplication.user must be set. A missing bound_card gives an empty list
		// rather than an error.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject jsons = getData(jsonStr);
		List<Card> cards = new ArrayList<Card>();
		if (hasLabel(jsons, "bound_card")) {
			JSONArray boundCards = jsons.getJSONArray("bound_card");
			for (int i = 0; i < boundCards.length(); i++) {
				String id = boundCards.get(i).toString();
				Card card = new Card();
				// As in login, every card gets the same top-level card_random cipher.
				if(hasLabel(jsons, "card_random"))
					card.setCipher(jsons.getString("card_random"));
				card.setCardId(id);
				cards.add(card);
			}
		}
		MyApplication.user.setCards(cards);
	}

	/**
	 * 获取首页广告.
	 * @param jsonStr
	 * @param myApp
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static List<Advertisment> getHomeImages(final String jsonStr,final MyApplication myApp)
			throws JSONException, ServerExeption {
		// Parses home-page banners. Each item needs url, description, sort_index, title, _id, type
		// and label, and the type then decides what the typeResult holds.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);

		JSONArray array = jsonObj.getJSONArray("data");

		List<Advertisment> advertisments = new ArrayList<Advertisment>();

		if (array != null && array.length() > 0) {
			JSONObject jsonObject = new JSONObject();
			for (int i = 0; i < array.length(); i++) {
				Advertisment advertisment = new Advertisment();
				JSONObject item = array.getJSONObject(i);
				
				advertisment.setUrl(item.getString("url"));
				advertisment.setDescription(item.getString("description"));
				advertisment.setSortIndex(item.getLong("sort_index"));
				advertisment.setTitle(item.getString("title"));
				advertisment.setId(item.getString("_id"));
				advertisment.setType(item.getString("type"));
				advertisment.setCategoryLabel(item.getString("label"));
				
				if(hasLabel(item, "merchant_id"))
					advertisment.setMerchantId(item.getString("merchant_id"));

				// "marketing" banners need marketing_id and exists_marketing; the link flag is
				// true only for "yes".
				if("marketing".equals(advertisment.getType())) {
					Marketing marketing = new Marketing();
					marketing.setId(item.getString("marketing_id"));
					advertisment.setMarketing(marketing);

					advertisment.setHasLink("yes".equals(item.getString("exists_marketing")));
					advertisment.setTypeResult(marketing);
				} else if("card_get".equals(advertisment.getType())) {
					// "card_get" and "coupon" banners parse their type_result object as a merchant
					// and use its id as the type id.
					TmpMerchant merchant = getTmpMerchant(item.getJSONObject("type_result"),myApp);
					advertisment.setTypeResult(merchant);
					advertisment.setTypeId(merchant.getId());
					jsonObject.accumulate(advertisment.getId(), item.getString("type_result"));
				} else if("coupon".equals(advertisment.getType())) {
					CouponMerchant merchant = getCouponMerchant(item.getJSONObject("type_result"));
					advertisment.setTypeResult(merchant);
					advertisment.setTypeId(merchant.getCouponMerchantId());
					jsonObject.accumulate(advertisment.getId(), item.getString("type_result"));
				}
		
				else if("autoLotto".equals(advertisment.getType()) || 
					"nonAutoLotto".equals(advertisment.getType())){
					JSONObject data = item.getJSONObject("type_result");
					
					// Both lotto types build a MarketRaffle from type_result and store the banner
					// type on it; this needs MyApplication.user to be set.
					MarketRaffle raffle = getMaretingRaffle(data);
					advertisment.setTypeResult(raffle);
					raffle.setType(advertisment.getType());
					jsonObject.accumulate(advertisment.getId(), item.getString("type_result"));
				}
				else if("show_activity".equals(advertisment.getType())) {
					// "show_activity" banners need list_description and detail_image. Other types
					// get only the common fields.
					advertisment.setListDescription(item.getString("list_description"));
					advertisment.setDetailImage(item.getString("detail_image"));
				}
				advertisments.add(advertisment);
			}
		}
		return advertisments;
	}

	public static Advertisment getShowDetail(String jsonStr)
			throws JSONException, ServerExeption {
		// Parses an activity detail; each of _id, detail_image and list_description is optional.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = jsonObj.getJSONObject("data");
		
		Advertisment advertisment = new Advertisment();

		if (hasLabel(data, "_id"))
			advertisment.setId(data.getString("_id"));

		if (hasLabel(data, "detail_image"))
			advertisment.setDetailImage(data.getString("detail_image"));
		
		if (hasLabel(data, "list_description"))
			advertisment.setListDescription(data.getString("list_description"));

		return advertisment;
	}

	/**
	 * Needs "_id" in the JSON and MyApplication.user set; the raffle is keyed by the user id and
	 * this id.
	 */
	public static MarketRaffle getMaretingRaffle(JSONObject json) throws JSONException {
		String id = json.getString("_id");
		Marketing marketing = getMarketing(json);
		
		MarketRaffle raffle = new MarketRaffle(MyApplication.user.getId(),id);
		raffle.setMarketing(marketing);

		return raffle;
	}

	/**
	 * Builds a Marketing from a flat JSON object. All fields are optional, and merchant-related
	 * fields fill a new TmpMerchant attached to it.
	 */
	public static Marketing getMarketing(JSONObject data) throws JSONException {
		Marketing marketing = new Marketing();
		if (hasLabel(data, "_id"))
			marketing.setId(data.getString("_id"));

		TmpMerchant merchant = new TmpMerchant();
		marketing.setMerchant(merchant);

		if (hasLabel(data, "can_lotto"))
			marketing.setIsJoin("no".equals(data.getString("can_lotto")));
		if (hasLabel(data, "has_bound"))
			marketing
					.setHasBound("yes".equals(data.getString("has_bound")));

		if (hasLabel(data, "detail"))
			marketing.setDetail(data.getString("detail"));
		if (hasLabel(data, "surplus"))
			marketing.setSurplus(data.getLong("surplus"));

		if (hasLabel(data, "introduce"))
			merchant.setDescription(data.getString("introduce"));
		if (hasLabel(data, "merchant_id"))
			merchant.setId(data.getString("merchant_id"));

		if (hasLabel(data, "present"))
			merchant.setTreatment(data.getString("present"));

		if (hasLabel(data, "rule"))
			marketing.setRule(data.getString("rule"));
		if (hasLabel(data, "describe_img"))
			marketing.setImg(data.getString("describe_img"));
		if (hasLabel(data, "is_merchant_member"))
			marketing.setBund("yes".equals(data
					.getString("is_merchant_member")));
		if (hasLabel(data, "award_is_display"))
			marketing.setDisplay("yes".equals(data
					.getString("award_is_display")));
		
		return marketing;
	}

	/**
	 * Serialises every declared field of the object's own class, private and static ones included,
	 * into a JSON object keyed by field name, using reflection. Inherited fields are not included.
	 * Any exception is logged, and the method then returns the empty string it started with.
	 */
	public static String buildJsonStr(Object obj) {
		// 拼接json字符串
		String result = "";
		try {
			JSONStringer stringer = new JSONStringer();

			stringer.object();
			Field[] fs = obj.getClass().getDeclaredFields();
			for (Field f : fs) {
				// setAccessible lets private fields be read by f.get below.
				if (!f.isAccessible()) {
					f.setAccessible(true);
				}
				stringer.key(f.getName());
				stringer.value(f.get(obj));
			}
			stringer.endObject();
			result = stringer.toString();
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		return result;
	}

	/**
	 * 获取要下载的图片.
	 * @param jsonStr
	 * @param city
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static List<Image> getImagesToDownload(final String jsonStr, final String city, final MyApplication myApp)
			throws JSONException, ServerExeption {
		// Parses coupon merchants with their coupons for one city and returns the images still to
		// download. It also hands the parsed merchants, types, city links and coupons to
		// SynchroniseCouponTask on a new thread, without waiting for it.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);

		JSONArray array = jsonObj.getJSONArray("data");

		IImageDao imageDao = new ImageDaoImpl();

		final List<Identifiable> merchants = new ArrayList<Identifiable>();
		final List<Identifiable> types = new ArrayList<Identifiable>();
		List<Image> imgs = new ArrayList<Image>();
		final List<CouponMerchantCity> merchantCities = new ArrayList<CouponMerchantCity>();
		// imgMap maps the MD5 of each image URL to the URL itself, so a URL used by several
		// merchants or coupons appears only once.
		Map<String, String> imgMap = new HashMap<String, String>();
		final Map<CouponMerchant, List<Identifiable>> couponsMap = new HashMap<CouponMerchant, List<Identifiable>>();

		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				CouponMerchant merchant = getCouponMerchant(item);
				// The type is also set inside getCouponMerchant; here it is computed again so the
				// same object can also go into the types list.
				CouponMerchantType type = getMerchantType(item);
				types.add(type);
				merchant.setMerchantDiscountType(type);
				merchants.add(merchant);

				CouponMerchantCity merchantCity = new CouponMerchantCity();
				merchantCity.setCity(city);
				merchantCity.setMerchantId(merchant.getCouponMerchantId());
				merchantCities.add(merchantCity);

				if (merchant.getMerchantLogo() != null) {
					imgMap.put(MD5Utils.getMD5(merchant.getMerchantLogo()),
							merchant.getMerchantLogo());
				}
				// Each merchant item must carry a "coupons" array, or JSONException aborts the
				// parse before the sync thread starts.
				JSONArray couponJson = item.getJSONArray("coupons");
				if (couponJson != null && couponJson.length() > 0) {
					List<Identifiable> ds = new ArrayList<Identifiable>();
					for (int j = 0; j < couponJson.length(); j++) {
						JSONObject couponItem = couponJson.getJSONObject(j);
						Discount d = getDiscount(couponItem,myApp);
						d.setMerchant(merchant);

						if (d.getThumbnailUrl() != null) {
							imgMap.put(MD5Utils.getMD5(d.getThumbnailUrl()), d
									.getThumbnailUrl());
						}
						if (d.getDetailUrl() != null) {
							imgMap.put(MD5Utils.getMD5(d.getDetailUrl()), d
									.getDetailUrl());

						}

						ds.add(d);
						// The same list object is put again on each pass, so after the loop the
						// merchant maps to all of its coupons.
						couponsMap.put(merchant, ds);
					}
				}
			}
		}

		List<Image> localImgs = imageDao.getImages();
		LogUtils.v(TAG, "local: " + localImgs.size());
		LogUtils.v(TAG, "server: " + imgMap.size());
		// Each locally stored image's getUrl() value is removed from imgMap's keys; every entry
		// left becomes an Image to download.
		for (Image image : localImgs) {
			imgMap.remove(image.getUrl());
		}
		for (Map.Entry<String, String> entry : imgMap.entrySet()) {
			imgs.add(new Image(entry.getValue()));
		}
		
		// The collections given to the task are not changed by this method after the thread
		// starts.
		new Thread() {
			@Override
			public void run() {
				SynchroniseCouponTask.newInstance(city, myApp,
						merchants,merchantCities,couponsMap, types).run();
			}
		}.start();

		LogUtils.v(TAG, "to download: " + imgMap.size());

		return imgs;
	}
	
	/**
	 * Builds one coupon from its JSON item. The item is also parsed as a CouponMerchant, which can
	 * mark that merchant as unviewed. When the server reports a coupon update, a coupon created
	 * after the local update time is added to the unviewed coupon ids.
	 */
	private static Discount getDiscount(final JSONObject couponItem,final MyApplication myApp)
			throws JSONException {
		Discount d = new Discount();
		CouponMerchant  merchant = getCouponMerchant(couponItem);
		if(merchant != null)
			d.setMerchant(merchant);

		if (hasLabel(couponItem, "coupon_name"))
			d.setName(couponItem.getString("coupon_name"));

		if (hasLabel(couponItem, "description"))
			d.setDescription(couponItem.getString("description"));

		if (hasLabel(couponItem, "big_img"))
			d.setDetailUrl(couponItem.getString("big_img"));

		if (hasLabel(couponItem, "small_img"))
			d.setThumbnailUrl(couponItem.getString("small_img"));

		if (hasLabel(couponItem, "product_id"))
			d.setId(couponItem.getString("product_id"));

		if (hasLabel(couponItem, "other"))
			d.setOther(couponItem.getString("other"));

		if (hasLabel(couponItem, "price"))
			d.setPrimePrice(couponItem.getString("price"));

		if (hasLabel(couponItem, "sort_index"))
			d.setSortIndex(couponItem.getLong("sort_index"));

		if (hasLabel(couponItem, "perioddate"))
			d.setValidity(couponItem.getString("perioddate"));

		if (hasLabel(couponItem, "is_delete"))
			d.setDelete(couponItem.getString("is_delete").equals("yes"));

		if (hasLabel(couponItem, "is_all_store"))
			d.setAllStore(couponItem.getString("is_all_store").equals("yes"));
		
		if(hasLabel(couponItem, "create_time"))
			d.setCreateTime(couponItem.getLong("create_time"));
		
		if(UnviewedItemMarker.isCouponUpdateOnServer(myApp)) {
			long localTime = UnviewedItemMarker.getCouponUpdateTimeLocal();
			if(localTime < d.getCreateTime()) {
				UnviewedItemMarker.addCouponIdAll(d.getId());
			}

		}

		return d;
	}
	
	public static void checkNewCardAndCoupon(final MyApplication myApp,
			final String jsonStr) throws JSONException, ServerExeption {
		// Reads top-level card_merchant and coupon_merchant timestamps into UnviewedItemMarker as
		// server update times. There is no envelope check here, and myApp is not used.
		JSONObject jsonObj = new JSONObject(jsonStr);

		if (hasLabel(jsonObj, "card_merchant")) {
			UnviewedItemMarker.setCardUpdateTimeServer(jsonObj
					.getLong("card_merchant"));
		}
		if (hasLabel(jsonObj, "coupon_merchant")) {
			UnviewedItemMarker.setCouponUpdateTimeServer(jsonObj
					.getLong("coupon_merchant"));
		}
	}

	public static User loadUserFromServer(final MyApplication myApp,
			final String jsonStr) throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		// Only the envelope check can throw; any error after it is logged and swallowed.
		validate(jsonObj);

		JSONObject jsons = null;
		User user = null;
		try {
			// If getData throws, user is never created and the method returns null. A later
			// failure returns the user filled so far.
			jsons = getData(jsonStr);
			user = new User();
			List<Card> cards = new ArrayList<Card>();
			if (hasLabel(jsons, "bound_card")) {
				JSONArray boundCards = jsons.getJSONArray("bound_card");
				for (int i = 0; i < boundCards.length(); i++) {
					String id = boundCards.get(i).toString();
					Card card = new Card();
					if(hasLabel(jsons, "card_random"))
						card.setCipher(jsons.getString("card_random"));
					card.setCardId(id);
					cards.add(card);
				}
			}
			user.setCards(cards);
			if (hasLabel(jsons, "password"))
				user.setPsw(jsons.getString("password"));
			if (hasLabel(jsons, "mobile"))
				user.setTel(jsons.getString("mobile"));
			if (hasLabel(jsons, "account_id"))
				user.setId(jsons.getString("account_id"));
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		LogUtils.v(TAG, user != null? user.toString() : "user is null");
		return user;
	}
	
	public static Map<String,String> getSharedContent(final String jsonStr)
			throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);

		JSONObject jsons = getData(jsonStr);
		// Returns the share texts read from the data object itself; the map may be empty.
		return getShares(jsons);
	}

	/**
	 * 获取我的卡列表.
	 * @param jsonStr
	 * @param myApp
	 * @return
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public static List<Card> getMyCards(String jsonStr, final MyApplication myApp)
			throws ServerExeption, JSONException {
		// Parses the user's card list and also updates the global user cipher and auto-bind flag
		// from top-level fields, so MyApplication.user must be set when check_code is present.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONArray array = jsonObj.getJSONArray("data");

		List<Card> cards = new ArrayList<Card>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				Card c = new Card();
				// Cards without merchant_id keep this empty merchant, so getMerchant never returns
				// null for them.
				TmpMerchant merchant = new TmpMerchant();
				JSONObject jsonItem = array.getJSONObject(i);
				
				if (hasLabel(jsonItem, "card_id"))
					c.setCardId(jsonItem.getString("card_id"));

				if (hasLabel(jsonItem, "sort_index"))
					c.setSortIndex(jsonItem.getInt("sort_index"));
				
				if(hasLabel(jsonItem, "card_random")) 
					c.setCipher(jsonItem.getString("card_random"));

				if (hasLabel(jsonItem, "merchant_id")) {
				
					merchant = getTmpMerchant(jsonItem,myApp);
					if (hasLabel(jsonItem, "stores")) {
						JSONArray storeArray = jsonItem.getJSONArray("stores");
						merchant.setStores(getStoresfromMerchantDetails(
								storeArray, merchant));
					}
				}

				if (hasLabel(jsonItem, "status"))
					c.setActivate(!"nonActivate".equals(jsonItem
							.getString("status")));
				c.setMerchant(merchant);
				// The card thumbnail comes from the merchant's thumbnail URL, which stays unset
				// for an empty merchant.
				c.setThumbnail(merchant.getThumbnailUrl());

				cards.add(c);
			}
		}
		if(hasLabel(jsonObj, "check_code"))
			MyApplication.user.setCipher(jsonObj.getString("check_code"));
		
		if(hasLabel(jsonObj, "is_auto_bound")) {
			// The flag is changed only when is_auto_bound is present; "yes" sets it and any other
			// value clears it.
			if("yes".equals(jsonObj.getString("is_auto_bound")))
				MyApplication.isAutoBound = true;
			else
				MyApplication.isAutoBound = false;
		}
			

		return cards;
	}

	/**
	 * 获取优惠券商户列表.
	 * @param jsonStr
	 * @return
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public static List<CouponMerchant> getCouponMerchants(String jsonStr)
			throws JSONException, ServerExeption {
		List<CouponMerchant> couponMerchants = null;
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONArray data = jsonObj.getJSONArray("data");
		if (data != null && data.length() != 0) {
			// Only the first element of the data array is read, and its nested "data" array holds
			// the merchants. The result is null when either array is empty.
			JSONObject dataObject = data.getJSONObject(0);
			JSONArray array = dataObject.getJSONArray("data");
			couponMerchants = getCouponMerchants(array);
		}
		return couponMerchants;
	}

	/**
	 * Returns null for a null or empty array; otherwise one parsed Discount per item, each with
	 * the merchant parsed from that item.
	 */
	private static List<Discount> getDiscounts(JSONArray array,
			final MyApplication myApp) throws JSONException {
		List<Discount> discounts = null;

		if (array != null && array.length() > 0) {
			discounts = new ArrayList<Discount>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Discount discount = getDiscount(item, myApp);
				discounts.add(discount);
			}
		}

		return discounts;
	}

	private static List<CouponMerchant>  getCouponMerchants(JSONArray array)
			throws JSONException {
		List<CouponMerchant> merchants = null;
		if (array != null && array.length() > 0) {
			merchants = new ArrayList<CouponMerchant>();
			for (int i = 0; i < array.length(); i++) {
				CouponMerchant couponMerchant = new CouponMerchant();
				JSONObject jsonItem = array.getJSONObject(i);
				couponMerchant = getCouponMerchant(jsonItem);
				
				merchants.add(couponMerchant);
			}
			return merchants;
		}
		return merchants;
	}
	
	/**
	 * Converts a millisecond timestamp under label into an UpdateRecord for the named table, or
	 * returns null when the label is absent.
	 */
	private static UpdateRecord getUpdateRecord(JSONObject data,
			String label, String table)
			throws JSONException {
		UpdateRecord record = null;
		if (hasLabel(data, label)) {
			LogUtils.d(TAG, "update the update_record table...");
			Timestamp lastUpdate = new Timestamp(data.getLong(label));
			record = new UpdateRecord(table, lastUpdate);
		}
		return record;
	}

	/**
	 * 获取优惠券码.
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static CouponCode getCouponCode(String jsonStr)throws JSONException, ServerExeption {
		// Copies the optional coupon_id, expire, create_time and coupon_code fields into a new
		// CouponCode.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		
		JSONObject data = getData(jsonStr);
		
		CouponCode couponCode = new CouponCode();
		if(hasLabel(data, "coupon_id"))
			couponCode.setCouponId(data.getString("coupon_id"));
		if(hasLabel(data, "expire"))
			couponCode.setValidDate(data.getString("expire"));
		if(hasLabel(data, "create_time"))
			couponCode.setCreateTime(data.getString("create_time"));
		if(hasLabel(data, "coupon_code"))
			couponCode.setId(data.getString("coupon_code"));
		return couponCode;
	}

	public static boolean isCouponCodeValid(String jsonStr)
			throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		
		JSONObject data = getData(jsonStr);
		
		String createTimeString = "";
		String nowTimeString= "";
		// create_time is an object whose "sec" field holds the creation time, while now_time is a
		// plain string. Both are passed to DateUtils.isValidDate, which makes the decision.
		if(hasLabel(data, "create_time")) {
			JSONObject createTimeObject = data.getJSONObject("create_time");
			if(hasLabel(createTimeObject, "sec"))
				createTimeString = createTimeObject.getString("sec");
		}
		
		if(hasLabel(data, "now_time")) {
			nowTimeString = data.getString("now_time");
		}
		
		return DateUtils.isValidDate(createTimeString, nowTimeString);
	}

	/**
	 * 获取营销活动详情.
	 * @param jsonStr
	 * @param marketingId
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static Marketing getMarketing(final String jsonStr,
			final String marketingId) throws JSONException, ServerExeption {
		// marketingId comes from the caller; the nested "marketing" object adds the detail and
		// merchant fields when present.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = getData(jsonStr);
		Marketing marketing = new Marketing();
		marketing.setMarketing(marketingId);
		if (hasLabel(data, "is_bound"))
			marketing.setBund(data.getString("is_bound").equals("yes"));
		if (hasLabel(data, "is_upgrade"))
			marketing.setUpdate(data.getString("is_upgrade").equals("yes"));
		if (hasLabel(data, "is_join"))
			marketing.setJoin(data.getString("is_join").equals("yes"));
		if (hasLabel(data, "message"))
			marketing.setMessage(data.getString("message"));
		if (hasLabel(data, "marketing")) {
			JSONObject marketJson = data.getJSONObject("marketing");

			if (hasLabel(marketJson, "marketing_id"))
				marketing.setId(marketJson.getString("marketing_id"));

			TmpMerchant merchant = new TmpMerchant();
			if (hasLabel(marketJson, "merchant_name"))
				merchant.setName(marketJson.getString("merchant_name"));
			if (hasLabel(marketJson, "merchant_id"))
				merchant.setId(marketJson.getString("merchant_id"));

			if (hasLabel(marketJson, "surplus"))
				marketing.setSurplus(marketJson.getLong("surplus"));
			if (hasLabel(marketJson, "rule"))
				marketing.setRule(marketJson.getString("rule"));
			if (hasLabel(marketJson, "present"))
				merchant.setTreatment(marketJson.getString("present"));
			if (hasLabel(marketJson, "introduce"))
				merchant.setDescription(marketJson.getString("introduce"));
			if (hasLabel(marketJson, "describe_img"))
				marketing.setImg(marketJson.getString("describe_img"));
			if (hasLabel(marketJson, "detail"))
				marketing.setDetail(marketJson.getString("detail"));
			marketing.setMerchant(merchant);
		}
		return marketing;
	}
	
	public static boolean joinMarketing(String jsonStr) throws JSONException,
			ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		// True only when response is present and equals "success". A failure with "info" throws in
		// validate before this line.
		return hasLabel(jsonObj, "response") && "success".equals(jsonObj.getString("response")) ? true : false;
	}

	public static boolean submitInviteCode(String jsonStr) throws JSONException,
			ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		// Same check as joinMarketing: true for an explicit "success" response, false when
		// response is missing.
		return hasLabel(jsonObj, "response") && "success".equals(jsonObj.getString("response")) ? true : false;
	}
	
	/**
	 * 获取消息列表.
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static MsgQueryResult getMsgs(String jsonStr)
			throws JSONException, ServerExeption {
		// Every item needs content, create_time and merchant_name, and the data object needs
		// total_row, total_page and result; any missing key throws JSONException.
		MsgQueryResult result = new MsgQueryResult();
		List<Message> msgs = new ArrayList<Message>();
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		result.setMsgList(msgs);
		JSONObject data = jsonObj.getJSONObject("data");
		result.setTotalRow(data.getInt("total_row"));
		result.setTotalPage(data.getInt("total_page"));
		JSONArray resJson = data.getJSONArray("result");
		for (int i = 0; i < resJson.length(); i++) {
			JSONObject item = (JSONObject) resJson.get(i);
			Message msg = new Message();
			msg.setContent(item.getString("content"));
			msgs.add(msg);
			msg.setTime(DateUtils.toDate(item.getLong("create_time")));
			TmpMerchant m = new TmpMerchant();
			m.setName(item.getString("merchant_name"));
			msg.setMerchant(m);
		}
		result.setMsgList(msgs);
		return result;
	}

	/**
	 * 获取当前城市.
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 */
	public static String getCity(final String jsonStr) throws JSONException {
		// Parses a location reply of the form content.point.x/y plus content.addr.city, without
		// the envelope check. It stores longitude, latitude and city in the global
		// MyApplication.location. A null string returns null and leaves the location unchanged.
		String city = null;
		if (jsonStr != null) {
			LogUtils.v(TAG, jsonStr);
			JSONObject content = new JSONObject(jsonStr)
					.getJSONObject("content");
			JSONObject pointJson = content.getJSONObject("point");
			city = content.getJSONObject("addr").getString("city");
			double longitude = pointJson.getDouble("x");
			double latitude = pointJson.getDouble("y");
			MyApplication.location = new Location(longitude, latitude, city);
		}
		return city;
	}
	
	public static String getCardVerifyCode(String jsonStr) throws JSONException,
			ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		// Returns the "data" string on an explicit success. If response is missing, it returns the
		// fixed fallback "00".
		return hasLabel(jsonObj, "response")
				&& "success".equals(jsonObj.getString("response")) ? jsonObj
				.getString("data") : "00";
	}

	/**
	 * 根据merchantId获取详情.
	 * @param jsonStr
	 * @param myApp
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static TmpMerchant getMerchantDetailByMerchantId(String jsonStr,
			MyApplication myApp) throws JSONException,
			ServerExeption {
		// Parses the data object as a merchant, with the same unviewed-card marking as
		// getTmpMerchant.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = jsonObj.getJSONObject("data");
		TmpMerchant merchant = getTmpMerchant(data,myApp);

		return merchant;
	}

	/**
	 * 获取订单参数.
	 * 
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static String getOrderInfo(String jsonStr) throws JSONException,
			ServerExeption {

		// Returns the order_params string from data; a missing value throws JSONException.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);

		JSONObject info = jsonObj.getJSONObject("data");
		return info.getString("order_params");
	}
	
	public static String getUid(String jsonStr) throws JSONException,
			ServerExeption {
		// uid is read from the top level of the reply, not from "data"; it is null when absent.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		return hasLabel(jsonObj, "uid") ? jsonObj.getString("uid") : null;
	}
	
	/**
	 * Fills the caller's user from a third-party login reply and returns whether a raffle is
	 * offered. The card list is replaced only when bound_card is present. Unlike login, nickname
	 * is not read and myApp is not used.
	 */
	public static boolean thirdpartyLogin(String jsonStr, final User user,
			final MyApplication myApp) throws JSONException, ServerExeption {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);

		JSONObject jsons = getData(jsonStr);

		if (hasLabel(jsons, "check_code"))
			user.setCipher(jsons.getString("check_code"));
		if (hasLabel(jsons, "_id"))
			user.setId(jsons.getString("_id"));

		boolean canRaffle = false;
		if (hasLabel(jsons, "to_prize"))
			canRaffle = "yes".equals(jsons.getString("to_prize"));

		if (hasLabel(jsons, "bound_card")) {
			JSONArray boundCards = jsons.getJSONArray("bound_card");
			List<Card> cards = new ArrayList<Card>();
			for (int i = 0; i < boundCards.length(); i++) {
				String id = boundCards.get(i).toString();
				Card card = new Card();
				if (hasLabel(jsons, "card_random"))
					card.setCipher(jsons.getString("card_random"));
				card.setCardId(id);
				cards.add(card);
			}
			user.setCards(cards);
		}

		return canRaffle;
	}
	
	/**
	 * 获取营销抽奖信息.
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static MarketRaffle getMarketRaffle(final String jsonStr)
			throws JSONException, ServerExeption {
		// Needs _id and type in data and MyApplication.user set; the marketing details come from
		// the same data object.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = getData(jsonStr);
		String id = data.getString("_id");
		Marketing marketing = JsonUtils.getMarketing(data);

		MarketRaffle raffle = new MarketRaffle(MyApplication.user.getId(), id);
		raffle.setType(data.getString("type"));
		raffle.setMarketing(marketing);

		return raffle;
	}

	/**
	 * 获取营销奖品名称.
	 * @param jsonStr
	 * 
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public static String getMarketAward(String jsonStr) throws ServerExeption,
			JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = getData(jsonStr);
		return TextUtils.isEmpty(data.getString("level")) ? data
				.getString("name") : data.getString("name");
	}
	
	/**
	 * 绑卡，返回卡是否已激活.
	 * @param jsonStr
	 * @return
	 * @throws ServerExeption
	 * @throws JSONException
	 */
	public static boolean bindCard(String jsonStr) throws ServerExeption,
			JSONException {
		// True only when data.status is exactly "activate"; a missing status throws JSONException.
		JSONObject jsonObj = new JSONObject(jsonStr);
		validate(jsonObj);
		JSONObject data = getData(jsonStr);
		return "activate".equals(data.getString("status"));
	}
}
