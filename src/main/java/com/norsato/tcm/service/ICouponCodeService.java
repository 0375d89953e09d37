/*
 * Declares two server lookups by coupon code id: fetching the code and checking whether it is
 * valid. Both may fail with network, JSON or server errors.
 */
package com.norsato.tcm.service;

import com.norsato.tcm.domain.CouponCode;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public interface ICouponCodeService {
	public CouponCode getCouponCode(String id) throws JSONException,
			ServerExeption, ClientProtocolException, InterruptedIOException,
			IOException;

	public boolean isCouponCodeValid(String id) throws JSONException,
			ServerExeption, ClientProtocolException, InterruptedIOException,
			IOException;
}
