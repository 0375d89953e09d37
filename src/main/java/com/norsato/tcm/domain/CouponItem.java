/*
 * Pairs a Coupon with a count: getCost is count times the coupon's unit cost, compareTo orders
 * items by that total, and toString gives a "name count unit" line ending in a newline, which
 * Card.buildCoupons concatenates.
 */
package com.norsato.tcm.domain;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;

import java.io.Serializable;

public class CouponItem implements Comparable<CouponItem>,Serializable{
	private static final long serialVersionUID = 1L;
	
	private Coupon coupon;
	private Integer sum;
	public Coupon getCoupon() {
		return coupon;
	}
	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}
	public Integer getSum() {
		return sum;
	}
	public void setSum(Integer sum) {
		this.sum = sum;
	}
	public CouponItem(){}
	public CouponItem(Coupon coupon, Integer sum) {
		super();
		this.coupon = coupon;
		this.sum = sum;
	}
	public Float getCost() {
		return sum * coupon.getCost();
	}
	@Override
	public int compareTo(CouponItem another) {
		// Items with no coupon sort first; otherwise total costs are compared with Float.compare.
		if(coupon == null) {
			return -1;
		}
		if(another.getCoupon() == null) {
			return 1;
		}
		return Float.compare(getCost(), another.getCost());
	}
	
	@Override
	public String toString() {
		return getCoupon().getName()+" "+getSum()+" "+MyApplication.getContextString(R.string.zhang)+"\n";
	}
}
