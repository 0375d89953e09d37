/*
 * Serializable coupon definition: id, name, unit cost, a type code, availability, descriptive
 * texts and validity data. CouponItem multiplies its cost by a count, and getValidity turns
 * validityType, validityValue and createTime into a readable date range.
 */
package com.norsato.tcm.domain;

import com.norsato.tcm.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;

public class Coupon implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String AVAILABLE_YES = "yes";
	
	/**
	 * validityType values: with absolute, validityValue holds two yyyyMMdd dates joined by ';';
	 * otherwise validityValue is an integer handed to DateUtils.after together with createTime.
	 */
	public static final String VALIDITY_TYPE_ABS = "absolute";
	public static final String VALIDITY_TYPE_REL = "relative";
	/**
	 * Codes stored in the type field.
	 */
	public static final int TYPE_COUPON = 0;//积分类型
	public static final int TYPE_GIFT = 1;//礼品类型
	public static final int TYPE_DISCOUNT = 2;//折扣类型
	
	private String name;
	private String id;
	private Float cost;
	private int type;//代金券类型，区分是积分还是礼品 。
	private boolean available;//代金券是否可用
	private String description;//对该代金券的描述。
	private String validity;
	
	private String store;
	private String restraint;
	
	private String time;//用于兑奖获取的有效期（临时使用）
	
	private String instruction;//代金券使用说明。如：在超市，保税区可用，商城不可用。
	private String validityStr;

	private Float limitedMoney;
	
	private boolean hasDetail;
	
	private String validityValue;
	private String validityType;
	private String createTime;
	private String cardId;
	private boolean canUseAtOnce;
	
	private String validTime;

	public String getValidityStr() {
		return validityStr;
	}

	public void setValidityStr(String validityStr) {
		this.validityStr = validityStr;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public void setRestraint(String restraint) {
		this.restraint = restraint;
	}

	/**
	 * getValidity builds its text from validityType, validityValue and createTime rather than
	 * reading this field.
	 */
	public void setValidity(String validity) {
		this.validity = validity;
	}

	public String getValidTime() {
		return validTime;
	}

	public void setValidTime(String validTime) {
		this.validTime = validTime;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getValidityValue() {
		return validityValue;
	}

	public void setValidityValue(String validityValue) {
		this.validityValue = validityValue;
	}

	public String getValidityType() {
		return validityType;
	}

	public void setValidityType(String validityType) {
		this.validityType = validityType;
	}

	public Float getLimitedMoney() {
		return limitedMoney;
	}

	public void setLimitedMoney(Float limitedMoney) {
		this.limitedMoney = limitedMoney;
	}

	public boolean isCanUseAtOnce() {
		return canUseAtOnce;
	}

	public void setCanUseAtOnce(boolean canUseAtOnce) {
		this.canUseAtOnce = canUseAtOnce;
	}

	public boolean isHasDetail() {
		return hasDetail;
	}

	public void setHasDetail(boolean hasDetail) {
		this.hasDetail = hasDetail;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String getRestraint() {
		return restraint;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	@Deprecated
	public String getValidity() {
		StringBuilder builder = new StringBuilder();
		// Absolute range: both parts are reformatted, so "yyyyMMdd;yyyyMMdd" becomes "yyyy-MM-dd
		// -- yyyy-MM-dd"; only ParseException is caught here, so a value with no ';' or a null
		// validityValue throws instead of returning null.
		if(VALIDITY_TYPE_ABS.equals(validityType)) {
			String[] validitys = validityValue.split(";");
			try {
				builder.append(DateUtils.format("yyyyMMdd","yyyy-MM-dd", validitys[0])).append(" -- ").append(DateUtils.format("yyyyMMdd","yyyy-MM-dd", validitys[1]));
				return builder.toString();
			} catch (ParseException e) {
				return null;
			}
		}else {
			try {
				// Any type other than absolute, including null, lands here: the start is
				// createTime cut to its date and the end is DateUtils.after(createTime,
				// validityValue as an int); every failure, such as a non-numeric value, returns
				// null.
				builder.append(DateUtils.format("yyyy-MM-dd HH:mm:ss","yyyy-MM-dd",createTime)).append(" -- ").append(DateUtils.after(createTime, Integer.parseInt(validityValue)));
				return builder.toString();
			} catch (Exception e) {
				return null;
			}
		}
	}

	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isAvailable() {
		return available;
	}
	public void setAvailable(boolean available) {
		this.available = available;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Coupon() {
		super();
	}
	public Coupon(String id, Float cost) {
		// Delegates with a null name, so getName returns null until setName is called.
		this(id,null,cost);
	}
	public Coupon(String id, String name,Float cost) {
		super();
		this.name = name;
		this.id = id;
		this.cost = cost;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Float getCost() {
		return cost;
	}
	public void setCost(Float cost) {
		this.cost = cost;
	}
}
