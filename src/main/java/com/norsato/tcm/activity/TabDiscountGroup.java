/*
 * Hosts the discount tab, whose root screen is ThirdpartMechantcAtivity. On creation it registers
 * in the shared groups array and pushes that screen with fade animations. On an
 * "action_norsato_city_switch" broadcast it clears the tab's stack and shows a new copy of the
 * screen. The receiver is registered in onCreate and unregistered in onDestroy.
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

public class TabDiscountGroup extends BaseGroup {
	
	private BroadcastReceiver citySwitchReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			backDiscountActivity();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		index=NorsaToConstant.TabIds.TAB_ID_DISCOUNT;
		groups[index]=this;
		setContentView(R.layout.tab_content);
		fillViews();
		toDiscountActivity();
		// Registered only after the first screen is pushed, so a city switch during creation is
		// not seen.
		registerReceiver(citySwitchReceiver, new IntentFilter("action_norsato_city_switch"));
	}

	private void fillViews() {
		containerFlipper=(MyViewFillper)this.findViewById(R.tab.content);
	}

	private void toDiscountActivity() {
		Intent account=new Intent(this,ThirdpartMechantcAtivity.class);
		switchActivity("discount_third_part_merchant", account,
				R.anim.push_in_alpha, R.anim.push_out_alpha, false,this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(citySwitchReceiver);
	}

	/**
	 * Unlike toDiscountActivity, this clears the activities already stacked in the tab first, so
	 * after a city switch the user is back on a fresh root screen.
	 */
	protected void backDiscountActivity() {
		Intent account=new Intent(this,ThirdpartMechantcAtivity.class);
		toActivityAfterClearAllActivities("discount_third_part_merchant",account,R.anim.push_in_alpha,R.anim.push_out_alpha);
	}

	
}
