/*
 * Hosts the member-card tab. On creation it records itself in the shared groups array at the
 * member tab index, binds containerFlipper and shows MerchantMemberListActivity under the key
 * "member_list". A city-switch broadcast makes that same call again, and onDestroy unregisters the
 * receiver.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.norsato.tcm.R;
import com.norsato.tcm.util.NorsaToConstant;
import com.norsato.tcm.view.MyViewFillper;

/**
 * 会员卡选项分页
 */
public class TabMemberGroup extends BaseGroup {
	/**
	 * Registered in onCreate and unregistered in onDestroy; every city-switch broadcast resets the
	 * tab to the member list.
	 */
	private BroadcastReceiver citySwitchReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			backMerchantMemberActivity();
		}
	};
	@Override
	public void onGroupSwitch() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		index = NorsaToConstant.TabIds.TAB_ID_MEMBER;
		// index must be assigned first, because it picks the groups slot this instance occupies.
		groups[index] = this;

		setContentView(R.layout.tab_content);

		fillViews();

		// city switch
		registerReceiver(citySwitchReceiver, new IntentFilter("action_norsato_city_switch"));
	}
	
	private void fillViews() {
		containerFlipper = (MyViewFillper) findViewById(R.tab.content);
		Intent intent = new Intent(this, MerchantMemberListActivity.class);
		toActivityAfterClearAllActivities("member_list", intent, R.anim.push_in_alpha,
				R.anim.push_out_alpha);
	}
	
	protected void backMerchantMemberActivity() {
		Intent intent = new Intent(this, MerchantMemberListActivity.class);
		toActivityAfterClearAllActivities("member_list", intent, R.anim.push_in_alpha,
				R.anim.push_out_alpha);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(citySwitchReceiver);
	}
}
