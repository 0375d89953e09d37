/*
 * A city and merchant id pair with value equality, so it can serve as a set element or map key.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * Links a CouponMerchant to a city. Two links are equal when city and merchant match, which the
 * sync diff in CouponMerchantCityDaoImpl relies on.
 */
public class CouponMerchantCity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String city;
	private String merchantId;

	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getMerchantId() {
		return merchantId;
	}
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash starts at 1 and, for each field, multiplies by 31 and adds the field's hash,
		// with null counting as 0. When both fields are null: 31*1+0 = 31, then 31*31+0 = 961.
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + ((merchantId == null) ? 0 : merchantId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used rather than instanceof, so a subclass instance is never equal to a
		// plain link.
		if (getClass() != obj.getClass())
			return false;
		CouponMerchantCity other = (CouponMerchantCity) obj;
		// A null field equals only a null field.
		if (city == null) {
			if (other.city != null)
				return false;
		} else if (!city.equals(other.city))
			return false;
		if (merchantId == null) {
			if (other.merchantId != null)
				return false;
		} else if (!merchantId.equals(other.merchantId))
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "CouponMerchantCity [city=" + city + ", merchantId=" + merchantId + "]";
	}
}
