/*
 * Gray, non-clickable label marking a transaction as already graded. onClick is overridden with an
 * empty body, so a click does nothing even if clickability is turned back on.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.norsato.tcm.R;
import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.util.ContextUtils;

public class AlreadyGradeText extends OperText {

	public AlreadyGradeText(Context context, BaseGroup parent,
			TransFeature trans) {
		super(context, parent, trans);
		setText(ContextUtils.getString(context, R.string.trans_already_grade));
		setClickable(false);
		setTextColor(Color.GRAY);
	}

	@Override
	public void onClick(View v) {
		
	}
}
