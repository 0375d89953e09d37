/*
 * Sends marketing-campaign requests to the remote API as blocking GET calls: campaign details,
 * joining or raffle entry, invite codes and raffle details. JSON replies are turned into domain
 * objects or success flags. Each method builds a parameter map in which mod and ac select the
 * action, and adds account_id only for a logged-in user. One shared HttpUtils is reused, and its
 * timeout and retry settings are changed in place, so a setting made by one method carries over to
 * later calls. joinMarketing uses a fresh instance of its own instead.
 */
package com.norsato.tcm.service.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.MarketRaffle;
import com.norsato.tcm.domain.Marketing;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMarketingService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MarketingServiceImpl implements IMarketingService {
	private Context context;
	private HttpUtils httpUtils;
	public MarketingServiceImpl(Context context){
		this.context = context;
		httpUtils = new HttpUtils(context);
	}

	@Override
	public Marketing getMarketingDetail(String marketingId)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		Map<String,String> params = new HashMap<String,String>();
		params.put("mod", "market");
		params.put("ac", "get_marketing");
		if(MyApplication.logined()){
			params.put("account_id", MyApplication.user.getId());
		}
		params.put("marketing_id", marketingId);
		// The limit is 10 in whatever unit HttpUtils uses. Retry stays switched on in the shared
		// instance after this call.
		httpUtils.setConnectTimeLimit(10);
		httpUtils.setNeedRetry(true);
		String jsonStr = httpUtils.syncConnect("http://api.mobile.example:80/api.php", params, HttpUtils.HttpMethod.GET,true,true);
		// The marketing id is passed to the parser along with the reply.
		return JsonUtils.getMarketing(jsonStr, marketingId);
	}

	@Override
	public boolean joinMarketing(String marketingId,String merchantId, String isBound, String type)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		Map<String,String> params = new HashMap<String,String>();
		params.put("mod", "market");
		params.put("ac", "join_marketing");
		params.put("is_bound", isBound);
		// A non-empty type switches the call to raffle mode. The type is sent to the server and
		// the reply is read as an award further down.
		if(!TextUtils.isEmpty(type)){
			params.put("type", type);
		}
		if(MyApplication.logined()){
			params.put("account_id", MyApplication.user.getId());
			// Sex, name and birthday are sent only for a logged-in user whose isBound is exactly
			// "no".
			if("no".equals(isBound)){
				params.put("sex", MyApplication.user.getSex());
				params.put("true_name", MyApplication.user.getName());
				params.put("birthday", MyApplication.user.getBirthday());
				
			}
		}
		params.put("marketing_id", marketingId);
		params.put("merchant_id", merchantId);
		// Coordinates are sent only when a static location exists: longitude as lo and latitude as
		// la.
		if(MyApplication.location != null){
			params.put("lo", String.valueOf(MyApplication.location.getLongitude()));
			params.put("la", String.valueOf(MyApplication.location.getLatitude()));
		}
		// This local instance shadows the shared field, so turning retry off here does not affect
		// the other methods, and each join is tried once.
		HttpUtils httpUtils = new HttpUtils(context);
		httpUtils.setConnectTimeLimit(10);
		httpUtils.setNeedRetry(false);
		String jsonStr = httpUtils.syncConnect("http://api.mobile.example:80/api.php", params, HttpUtils.HttpMethod.GET,true,true);
		// In raffle mode the parsed award is broadcast and true is returned whatever the award is,
		// though parse exceptions still propagate. Otherwise the result comes from the join
		// parser.
		if(!TextUtils.isEmpty(type)){
			String result = JsonUtils.getMarketAward(jsonStr);
			Intent intent = new Intent("action_norsato_market_raffle");
			intent.putExtra("result", result);
			context.sendBroadcast(intent);
			return true;
		}else{
			return JsonUtils.joinMarketing(jsonStr);
		}
	}
	@Override
	public boolean joinMarketing(String marketingId, String merchantId,
			String isBound) throws ClientProtocolException,
			InterruptedIOException, IOException, JSONException, ServerExeption {
		// A null type takes the plain join path with no raffle broadcast.
		return joinMarketing(marketingId, merchantId, isBound,null);
	}

	@Override
	public boolean submitInviteCode(String marketingId, String merchantId,String inviteCode)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		Map<String,String> params = new HashMap<String,String>();
		params.put("mod", "market");
		params.put("ac", "submit_invite_code");
		if(MyApplication.logined()){
			params.put("account_id", MyApplication.user.getId());
		}
		params.put("marketing_id", marketingId);
		params.put("code", inviteCode);
		// Retry is not set here, so this call inherits the shared instance's last setting: on
		// after getMarketingDetail, otherwise the HttpUtils default.
		httpUtils.setConnectTimeLimit(10);
		String jsonStr = httpUtils.syncConnect("http://api.mobile.example:80/api.php", params, HttpUtils.HttpMethod.GET,true,true);
		return JsonUtils.submitInviteCode(jsonStr);
	}

	@Override
	public MarketRaffle getRaffleDetail(String id)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		Map<String,String> params = new HashMap<String,String>();
		params.put("mod", "image");
		params.put("ac", "detail_lotto");
		if(MyApplication.logined()){
			params.put("account_id", MyApplication.user.getId());
		}
		// The raffle id is sent as _id, and the timeout and retry state are shared just as in
		// submitInviteCode.
		params.put("_id", id);
		httpUtils.setConnectTimeLimit(10);
		String jsonStr = httpUtils.syncConnect("http://api.mobile.example:80/api.php", params, HttpUtils.HttpMethod.GET,true,true);
		return JsonUtils.getMarketRaffle(jsonStr);
	}

}
