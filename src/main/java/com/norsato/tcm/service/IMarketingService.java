package com.norsato.tcm.service;

import com.norsato.tcm.domain.MarketRaffle;
import com.norsato.tcm.domain.Marketing;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public interface IMarketingService {
	/**
	 * 促销参数：会员加入 : lotto
	 */
	public static final String JOIN_TYPE_LOTTO = "lotto";

	/**
	 * 
	 * @param marketingId
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract Marketing getMarketingDetail(String marketingId)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * 
	 * @param id
	 * @param merchantId
	 * @param isBound
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract boolean joinMarketing(String id, String merchantId,
			String isBound) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * 提交邀请码
	 * 
	 * @param id
	 *            优惠劵id
	 * @param invitation
	 *            邀请码
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract boolean submitInviteCode(String id, String merchantId,
			String invitation) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * 获取抽奖活动的详细信息
	 * 
	 * @param raffleId
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 */
	public abstract MarketRaffle getRaffleDetail(String raffleId)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * 
	 * @param id
	 * @param merchantId
	 * @param isBound
	 * @param type
	 *            加入类型
	 * @return
	 * @throws ClientProtocolException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws JSONException
	 * @throws ServerExeption
	 * @see #JOIN_TYPE_LOTTO
	 */
	public abstract boolean joinMarketing(String id, String merchantId,
			String isBound, String type) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption;

}
