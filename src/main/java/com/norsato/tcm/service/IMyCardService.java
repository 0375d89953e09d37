package com.norsato.tcm.service;

import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Store;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Card and store lookups. getStoresByMerchantId takes an includeInvalidType flag, so its result is
 * not limited to valid stores when the flag is set. All methods can throw ServerExeption, which is
 * a Throwable and not an Exception.
 */
public interface IMyCardService {

	/**
	 * 根据卡ID来获取卡。
	 * 
	 * @param id
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract Card getCardInfo(String id)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * 获取所有卡。
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract List<Card> getMyCards() throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * 根据卡的类型来获取卡。
	 * 
	 * @param search
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract List<Card> getMyCards(String search)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * 通过商家ID和城市ID获取的有效的门店。
	 * 
	 * @param id
	 *            商家ID
	 * @param cityId
	 *            城市ID
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws InterruptedIOException
	 * @throws ClientProtocolException
	 * @throws ServerExeption
	 */
	public abstract ExpandableObject<Store> getStoresByMerchantId(String id,
			String cityId, boolean includeInvalidType)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * Coupon-based counterpart of getStoresByMerchantId, but without the includeInvalidType flag.
	 */
	public abstract ExpandableObject<Store> getStoresByCouponId(String id,
			String cityId) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

}
