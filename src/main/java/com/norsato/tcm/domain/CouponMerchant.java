/*
 * A coupon merchant as a sync record. couponMerchantId is its identifier, and exists() becomes
 * false once the delete flag is set. These are the two methods ToSynchronise asks for. The
 * discount type is held by reference and is serialized with the merchant.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A merchant offering discounts (coupons), listed by city.
 */
public class CouponMerchant implements ToSynchronise, Serializable {
	private static final long serialVersionUID = 1L;

	private String couponMerchantId;
	private String merchantName;
	private String merchantLogo;
	private long sortIndex;
	private long updateTime;
	private CouponMerchantType merchantDiscountType;
	/**
	 * This defaults to false, so a merchant counts as existing unless setDelete(true) is called.
	 * It has no getter and is read only through exists().
	 */
	private boolean isDelete;

	public String getCouponMerchantId() {
		return couponMerchantId;
	}
	public void setCouponMerchantId(String couponMerchantId) {
		this.couponMerchantId = couponMerchantId;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public String getMerchantLogo() {
		return merchantLogo;
	}
	public void setMerchantLogo(String merchantLogo) {
		this.merchantLogo = merchantLogo;
	}
	public long getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(long sortIndex) {
		this.sortIndex = sortIndex;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	public CouponMerchantType getMerchantDiscountType() {
		return merchantDiscountType;
	}
	public void setMerchantDiscountType(CouponMerchantType merchantDiscountType) {
		this.merchantDiscountType = merchantDiscountType;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	@Override
	public String getIdentifier() {
		return couponMerchantId;
	}

	/**
	 * A merchant flagged as deleted no longer exists.
	 */
	@Override
	public boolean exists() {
		return !isDelete;
	}
}
