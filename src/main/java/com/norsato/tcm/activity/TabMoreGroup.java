/*
 * Hosts the "more" tab. onCreate records itself in groups at the more tab index, binds the flipper
 * and shows MoreActivity under key "tab_more" through switchActivity. It then listens for the
 * login broadcast, and both login and logout rebuild the tab with a fresh MoreActivity.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.tcm.R;
import com.norsato.tcm.util.NorsaToConstant;
import com.norsato.tcm.view.MyViewFillper;

public class TabMoreGroup extends BaseGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		index = NorsaToConstant.TabIds.TAB_ID_MORE;
		groups[index] = this;

		setContentView(R.layout.tab_content);

		fillViews();

		toMoreActivity();

		// loginReceiver is kept in a field so that onDestroy can unregister the same instance.
		loginReceiver = new LoginReceiver();
		registReceiver(loginReceiver, "action_norsato_login");
	}

	private void fillViews() {
		containerFlipper = (MyViewFillper) findViewById(R.tab.content);
	}

	private void toMoreActivity() {
		Intent account = new Intent(this, MoreActivity.class);
		switchActivity("tab_more", account, R.anim.push_in_alpha, R.anim.push_out_alpha, false, this);
	}

	private void backMoreActivity() {
		Intent intent = new Intent(this, MoreActivity.class);
		// Zero animation ids are passed here, unlike the alpha animations used when the tab is
		// first shown.
		toActivityAfterClearAllActivities("tab_more", intent, 0, 0);
	}

	/**
	 * Login and logout are handled the same way.
	 */
	private class LoginReceiver extends LoginReceiverBase {

		@Override
		protected void onLogin() {
			backMoreActivity();
		}

		@Override
		protected void onLoginout() {
			backMoreActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}
}
