/*
 * Declares server operations on transactions and raffles. Each may fail with network, JSON or
 * server errors, which callers must catch.
 */
package com.norsato.tcm.service;

import com.norsato.tcm.domain.RaffleBean;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.exception.ServerExeption;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public interface ITransactionService {

	public abstract void dontRaffle(Transaction t)
			throws ClientProtocolException, IOException, JSONException,
			ServerExeption;

	public abstract void getPrize(RaffleBean r)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	/**
	 * Takes and returns a TransFeature, so the result need not be a Transaction. OperTextFactory
	 * returns null for a non-Transaction that is not backed out.
	 */
	public abstract TransFeature getTransById(TransFeature trans)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	public abstract TransFeature getTransByMobile(String accountId, String rtrans)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

	public abstract Map<String, String> comment(Transaction t)
			throws ClientProtocolException, IOException,
			JSONException, ServerExeption;

	/**
	 * Returns a list of TransFeature for a card id, and each item can be passed to
	 * OperTextFactory.getOperText.
	 */
	public abstract List<TransFeature> getAllTransByCardId(String id)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption;

}
