/*
 * Serializable result item grouping one CouponMerchantType with its list of CouponMerchant
 * entries; it holds no logic.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;
import java.util.List;

public class DiscountMerchantQueryItem implements Serializable{
	private static final long serialVersionUID = 1l;
	private CouponMerchantType type;
	private List<CouponMerchant> merchants;
	public CouponMerchantType getType() {
		return type;
	}
	public void setType(CouponMerchantType type) {
		this.type = type;
	}
	public List<CouponMerchant> getMerchants() {
		return merchants;
	}
	public void setMerchants(List<CouponMerchant> merchants) {
		this.merchants = merchants;
	}
	
}
