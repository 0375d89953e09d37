// Stand-in for the payment SDK sample's MobileSecurePayer (Alipay mobile secure pay), a billing
// stand-in: no money moves. Every payment comes back unpaid (status 6001) unless a test has called
// setPaidSign, which makes the next answers paid (status 9000): the order without its own sign,
// success="true", and that sign.
package com.norsato.tcm.thirdpart.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	private static String paidSign;

	/** For tests only: a sign makes payments answer paid, null makes them answer unpaid again. */
	public static void setPaidSign(String sign) {
		paidSign = sign;
	}

	/** Starts the payment; the result text comes back to callback as a message what. */
	public boolean pay(String orderInfo, Handler callback, int what, Activity context) {
		String sign = paidSign;
		String result = sign == null ? "resultStatus={6001};memo={支付未完成};result={}"
				: "resultStatus={9000};memo={};result={" + orderInfo.replaceAll("&sign(_type)?=\"[^\"]*\"", "")
						+ "&success=\"true\"&sign_type=\"RSA\"&sign=\"" + sign + "\"}";
		callback.sendMessage(callback.obtainMessage(what, result));
		return true;
	}
}
