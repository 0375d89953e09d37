/*
 * Builds the request parameters for a prize draw tied to one transaction, and fills in the
 * transaction's grade through the transaction service when the grade is missing, since the request
 * cannot be built without it.
 */
package com.norsato.tcm.domain;

import android.content.Context;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.service.ITransactionService;
import com.norsato.tcm.service.impl.TransactionServiceImpl;
import com.norsato.tcm.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class GradeRaffle extends RaffleBean{

	private static final String TAG = "GradeRaffle";

	private static final long serialVersionUID = 1L;
	private Transaction trans;
	private Context context;

	public GradeRaffle(Transaction trans,Context context) {
		this.trans = trans;
		this.context = context;
	}

	@Override
	public Map<String, String> getParams() throws IllegalArgumentException {
		Map<String, String> paramsMap = new HashMap<String, String>();

		// Each value comes from the transaction, its card, store and merchant, or from the
		// signed-in user, so any of those being null fails here with a NullPointerException before
		// the grade lookup runs.
		paramsMap.put("ac", "draw_prizes");
		paramsMap.put("trans_id", trans.getId());
		paramsMap.put("mod", "prize");
		paramsMap.put("account_id", MyApplication.user.getId());
		paramsMap.put("card_id", trans.getCard().getCardId());
		paramsMap.put("store_id", trans.getStore().getId());
		paramsMap.put("merchant_id", trans.getStore().getMerchant().getId());

		// Load the transaction details to obtain its grade if it is missing.
		if (trans.getGrade() == null) {
            // The transaction object itself is passed to getTransById, and the grade is read back
            // from that same object afterwards. Any Throwable is logged and swallowed, so the
            // check below decides the outcome.
            ITransactionService service = new TransactionServiceImpl(context);
		    try {
                service.getTransById(trans);
            } catch (Throwable e) {
                LogUtils.e(TAG, e);
            }
		}
		
		// Whether the lookup failed or found no grade, a grade that is still missing stops the
		// request with IllegalArgumentException before comment_id is read.
		if(trans.getGrade()==null)
			throw new IllegalArgumentException("grade id is null !");
		
		paramsMap.put("comment_id", trans.getGrade().getId());
		// step comes from RaffleBean and is 1 unless a caller changes it.
		paramsMap.put("step", String.valueOf(step));

		return paramsMap;
	}
}
