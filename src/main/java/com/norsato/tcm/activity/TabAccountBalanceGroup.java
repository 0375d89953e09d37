/*
 * Hosts the account-balance tab. It registers itself in the shared groups array, then shows the
 * cards screen when the user is logged in and the logged-out screen otherwise. A LoginReceiver
 * listening for "action_norsato_login" repeats that choice when login state changes.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.util.NorsaToConstant;
import com.norsato.tcm.view.MyViewFillper;

public class TabAccountBalanceGroup extends BaseGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		index=NorsaToConstant.TabIds.TAB_ID_ACCOUNT_BALANCE;
		groups[index]=this;
		setContentView(R.layout.tab_content);
		// The receiver is created and registered before checkLogin runs and is unregistered in
		// onDestroy.
		loginReceiver=new LoginReceiver();
		registReceiver(loginReceiver,"action_norsato_login");
		fillViews();
	}

	private void fillViews() {
		containerFlipper=(MyViewFillper)this.findViewById(R.tab.content);
		checkLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void toMyCardsActivity() {
		Intent account=new Intent(this,MyCardsActivity.class);
		// Clears the activities already stacked in this tab, then shows MyCardsActivity under the
		// "account_balance" id with 0 for both animations.
		toActivityAfterClearAllActivities("account_balance",account,0,0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}
	
	private class LoginReceiver extends BaseGroup.LoginReceiverBase{

		@Override
		protected void onLogin() {
			toMyCardsActivity();
		}

		@Override
		protected void onLoginout() {
			toUnloginActivity();
		}
		
	}
	
	private void checkLogin() {
		if(MyApplication.logined()){
			toMyCardsActivity();
		}else{
			toUnloginActivity();
		}
	}

}
