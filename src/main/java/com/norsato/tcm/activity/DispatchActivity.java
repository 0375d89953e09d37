/*
 * Routes a launch: when the application already tracks open activities it goes to the tab screen,
 * otherwise to the entrance screen, then finishes so it never stays in history.
 */
package com.norsato.tcm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norsato.tcm.MyApplication;

public class DispatchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication myApp = (MyApplication)getApplication();
		Intent intent = null;
		if(myApp.activities != null && myApp.activities.size() > 0){
			intent = new Intent(this , TabActivity.class);
		}else{
			intent = new Intent(this , EntranceActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY); 
		startActivity(intent);
		finish();
	}
}
