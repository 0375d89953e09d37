/*
 * A consumption record built on TransFeature that adds the points, the prepaid balance spent, the
 * coupons used, a grade and a review state. buildUseCoupons turns the coupon list into the text
 * shown for it.
 */
package com.norsato.tcm.domain;

import java.util.List;

/**
 * A consumption record: points, prepaid balance and coupons used, plus its grade.
 */
public class Transaction extends TransFeature {
	private static final long serialVersionUID = 1L;

	private Points points;
	/**
	 * Starts at 0 rather than null, so a record with no balance spent reads as 0 until a setter
	 * passes null.
	 */
	private Float useBalance = 0f;// 使用的预付款
	private List<CouponItem> coupons;// 使用的优惠券
	private Grade grade;
	private String state;// "0" 未评论, "2" 已评论且中奖, "3" 已评论未中奖

	/**
	 * Subclasses supply the transaction type, which goes straight to TransFeature.
	 */
	protected Transaction(String type) {
		super(type);
	}

	public Points getPoints() {
		return points;
	}
	public void setPoints(Points points) {
		this.points = points;
	}
	public Float getUseBalance() {
		return useBalance;
	}
	public void setUseBalance(Float useBalance) {
		this.useBalance = useBalance;
	}
	public List<CouponItem> getCoupons() {
		return coupons;
	}
	public void setCoupons(List<CouponItem> coupons) {
		this.coupons = coupons;
	}
	public Grade getGrade() {
		return grade;
	}
	public void setGrade(Grade grade) {
		this.grade = grade;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * One line per coupon used, as Card.buildCoupons. Returns null when there are none.
	 */
	public String buildUseCoupons() {
		// A null list and an empty list both give null, not an empty string.
		if (coupons == null || coupons.size() == 0) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (CouponItem coupon : coupons) {
			// No separator is added here, so any line breaks come from CouponItem.toString.
			builder.append(coupon.toString());
		}
		return builder.toString();
	}
}
