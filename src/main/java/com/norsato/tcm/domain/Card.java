/*
 * Serializable member-card model holding level, points, balance, coupons, password and code
 * fields, merchant, store and several preformatted display strings. Coupon totals and coupon text
 * come from its CouponItem list, and point text depends on pointsIsForever compared with
 * IS_FOREVER_YES. Cards sort newest-bound first through bindTime, while equals and hashCode look
 * only at cardId, cipher, sortIndex and thumbnail, and getIdentifier hands cardId to
 * ToSynchronise.
 */
package com.norsato.tcm.domain;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.util.NumConvertUtils;

import java.io.Serializable;
import java.util.List;

public class Card implements Serializable, Comparable<Card>, ToSynchronise{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Non-null defaults, so a card built by either constructor can show its level, points and
	 * balance before any setter runs.
	 */
	private String level = "";//等级
	private Float points = 0f;//积分
	private Float balance = 0f;//余额
	private String cardId;
	private Customer customer;
	private List<CouponItem> coupons;
	private String initPwd;
	private String validCode;
	public String response;//交易响应码
	private String psw;//会员密码
	private TmpMerchant merchant;
	private Store store;
	private boolean activate = true;//账号是否激活（默认激活）
	/**
	 * Starts as the creation time in milliseconds; compareTo orders cards by it, so a card never
	 * given setBindTime sorts by when the object was built.
	 */
	private Long bindTime = System.currentTimeMillis();
	
	private String cipher;
	private boolean isCash;
	
	private String thumbnail;
	private String pointsIsForever;
	private String lastYearPoints;
	private String thisYearPoints;
	private String totalPointStr;
	private String prepayDate;
	
	private int sortIndex;
	public Card() {
	}

	public Card(String cardId) {
		super();
		this.cardId = cardId;
	}
	public boolean isActivate() {
		return activate;
	}
	public void setActivate(boolean activate) {
		this.activate = activate;
	}
	public boolean isCash() {
		return isCash;
	}
	public void setCash(boolean isCash) {
		this.isCash = isCash;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public String getPointStr() {
		// pointsIsForever must be set first, since equals is called on it; "yes" gives
		// totalPointStr, and anything else gives last year's and this year's points on two lines.
		return pointsIsForever.equals(IS_FOREVER_YES) ? totalPointStr : lastYearPoints+"\n"+thisYearPoints;
	}
	public String getTotalPointStr() {
		return totalPointStr;
	}

	public void setTotalPointStr(String totalPointStr) {
		this.totalPointStr = totalPointStr;
	}

	public String getPrepayDate() {
		// The all-zero date is swapped for the localized forever text; any other value, including
		// null, is returned as stored.
		return "0000-00-00".equals(prepayDate) ? MyApplication.getContextString(R.string.validity_forever): prepayDate;
	}

	public void setPrepayDate(String prepayDate) {
		this.prepayDate = prepayDate;
	}

	public String getPointsIsForever() {
		return pointsIsForever;
	}

	public void setPointsIsForever(String pointsIsForever) {
		this.pointsIsForever = pointsIsForever;
	}

	public String getLastYearPoints() {
		return lastYearPoints;
	}

	public void setLastYearPoints(String lastYearPoints) {
		this.lastYearPoints = lastYearPoints;
	}

	public String getThisYearPoints() {
		return thisYearPoints;
	}

	public void setThisYearPoints(String thisYearPoints) {
		this.thisYearPoints = thisYearPoints;
	}

	public String getInitPwd() {
		return initPwd;
	}
	public void setInitPwd(String initPwd) {
		this.initPwd = initPwd;
	}
	public String getValidCode() {
		return validCode;
	}
	public void setValidCode(String validCode) {
		this.validCode = validCode;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public List<CouponItem> getCoupons() {
		return coupons;
	}
	
	public void setCoupons(List<CouponItem> coupons) {
		this.coupons = coupons;
	}
	public Float getPoints() {
		return points;
	}
	public void setPoints(Float points) {
		this.points = points;
	}
	public Float getBalance() {
		return balance;
	}
	public void setBalance(Float balance) {
		this.balance = balance;
	}
	public String getCardId() {
		return cardId;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public Customer getCustomer() {
		return customer;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public Float getCouponsCost() {
		// Adds each item's sum times unit cost, e.g. items 2×5 and 1×3 give 13; coupons must not
		// be null, and an empty list gives 0.
		Float cost = 0f;
		for (CouponItem couponItem : coupons) {
			cost += couponItem.getCost();
		}
		return cost;
	}
	public String getPsw() {
		return psw;
	}
	public void setPsw(String psw) {
		this.psw = psw;
	}

	@Override
	public int compareTo(Card another) {
		// A card with no id sorts first, even against another card with no id; otherwise a larger
		// bindTime sorts earlier because the comparison is negated, e.g. bindTime 200 before 100,
		// and equal times fall back to descending cardId.
		if(cardId == null) {
			return -1;
		}
		if(another.cardId == null) {
			return 1;
		}
		if(bindTime.compareTo(another.bindTime)!=0) {
			return -bindTime.compareTo(another.bindTime);
		}else {
			return -cardId.compareTo(another.cardId);
		}
	}

	public TmpMerchant getMerchant() {
		return merchant;
	}

	public void setMerchant(TmpMerchant merchant) {
		this.merchant = merchant;
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}
	public boolean hasCoupon() {
		// True only for a non-null, non-empty coupon list.
		return coupons==null?false:(coupons.size()==0?false:true);
	}

	public long getBindTime() {
		return bindTime;
	}

	public void setBindTime(long bindTime) {
		this.bindTime = bindTime;
	}

	public String getCipher() {
		return cipher;
	}

	public void setCipher(String cipher) {
		this.cipher = cipher;
	}
	/**
	 * Each CouponItem.toString already ends in a newline, so items stack one per line; a null or
	 * empty list returns null rather than an empty string.
	 */
	public String buildCoupons() {
		if (coupons == null || coupons.size() == 0) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (CouponItem coupon : coupons) {
			builder.append(coupon.toString());
		}
		return builder.toString();
	}
	public String getPointsSimple() {
		// Cash cards show points as a formatted amount plus the currency unit; others drop the
		// fraction, e.g. 12.7 becomes 12 plus the points unit.
		return isCash ? (NumConvertUtils.convertFloat2String(points)+MyApplication.getContextString(R.string.rmb)) : (points.intValue() + MyApplication.getContextString(R.string.fen));
	}
	
	private static final String IS_FOREVER_YES = "yes";
	@Override
	public String getIdentifier() {
		return cardId;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + ((cardId == null) ? 0 : cardId.hashCode());
		result = prime * result + ((cipher == null) ? 0 : cipher.hashCode());
		result = prime * result + sortIndex;
		result = prime * result + ((thumbnail == null) ? 0 : thumbnail.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the exact same class, then compares cardId, cipher, sortIndex and thumbnail,
		// where a null field matches only null; level, points, balance and bindTime play no part.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Card other = (Card) obj;
		if (cardId == null) {
			if (other.cardId != null)
				return false;
		} else if (!cardId.equals(other.cardId))
			return false;
		if (cipher == null) {
			if (other.cipher != null)
				return false;
		} else if (!cipher.equals(other.cipher))
			return false;
		if (sortIndex != other.sortIndex)
			return false;
		if (thumbnail == null) {
			if (other.thumbnail != null)
				return false;
		} else if (!thumbnail.equals(other.thumbnail))
			return false;
		return true;
	}
}
