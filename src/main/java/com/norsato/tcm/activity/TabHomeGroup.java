/*
 * Hosts the home tab, whose root screen is HomeActivity. It shows that screen after clearing the
 * tab's stack, both at creation and whenever an "action_norsato_login" broadcast reaches the
 * group's receiver. The receiver is registered with priority -100, so for ordered broadcasts it
 * runs after receivers with higher priority.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.norsato.tcm.R;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.NorsaToConstant;
import com.norsato.tcm.view.MyViewFillper;

public class TabHomeGroup extends BaseGroup {

	private static final String TAG = "TabHomeGroup";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        index=NorsaToConstant.TabIds.TAB_ID_HOME;
        groups[index]=this;
        LogUtils.v("tab", "oncreate");
		setContentView(R.layout.tab_content);
		// loginReceiver must be set before registerReceiver, which registers that field.
		loginReceiver=new LoginReceiver();
		registerReceiver();
		fillViews();
	}

	
	
	private void fillViews() {
		containerFlipper=(MyViewFillper)this.findViewById(R.tab.content);
		toHomeActivity();
	}
	
	private void toHomeActivity() {
		Intent account=new Intent(this,HomeActivity.class);
		toActivityAfterClearAllActivities("home_main",account,R.anim.push_in_alpha,R.anim.push_out_alpha);
	}
	
	private class LoginReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.v(TAG, "receivered");
			// The home screen is reloaded only when getAbortBroadcast reports false.
			if(!getAbortBroadcast()){
				toHomeActivity();
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
		LogUtils.v(TAG, "unregister receiver");
	}
	
	/**
	 * These no-argument overloads of Context's register and unregister methods let callers detach
	 * and reattach the login receiver; each acts on the loginReceiver field.
	 */
	public void unregisterReceiver() {
		unregisterReceiver(loginReceiver);
	}

	public void registerReceiver() {
		IntentFilter filter=new IntentFilter("action_norsato_login");
		filter.setPriority(-100); //设置为较低优先级的接收者
		registerReceiver(loginReceiver, filter);
		
	}
}
