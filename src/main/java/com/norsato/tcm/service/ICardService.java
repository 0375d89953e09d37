package com.norsato.tcm.service;

import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.Coupon;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Every method here can throw ServerExeption, which catch (Exception) does not catch.
 * InterruptedIOException is an IOException subclass, so IOException handlers also cover timeouts.
 */
public interface ICardService {
	/**
	 * 从卡服务获取余额
	 * @param id 卡ID
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract Card getCardBanlanceById(String id)
			throws ClientProtocolException, IOException, JSONException,
			ServerExeption;

	/**
	 * 从卡服务获取优惠码
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract String getCardVerifyCode() throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * Declared void, so the caller gets no value back. Anything it fetches can only reach the
	 * caller through the coupon passed in.
	 */
	public abstract void getCouponInfo(Coupon coupon, String cardId)
			throws ClientProtocolException, IOException, JSONException,
			ServerExeption;

}
