/*
 * Serializable holder for an award's points, prepay amount and coupons; buildCoupons turns the
 * coupon list into display text and returns null for a null or empty list.
 */
package com.norsato.tcm.domain;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;

import java.io.Serializable;
import java.util.List;

public class Award implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private Points points;
	private Float prepay;
	private List<CouponItem> coupons;
	public Points getPoints() {
		return points;
	}
	public void setPoints(Points points) {
		this.points = points;
	}
	public Float getPrepay() {
		return prepay;
	}
	public void setPrepay(Float prepay) {
		this.prepay = prepay;
	}
	public List<CouponItem> getCoupons() {
		return coupons;
	}
	public void setCoupons(List<CouponItem> coupons) {
		this.coupons = coupons;
	}
	public String buildCoupons() {
		if (coupons != null && coupons.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (CouponItem coupon : coupons) {
				// Name and count are joined with no space, e.g. "Tea" and 2 give "Tea2", then the
				// localized unit string and a newline.
				builder.append(coupon.getCoupon().getName()).append(coupon.getSum()).append(MyApplication.getContextString(R.string.zhang)).append("\n");
			}
			return builder.toString();
		}
		return null;
	}
}
