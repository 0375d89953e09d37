/*
 * Builds award_to_prize request parameters from the account id, the public award id and the
 * inherited grade, which is sent as level.
 */
package com.norsato.tcm.domain;

import java.util.HashMap;
import java.util.Map;

public class RegistRaffle extends RaffleBean{

	private static final long serialVersionUID = 1L;
	
	public String id;
	
	private String accountId;

	public RegistRaffle(String acountId) {
		this.accountId = acountId;
	}
	
	@Override
	public Map<String, String> getParams() {
		Map<String,String> paramsMap = new HashMap<String, String>();
		
		paramsMap.put("ac", "award_to_prize");
		paramsMap.put("mod", "account");
		paramsMap.put("account_id", accountId);
		paramsMap.put("award_id", id);
		// grade is an int, so 0 is sent when it was never set.
		paramsMap.put("level", String.valueOf(grade));
		
		return paramsMap;
	}
}
