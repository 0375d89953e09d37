/*
 * Reads card data from the remote API: a card's balance, a coupon's description and a dynamic card
 * verification code. Each method builds a mod/ac parameter map and sends it synchronously as a GET
 * through one shared HttpUtils. It then hands the JSON to a JsonUtils parser, which may throw
 * ServerExeption or JSONException.
 */
package com.norsato.tcm.service.impl;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.Coupon;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICardService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CardServiceImpl implements ICardService {
	
	private HttpUtils httpUtils;
	
	public CardServiceImpl(MyApplication myApp) {
		// Built with the two-argument HttpUtils constructor, as the city and coupon services are,
		// while the bind and coupon-code services use the one-argument form.
		this.httpUtils = new HttpUtils(myApp, true);
	}

	@Override
	public Card getCardBanlanceById(String cardId) throws ClientProtocolException, IOException, JSONException, ServerExeption {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("ac", "get_my_card_balance");
		parmas.put("mod", "account");
		parmas.put("account_id", MyApplication.user.getId());
		parmas.put("card_id", cardId);
		String json=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		Card card = JsonUtils.getCardBanlance(json, cardId);
		return card;
	}
	
	@Override
	public void getCouponInfo(Coupon coupon, String cardId) throws ClientProtocolException, IOException, JSONException, ServerExeption {
			Map<String,String> parmas=new HashMap<String, String>();
			parmas.put("ac", "coupon_describe");
			parmas.put("mod", "account");
			parmas.put("card_id", cardId);
			// No account_id is sent here, unlike the balance and verify-code requests; the coupon
			// is identified by card id and type id only.
			parmas.put("type_id", coupon.getId());
			String json = httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
			// Fills the passed coupon in place rather than returning a new one. hasDetail is set
			// only after parsing returns, so a failed call leaves the flag unchanged.
			JsonUtils.getCoupon(json, coupon);
			coupon.setHasDetail(true);
	}
	
	@Override
	public String getCardVerifyCode() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("ac", "get_card_dynamic_key");
		parmas.put("mod", "account");
		parmas.put("account_id", MyApplication.user.getId());
		// The user's cipher is sent as check_code together with the account id.
		parmas.put("check_code", MyApplication.user.getCipher());
		String json=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		String verifyCode = JsonUtils.getCardVerifyCode(json);
		return verifyCode;
	}
	
}
