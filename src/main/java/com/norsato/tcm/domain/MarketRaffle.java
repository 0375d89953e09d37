/*
 * Holds a marketing raffle's state and builds the lotto request parameters from the account id and
 * raffle id given at construction.
 */
package com.norsato.tcm.domain;

import java.util.HashMap;
import java.util.Map;

public class MarketRaffle extends RaffleBean {

	public static final String TYPE_AUTO_LOTTO = "autoLotto";
	public static final String TYPE_NON_AUTO_LOTTO ="nonAutoLotto";
	
	private static final long serialVersionUID = 1L;
	private String accountId;
	private String id;
	
	private Marketing marketing;
	private String type;
	private int totalNum;
	

	public MarketRaffle(String accountId,String id) {
		this.accountId = accountId;
		this.id = id;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Marketing getMarketing() {
		return marketing;
	}

	public void setMarketing(Marketing marketing) {
		this.marketing = marketing;
	}
	
	/**
	 * Throws instead of returning false when type was never set, so setType must run first. Any
	 * value other than autoLotto counts as not automatic.
	 */
	public boolean isAutoLotto(){
		if(type==null)
			throw new IllegalStateException("type can't be null!");
		
		return type.equals(TYPE_AUTO_LOTTO);
	}

	/**
	 * canRaffle is the public field inherited from RaffleBean.
	 */
	public boolean isCanRaffle() {
		return canRaffle;
	}

	public void setCanRaffle(boolean canRaffle) {
		this.canRaffle = canRaffle;
	}
	
	
	@Override
	public Map<String, String> getParams() throws IllegalArgumentException {
		// Only the two constructor values go into the request; marketing, type and totalNum are
		// not sent.
		Map<String,String> paramsMap = new HashMap<String, String>();
		
		paramsMap.put("ac", "lotto");
		paramsMap.put("mod", "account");
		paramsMap.put("account_id", accountId);
		paramsMap.put("_id", id);
		
		return paramsMap;
	}
	
	

}
