/*
 * Centered white-on-button "grade" action for a transaction row. A click opens GradeActivity
 * through the parent BaseGroup, passing the transaction as a serializable "trans" extra and
 * "trans_list" as its "comming" extra.
 */
package com.norsato.tcm.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.activity.GradeActivity;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.util.ContextUtils;

public class GradeText extends OperText {
	private Paint paint;
	public GradeText(Context context, BaseGroup parent,
			TransFeature trans) {
		super(context, parent, trans);
		setText(ContextUtils.getString(context, R.string.trans_grade));
		setTextColor(MyApplication.getContextColor(R.color.white));
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.btn_bg02);
		paint = new Paint();
		paint.setColor(MyApplication.getContextColor(R.color.blue));
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, GradeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("trans", trans);
		intent.putExtras(bundle);
		intent.putExtra("comming", "trans_list");
		// context is cast to Activity here, so this view must be created with an Activity context
		// or the click throws ClassCastException.
		parent.switchActivity("trans_grade", intent, (Activity) context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
