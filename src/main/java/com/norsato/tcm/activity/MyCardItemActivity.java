/*
 * Shows a card's member treatment text, first taken from the intent's "treatment" extra. The text
 * is replaced whenever a refresh broadcast carries a Card whose merchant supplies new text. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.util.LogUtils;

public class MyCardItemActivity extends BaseActivity {
	private static final String TAG = "MyCardItemActivity";
	
	private String treatment;
	private TextView treatmentView; 
	
	private BroadcastReceiver refreshReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){		
				try{
					// A missing or wrongly typed card, or a card without a merchant, throws here.
					// The exception is only logged and the shown text is left as it was.
					Card c = (Card)intent.getSerializableExtra("card");
					treatment = c.getMerchant().getTreatment();
					treatmentView.setText(treatment);
				}catch(Exception e){
					LogUtils.e(TAG, e);
				}
			}
		}
	};
	@Override
	public void setParameters() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_item_detail);
		// Broadcasts to this receiver are delivered on the main thread, so it cannot run before
		// onCreate returns and fillViews has set treatmentView.
		this.registerReceiver(refreshReceiver, new IntentFilter("action_norsato_refresh_card_merchant"));
		treatment = getIntent().getStringExtra("treatment");
		fillViews();
	}

	private void fillViews() {
		initTopBar(getString(R.string.mycard_member_treatment));
		this.treatmentView = (TextView) findViewById(R.mycard.treatment);
		treatmentView.setText(treatment);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(refreshReceiver);
	}
	
}
