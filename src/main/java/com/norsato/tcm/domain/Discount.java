/*
 * A coupon as a sync record. getIdentifier gives its id, and exists() is false once the delete
 * flag is set. It may hold its CouponMerchant and a CouponCode, and both are written along with it
 * when it is serialized.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A coupon (product) offered by a CouponMerchant.
 */
public class Discount implements ToSynchronise, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String description;
	private String detailUrl;// big image
	private String thumbnailUrl;// small image
	private String other;
	/**
	 * Kept as text, so no number format or rounding is applied here.
	 */
	private String primePrice;
	private long sortIndex;
	/**
	 * Kept as text, and never parsed here.
	 */
	private String validity;
	/**
	 * This defaults to false. It is set only through setDelete and read only through exists().
	 */
	private boolean isDelete;
	private boolean allStore;
	/**
	 * A long here, while CouponCode keeps its createTime as a string.
	 */
	private long createTime;
	/**
	 * Held by reference. Serializing a Discount also writes its merchant and its code, which works
	 * because both types are Serializable.
	 */
	private CouponMerchant merchant;
	private CouponCode code;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDetailUrl() {
		return detailUrl;
	}
	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public String getOther() {
		return other;
	}
	public void setOther(String other) {
		this.other = other;
	}
	public String getPrimePrice() {
		return primePrice;
	}
	public void setPrimePrice(String primePrice) {
		this.primePrice = primePrice;
	}
	public long getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(long sortIndex) {
		this.sortIndex = sortIndex;
	}
	public String getValidity() {
		return validity;
	}
	public void setValidity(String validity) {
		this.validity = validity;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public boolean isAllStore() {
		return allStore;
	}
	public void setAllStore(boolean allStore) {
		this.allStore = allStore;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public CouponMerchant getMerchant() {
		return merchant;
	}
	public void setMerchant(CouponMerchant merchant) {
		this.merchant = merchant;
	}
	public CouponCode getCode() {
		return code;
	}
	public void setCode(CouponCode code) {
		this.code = code;
	}

	@Override
	public String getIdentifier() {
		return id;
	}

	/**
	 * A coupon flagged as deleted no longer exists.
	 */
	@Override
	public boolean exists() {
		return !isDelete;
	}
}
