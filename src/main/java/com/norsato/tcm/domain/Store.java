/*
 * A store as a bean: its names, phone, Location, owning TmpMerchant, city with a sort key, an
 * optional couponId and a sort index. getIdentifier returns the id, so two stores with the same id
 * count as one wherever identifiers are compared.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A merchant's store, or a store where a coupon can be used (couponId).
 */
public class Store implements Identifiable, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String shortName;
	private String phone;
	/**
	 * A Location built from a name alone has null coordinates, so they must be checked before use.
	 */
	private Location location;
	private TmpMerchant merchant;
	private String city;
	private String citySortKey;
	private String couponId;
	/**
	 * A plain long, so it is 0 until it is set.
	 */
	private long sortIndex;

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
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public TmpMerchant getMerchant() {
		return merchant;
	}
	public void setMerchant(TmpMerchant merchant) {
		this.merchant = merchant;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCitySortKey() {
		return citySortKey;
	}
	public void setCitySortKey(String citySortKey) {
		this.citySortKey = citySortKey;
	}
	public String getCouponId() {
		return couponId;
	}
	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}
	public long getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(long sortIndex) {
		this.sortIndex = sortIndex;
	}

	@Override
	public String getIdentifier() {
		return id;
	}
}
