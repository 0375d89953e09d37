/*
 * Answers card and store queries from local databases through MyCardDaoImpl and StoreDaoImpl, and
 * never makes a network request. Each method hands its arguments straight to one DAO call. Card
 * lists are scoped to the static MyApplication.user at the moment of the call.
 */
package com.norsato.tcm.service.impl;

import android.content.Context;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.dao.IMyCardDao;
import com.norsato.tcm.dao.IStoreDao;
import com.norsato.tcm.dao.impl.MyCardDaoImpl;
import com.norsato.tcm.dao.impl.StoreDaoImpl;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Store;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMyCardService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MyCardServiceImplOffline implements IMyCardService {
	private IMyCardDao myCardDao;
	private IStoreDao storeDao;
	public MyCardServiceImplOffline(Context context){
		myCardDao = new MyCardDaoImpl(context);
		storeDao = new StoreDaoImpl(context);
	}
	@Override
	public List<Card> getMyCards(String search){
		// The search text goes to the DAO unchanged. getMyCards() is the same call with a null
		// search.
		return myCardDao.getCardList(MyApplication.user,search); 
	}
	@Override
	public Card getCardInfo(String cardId)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		return myCardDao.getCardDetail(cardId) ; 
	}
	@Override
	public ExpandableObject<Store> getStoresByMerchantId(String merchantId, String city,boolean cache)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		// The cache flag is ignored here, and only the merchant id and city reach the DAO.
		return storeDao.getStoresByMerchantId(merchantId,city); 
	}
	@Override
	public ExpandableObject<Store> getStoresByCouponId(String couponId, String city)
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		return storeDao.getStoresByCouponId(couponId, city); 
	}
	@Override
	public List<Card> getMyCards() 
			throws ClientProtocolException, InterruptedIOException,
			IOException, JSONException, ServerExeption {
		// Equivalent to getMyCards(null).
		return myCardDao.getCardList(MyApplication.user,null); 
	}
}
