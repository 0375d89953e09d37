/*
 * Binds and unbinds cards for the logged-in account through the remote card API, then tries to
 * refresh the account's card list. Both write paths put the action into a mod/ac parameter map.
 * Each sends it synchronously as a GET through HttpUtils, checks the JSON reply, and then calls
 * MyCardServiceImplOnline.getMyCards. If that refresh throws, the error is logged and a broadcast
 * lets screens reload on their own. The two query methods read only the static MyApplication.user
 * and make no network call.
 */
package com.norsato.tcm.service.impl;

import android.content.Intent;
import android.text.TextUtils;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IBindService;
import com.norsato.tcm.service.IMyCardService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.MD5Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class BindServiceImpl implements IBindService{
	
	private static final String TAG = "BindServiceImpl";
	
	private MyApplication myApp;
	
	private HttpUtils httpUtils;
	
	private IMyCardService myCardService;
	
	public BindServiceImpl(MyApplication myApp) {
		this.myApp = myApp;
		// This online card service re-fetches the card list after every bind and unbind.
		this.myCardService = new MyCardServiceImplOnline(myApp);
		this.httpUtils = new HttpUtils(myApp);
	}

	@Override
	public boolean boundGt1() {
		// Requires MyApplication.user to be set; a null card list or exactly one card returns
		// false.
		return MyApplication.user.getCards()!=null &&MyApplication.user.getCards().size()>1;
	}
	
	@Override
	public boolean hasBound() {
		// A null user or a null card list both count as not bound, so this can be called before
		// login.
		return MyApplication.user != null && MyApplication.user.getCards() != null && MyApplication.user.getCards().size() > 0;
	}
	
	@Override
	public boolean bind(Card card) throws JSONException, ServerExeption, ClientProtocolException, InterruptedIOException, IOException {
		// Passes a null merchant, which the two-argument form treats as empty, so merchant_id is
		// left out of the request.
		return bind(card, null);
	}
	
	@Override
	public boolean bind(Card card, String merchantId) throws JSONException, ServerExeption, ClientProtocolException, InterruptedIOException, IOException {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("account_id", MyApplication.user.getId());
		parmas.put("card_id", card.getCardId());
		// The valid code is sent as whatever MD5Utils.getMD5 returns for it, not as the user typed
		// it.
		parmas.put("validcode", MD5Utils.getMD5(card.getValidCode()));
		parmas.put("mod", "account");
		parmas.put("ac", "bound_card");
		// TextUtils.isEmpty is true for both null and an empty string, so either one omits
		// merchant_id.
		if(!TextUtils.isEmpty(merchantId)) {
			parmas.put("merchant_id", merchantId);
		}
		String json=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		// The reply is parsed before the bind time is set, so a parse or server error here stops
		// the method with no bind time and no refresh.
		boolean activate=JsonUtils.bindCard(json);
		card.setBindTime(System.currentTimeMillis());
		// A refresh failure must not undo a bind the server already accepted, so it is caught
		// rather than thrown.
		try {
			myCardService.getMyCards();
		} catch (Exception e) {
			LogUtils.e(TAG, e);
			LogUtils.v(TAG, "call getMyCards faild , send a broadcast to notify the relative acitivity to refresh data on their own");
			Intent intent = new Intent("action_norsato_receiver_bind");
			myApp.sendBroadcast(intent);
		}
		return activate;
	}
	
	@Override
	public void unbind(Card card) throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
		Map<String,String> parmas=new HashMap<String, String>();
		parmas.put("account_id", MyApplication.user.getId());
		parmas.put("card_id", card.getCardId());
		parmas.put("mod", "account");
		parmas.put("ac", "cancel_bound");
		String json=httpUtils.syncConnect("http://mapi.cardservice.example:80/tcm.php", parmas, HttpUtils.HttpMethod.GET);
		// valiadate throws on an error reply, which stops the method before the card is removed
		// locally.
		JsonUtils.valiadate(json);
		// The local card is removed only after the server confirmed the unbind, so local state
		// follows the server.
		myApp.unbind(card);
		try {
			myCardService.getMyCards();
		} catch (Exception e) {
			LogUtils.e(TAG, e);
			LogUtils.v(TAG, "call getMyCards failed , send a broadcast to notify the relative acitivity to refresh data on their own");
			Intent intent = new Intent("action_norsato_receiver_bind");
			myApp.sendBroadcast(intent);
		}
	}
	
}
