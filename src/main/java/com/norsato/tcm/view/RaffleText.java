/*
 * A button-styled text view that opens the raffle screen for its transaction when clicked. The
 * constructor applies centred blue text on the btn_bg03 background. The click switches the parent
 * group to that screen, carrying the transaction.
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
import com.norsato.tcm.activity.RaffleActivity;
import com.norsato.tcm.domain.GradeRaffle;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.util.ContextUtils;

public class RaffleText extends OperText {
	
	private Paint paint;
	
	public RaffleText(Context context,BaseGroup parent,TransFeature trans) {
		super(context,parent,trans,R.style.MyButton);
		this.setGravity(Gravity.CENTER);
        this.setText(ContextUtils.getString(context, R.string.raffle));
		this.setTextColor(MyApplication.getContextColor(R.color.blue));
		this.setBackgroundResource(R.drawable.btn_bg03);
		paint = new Paint();
		paint.setColor(MyApplication.getContextColor(R.color.blue));
	}

	@Override
	public void onClick(View v) {
		// The transaction goes out twice: as "trans" in the bundle, and wrapped in a GradeRaffle
		// as "raffle_bean". The cast requires trans to be a Transaction, or the click throws
		// ClassCastException.
		Intent intent = new Intent(context,RaffleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("trans", trans);
		intent.putExtra("raffle_bean",new GradeRaffle((Transaction)trans,context));
		// "comming" set to "trans_list" tells the raffle screen it was opened from the transaction
		// list.
		bundle.putSerializable("comming", "trans_list");
		intent.putExtras(bundle);
		// The context must be an Activity for this cast to succeed. "trans_raffle" is the key the
		// group uses for the switched-in screen.
		parent.switchActivity("trans_raffle", intent, (Activity) context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}
	
	
}
