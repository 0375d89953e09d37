/*
 * Asks whether to switch to the city detected by GPS, shown in a confirm dialog without a title
 * bar. The positive button opens RaffleActivity and sets the app city to the GPS city. Any click
 * dismisses the dialog and finishes the activity.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.util.ContextUtils;

public class RaffleDialogActivity extends BaseActivity implements View.OnClickListener {
	private MyApplication myApp;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		String gpsCity=getIntent().getStringExtra("gps_city");
		// myApp and the dialog are set up only when the gps_city extra is present.
		if(gpsCity!=null){
			myApp = (MyApplication) getApplication();
			myApp.activities.add(this);
			dialog=ContextUtils.buildConfirmDialog(false,this);
			TextView msgTv=(TextView) dialog.findViewById(R.dialog.msg);
			msgTv.setText(getString(R.string.citychange,ContextUtils.convertCity(gpsCity)));
			Button posBtn=(Button) dialog.findViewById(R.dialog.pos);
			posBtn.setText(R.string.change);
			posBtn.setOnClickListener(this);
			Button navBtn=(Button) dialog.findViewById(R.dialog.nav);
			navBtn.setOnClickListener(this);
			dialog.show();
			
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.dialog.pos){
			Intent intent=new Intent(this,RaffleActivity.class);
			getGroup().switchActivity("trans_raffle", intent, this);
			// The city is changed after the switch to RaffleActivity has been requested.
			myApp.setCity(myApp.getGpsCity());
		}
		dialog.dismiss();
		finish();
	}

	@Override
	public void setParameters() {
		inGroup=false;
	}

}
