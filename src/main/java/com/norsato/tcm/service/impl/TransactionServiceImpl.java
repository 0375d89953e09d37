/*
 * Handles transaction records, transaction polling, comments and prize draws against one server
 * endpoint. Each call builds a "mod"/"ac" parameter map, sends it through a single HttpUtils
 * created in the constructor and hands the JSON reply to JsonUtils. Some calls change that shared
 * instance with setConnectTimeLimit or setNeedRetry, and nothing in this class sets those values
 * back. Later calls on the same service object therefore keep the changed timeout and retry
 * setting.
 */
package com.norsato.tcm.service.impl;

import android.content.Context;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.Grade;
import com.norsato.tcm.domain.GradeRaffle;
import com.norsato.tcm.domain.MarketRaffle;
import com.norsato.tcm.domain.RaffleBean;
import com.norsato.tcm.domain.RegistRaffle;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ITransactionService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class TransactionServiceImpl implements ITransactionService {

	/**
	 * HTTP请求工具类
	 */
	private HttpUtils httpUtils;

	public TransactionServiceImpl(Context context) {
		super();
		this.httpUtils = new HttpUtils(context, true);
	}

	@Override
	public List<TransFeature> getAllTransByCardId(String cardId) throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {

		Map<String, String> params = new HashMap<String, String>();
		params.put("ac", "consume_record");
		params.put("mod", "consume");
		params.put("card_id", cardId);
		params.put("type", "all");

		String json = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET);
		List<TransFeature> transList = JsonUtils.getTrans(json);

		// A null list is returned as it is. Otherwise the list is sorted in place by
		// TransFeature's natural order.
		if (transList != null) {
			Collections.sort(transList);
		}
		
		return transList;
	}

	@Override
	public TransFeature getTransById(TransFeature trans) throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {

		// Two steps: getTransDetail fetches the raw detail JSON, then JsonUtils fills the given
		// trans from it and returns the result.
		return JsonUtils.getTransById(getTransDetail(trans), trans);
	}

	@Override
	public TransFeature getTransByMobile(String accountId, String rtrans) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ac", "trans");
		params.put("mod", "poll");
		params.put("account_id", accountId);

		// rtrans is sent only when it is neither null nor empty.
		if (rtrans != null && !"".equals(rtrans)) {
			params.put("rtrans", rtrans);
		}
		
		// The 40 limit is set on the shared instance and stays in force for every later request
		// from this service.
		this.httpUtils.setConnectTimeLimit(40);
		String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.POST);

		return JsonUtils.getTransByMobile(jsonStr);
	}

	@Override
	public Map<String, String> comment(Transaction trans) throws ClientProtocolException, IOException, JSONException,
			ServerExeption {

		Grade grade = trans.getGrade();

		Map<String, String> params = new HashMap<String, String>();
		params.put("ac", "to_comment");
		params.put("mod", "comment");
		// Reads MyApplication.user without a check, so a user must be logged in before commenting.
		params.put("account_id", MyApplication.user.getId());
		params.put("card_id", trans.getCard().getCardId());
		params.put("overall", grade.getOveral());
		params.put("taste", grade.getTaste());
		params.put("service", grade.getService());
		// The grade's surroundings score is sent under the key "environ".
		params.put("environ", grade.getSurrouding());
		params.put("content", grade.getSuggestion());
		params.put("trans_id", trans.getId());
		params.put("store_id", trans.getStore().getId());
		params.put("merchant_id", trans.getStore().getMerchant().getId());

		// Retries are turned off before the comment is sent and stay off for later calls on this
		// instance.
		this.httpUtils.setNeedRetry(false);
		String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET);
		
		return JsonUtils.comment(jsonStr, trans);
	}

	@Override
	public void getPrize(RaffleBean rBean) throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {

		// The work depends on the raffle subtype. GradeRaffle always sends its own parameters; at
		// step 1 the reply becomes rBean.grade, and at any other step JsonUtils.getRaffle fills
		// rBean. RegistRaffle sends a request only at step 2. MarketRaffle does nothing.
		if (rBean instanceof GradeRaffle) {
			Map<String, String> params = rBean.getParams();
			this.httpUtils.setNeedRetry(false);
			String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
					HttpUtils.HttpMethod.GET);
			if (rBean.step == 1) {
				rBean.grade = JsonUtils.getPrize(jsonStr);
			} else {
				JsonUtils.getRaffle(jsonStr, rBean);
			}
		} else if (rBean instanceof RegistRaffle) {
			if (rBean.step == 2) {
				String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", rBean.getParams(),
						HttpUtils.HttpMethod.GET);
				// The reply is only passed to JsonUtils.valiadate; no data is returned to the
				// caller.
				JsonUtils.valiadate(jsonStr);
			}
		} else if (rBean instanceof MarketRaffle) {

		}
	}

	@Override
	public void dontRaffle(Transaction trans) throws ClientProtocolException, IOException, JSONException, ServerExeption {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ac", "no_prize");
		params.put("trans_id", trans.getId());
		params.put("mod", "prize");
		params.put("store_id", trans.getStore().getId());
		params.put("merchant_id", trans.getStore().getMerchant().getId());

		String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET);
		// As in getPrize, the reply is passed to valiadate and nothing comes back.
		JsonUtils.valiadate(jsonStr);
	}

	/**
	 * 获取消费记录详情
	 * 
	 * @param trans
	 *            消费记录
	 * @return 消费记录详细信息
	 * @throws ServerExeption
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private String getTransDetail(TransFeature trans) throws ClientProtocolException, InterruptedIOException,
			IOException, ServerExeption {

		// Any missing card, card id, type or id throws ServerExeption before a request is made, so
		// getTransById fails the same way.
		if (trans == null || trans.getCard() == null || trans.getCard().getCardId() == null || trans.getType() == null
				|| trans.getId() == null) {
			throw new ServerExeption();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("ac", "consume_detail");
		params.put("mod", "consume");
		params.put("card_id", trans.getCard().getCardId());
		params.put("trans_id", trans.getId());
		params.put("type", trans.getType());

		String jsonStr = httpUtils.syncConnect("http://mapi.service.example:80/tcm.php", params,
				HttpUtils.HttpMethod.GET);

		// Returns the raw reply unparsed; getTransById does the parsing.
		return jsonStr;
	}
}
