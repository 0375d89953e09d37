package com.norsato.tcm.service;

import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.TmpMerchantQueryResult;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Per the javadocs, member and merchant detail queries need a logged-in temporary account. Calling
 * them while logged out is reported as an error.
 */
public interface ITmpService {

	/**
	 * 榜定接口
	 * @param params
	 * @return
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws InterruptedIOException 
	 * @throws ClientProtocolException 
	 * @throws ServerExeption 
	 */
	public abstract int checkSign(String params) throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * Looks up by merchant id. getMerchantDetail below takes a condition object instead.
	 */
	public abstract TmpMerchant getMerchantDetailByMerchantId(String merchantId)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * 查询已登陆 的临时账户所属商家的所有会员 , 未登陆报错。
	 * @param curPage
	 * @return
	 * @throws IOException 
	 * @throws InterruptedIOException 
	 * @throws ClientProtocolException 
	 * @throws JSONException 
	 * @throws ServerExeption 
	 */
	public abstract TmpMerchantQueryResult getMerchantMembers(int curPage, 
			String type) throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption;
	
	/**
	 * Filters by type and by a search text, whereas the two-argument form takes the type
	 * alone.
	 */
	public abstract TmpMerchantQueryResult getMerchantMembers(int curPage, 
			String type, String search) throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * 得到已登陆的 临时账户的有效的(商家)信息
	 * <p/>
	 * 需登陆,请先登陆
	 * @param conditions
	 * @return
	 * @throws IOException 
	 * @throws InterruptedIOException 
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws ServerExeption 
	 */
	public abstract TmpMerchant getMerchantDetail(
			TmpMerchant conditions) throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption;

	/**
	 * 获取订单详情
	 * @param orderId
	 * @param cardId 商家会员卡id
	 * @return
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws InterruptedIOException 
	 * @throws ClientProtocolException 
	 * @throws ServerExeption 
	 */
	public abstract String getOrderInfo(String orderId, String cardId)
			throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption;

}
