/*
 * Shows a confirm dialog offering to switch the app's city to the one passed in the "gps_city"
 * extra. The positive button copies the application's GPS city into its current city, and either
 * button dismisses the dialog and finishes the activity. The activity adds itself to the
 * application's activity list when the dialog is built and removes itself in onDestroy.
 */
package com.norsato.tcm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.util.ContextUtils;

public class ShowCityChangeDialogActivity extends Activity implements View.OnClickListener {

	private Dialog dialog;
	private MyApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and before the dialog is built.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		String gpsCity=getIntent().getStringExtra("gps_city");
		if(gpsCity!=null){
			myApp=(MyApplication)getApplication();
			myApp.activities.add(this);
			
			dialog=ContextUtils.buildConfirmDialog(false,this);
			
			TextView msgView=(TextView)dialog.findViewById(R.dialog.msg);
			msgView.setText(this.getString(R.string.citychange, ContextUtils.convertCity(gpsCity)));

			Button posBtn=(Button)dialog.findViewById(R.dialog.pos);
			posBtn.setText(R.string.change);
			posBtn.setOnClickListener(this);

			Button navBtn=(Button)dialog.findViewById(R.dialog.nav);
			navBtn.setOnClickListener(this);

			dialog.show();
		}

	}

	public void onClick(View v) {
		if(v.getId()==R.dialog.pos){
			// The city comes from the application's current GPS city, not from the gpsCity extra
			// shown in the message.
			myApp.setCity(myApp.getGpsCity());
		}
		dialog.dismiss();
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((MyApplication) getApplication()).activities.remove(this);
	}

}
