/*
 * Declares server queries for coupon merchants filtered by city and search text, and for the
 * discounts of one merchant.
 */
package com.norsato.tcm.service;

import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public interface ICouponService {

	/**
	 * 获取所有的大类，
	 * @param city
	 * @param search
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract List<CouponMerchant> getAllThirdpartMerchantswithNoType(
			String city, String search) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * Takes the merchant object rather than an id. Like the other method, it reports network, JSON
	 * and server failures by throwing.
	 */
	public abstract List<Discount> getDiscountsByMerchant(CouponMerchant m)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption;

}
