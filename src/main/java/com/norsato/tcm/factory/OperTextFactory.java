/*
 * Chooses the operation view shown for a transaction. A backed-out one gets a red notice;
 * otherwise the view is picked from the transaction's state string.
 */
package com.norsato.tcm.factory;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.view.AlreadyGradeText;
import com.norsato.tcm.view.GradeText;
import com.norsato.tcm.view.RaffleText;

public class OperTextFactory {

	public static TextView getOperText(Context context, BaseGroup parent,
			TransFeature trans) {
		// Stays null when the input is neither backed out nor a Transaction, so callers can
		// receive null.
		TextView operateText = null;
		if (trans.isBackout()) {
			operateText = new TextView(context);
			operateText.setTextColor(Color.RED);
			operateText.setText(MyApplication
					.getContextString(R.string.trans_already_backout));
		} else {
			if (trans instanceof Transaction) {
				Transaction t = (Transaction) trans;
				String ts = t.getState();
				// State "0" gives GradeText, "2" gives RaffleText and "3" gives AlreadyGradeText;
				// a null state matches none of them.
				if ("0".equals(ts)) {

					operateText = new GradeText(context, parent, trans);
				} else if ("2".equals(ts)) {
					operateText = new RaffleText(context, parent, trans);
				} else if ("3".equals(ts)) {
					operateText = new AlreadyGradeText(context, parent, trans);
				} else {
					// Any other state, for example "1", throws with the localized error text
					// followed by ":1".
					throw new IllegalArgumentException(
							ContextUtils.getString(context,
									R.string.exception_arg_state_error)
									+ ":" + ts);
				}
			}
		}

		return operateText;
	}
}
