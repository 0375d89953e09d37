/*
 * A collected coupon code as a plain bean, linked to its coupon by couponId. The code string is
 * also its identifier.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A code collected for a coupon; id is the code itself.
 */
public class CouponCode implements Identifiable, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String couponId;
	/**
	 * Both dates are kept as text. Nothing here parses or compares them.
	 */
	private String validDate;
	private String createTime;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCouponId() {
		return couponId;
	}
	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}
	public String getValidDate() {
		return validDate;
	}
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	@Override
	public String getIdentifier() {
		return id;
	}
}
