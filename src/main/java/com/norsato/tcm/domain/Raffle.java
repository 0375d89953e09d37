/*
 * Pairs an award with an owned text and composes the text shown for a grade raffle.
 */
package com.norsato.tcm.domain;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;

public class Raffle {

	private Award award;
	private int bg;
	private String owned;

	public int getBg() {
		return bg;
	}

	public void setBg(int bg) {
		this.bg = bg;
	}

	public String getOwned() {
		return owned;
	}

	public void setOwned(String owned) {
		this.owned = owned;
	}

	public Raffle(Award award, boolean canRaffle, String owned) {
		this.award = award;
		this.owned = owned;
	}

	public Raffle() {

	}

	public Raffle(Award award, boolean canRaffle) {
		this.award = award;
	}

	public Award getAward() {
		return award;
	}

	public void setAward(Award award) {
		this.award = award;
	}

	@Override
	public String toString() {
		StringBuilder couponsBuilder = new StringBuilder();
		// Appends each coupon's toString with no separator, so an award with no coupons gives an
		// empty string.
		for (CouponItem coupon : award.getCoupons()) {
			couponsBuilder.append(coupon.toString());
		}
		return couponsBuilder.toString();
	}

	public String buildExpression() {
		StringBuilder expression = new StringBuilder();
		// The result is the award's coupon text, a newline, then owned followed by a localized
		// string resource. A null owned appends the text "null".
		expression.append(award.buildCoupons()).append("\n").append(owned)
				.append(MyApplication.getContextString(R.string.trans_grade_raffle));
		return expression.toString();
	}

}
