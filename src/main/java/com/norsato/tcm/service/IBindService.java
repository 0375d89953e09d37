package com.norsato.tcm.service;

import com.norsato.tcm.domain.Card;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Binding calls can throw ServerExeption, a Throwable outside Exception, so generic Exception
 * handlers miss it. The merId overload serves cards shared by several merchants.
 */
public interface IBindService {
	/**
	 * 绑定卡
	 * @param card
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract boolean bind(Card card) throws IOException,
			JSONException, ServerExeption;

	public abstract boolean boundGt1();

	/**
	 * Unbinding returns nothing. The declared exceptions are the only way it signals failure.
	 */
	public abstract void unbind(Card card) throws IOException, JSONException,
			ServerExeption;

	/**
	 * 绑定卡，可以区分一卡多商户。
	 * @param card
	 * @param merId 对于一卡多商户来说，它会有多个商户ID
	 * @return
	 * @throws JSONException
	 * @throws ServerExeption
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 */
	public abstract boolean bind(Card card, String merId)
			throws JSONException, ServerExeption, ClientProtocolException,
			InterruptedIOException, IOException;

	/**
	 * 是否已绑定卡：指ID、密码、商户均相同的卡
	 * @return
	 */
	public abstract boolean hasBound();

}
