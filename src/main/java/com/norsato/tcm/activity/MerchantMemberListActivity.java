/*
 * Hosts the merchant member list as a child view inside this group, under a title bar that has a
 * sort button and a city button. The sort order, "hot" or "new", is kept in type and passed to
 * each newly built list activity through the "type" extra. load() swaps the previous list view for
 * a new one. A popup under the sort button selects the order, and a login broadcast refreshes the
 * city label and reloads.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.util.UnviewedItemMarker;

/**
 * 商户列表
 */
public class MerchantMemberListActivity extends BaseGroup implements
		View.OnClickListener {
	protected static final String TAG = "MerchantMemberListActivity";
	private LinearLayout contentView;
	private Button sortBtn;
	private Button cityBtn;
	/**
	 * Public because MerchantMemberList checks it when the back key is pressed.
	 */
	public PopupWindow popWin;
	/**
	 * Number of children the layout itself provides; any child beyond this count is the list view
	 * added by load().
	 */
	private int childContent;
	private TextView lastestText;
	private TextView hotText;
	private TextView titleText;
	/**
	 * Defaults to "hot" and becomes "new" in onCreate when UnviewedItemMarker reports an update.
	 */
	private String type = "hot";
	private MyApplication myApp;
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			cityBtn.setText(myApp.getCity());
			load();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		myApp = (MyApplication) MerchantMemberListActivity.this
				.getApplication();
		setContentView(R.layout.merchants);
		registerReceiver(refreshReceiver, new IntentFilter(
				"action_norsato_login"));

		if (UnviewedItemMarker.isCardUpdateOnServer(myApp)) {
			type = "new";
		}
		fillViews();
		myApp.getActivities().add(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		switchSort(type);
		load();
	}

	private void fillViews() {
		titleText = (TextView) findViewById(R.top.tx);
		titleText.setText(getString(R.string.app_pre,
				getString(R.string.tab_member)));
		contentView = (LinearLayout) findViewById(R.discount.merchant_member_list_content);
		cityBtn = (Button) findViewById(R.top.btn2);
		cityBtn.setVisibility(View.VISIBLE);
		sortBtn = (Button) findViewById(R.top.btn1);
		sortBtn.setText(R.string.sort_hot_btn);
		sortBtn.setVisibility(View.VISIBLE);
		sortBtn.setBackgroundResource(R.drawable.btn_sort_c);
		cityBtn.setText(myApp.getCity());

		sortBtn.setOnClickListener(this);
		cityBtn.setOnClickListener(this);

		childContent = contentView.getChildCount();

		View popContentView = LayoutInflater.from(this).inflate(
				R.layout.sort_pop, null);
		popWin = new PopupWindow(popContentView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		hotText = (TextView) popContentView.findViewById(R.discount.sort_hot);
		hotText.setOnClickListener(this);

		lastestText = (TextView) popContentView
				.findViewById(R.discount.sort_lastest);
		lastestText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The sort button toggles the popup; before showing it, the current order is highlighted
		// orange and the other is shown in black.
		if (v.getId() == R.top.btn1) {
			if (isPopOpen()) {
				popWin.dismiss();
				sortBtn.setBackgroundResource(R.drawable.btn_sort_o);
			} else {
				sortBtn.setBackgroundResource(R.drawable.btn_sort_c);
				if (type.equals("hot")) {
					hotText.setTextColor(this.getResources().getColor(
							R.color.orange));
					lastestText.setTextColor(this.getResources().getColor(
							R.color.black));
				} else if (type.equals("new")) {
					lastestText.setTextColor(this.getResources().getColor(
							R.color.orange));
					hotText.setTextColor(this.getResources().getColor(
							R.color.black));
				}
				popWin.showAsDropDown(sortBtn, 0, 0);
			}
		} else if (v.getId() == R.top.btn2) {
			// Opens city selection through the parent group rather than as a separate task.
			Intent intent = new Intent(this, CityActivity.class);
			((BaseGroup) getParent()).switchActivity("more_city", intent, this);
		} else if (v.getId() == R.discount.sort_hot) {
			switchSort("hot");
		} else if (v.getId() == R.discount.sort_lastest) {
			switchSort("new");
		}
	}

	private void switchSort(String type) {
		this.type = type;
		sortBtn.setText(getBtnLabelByType(type));
		if (popWin.isShowing()) {
			popWin.dismiss();
		}
		load();
	}

	private String getBtnLabelByType(String type) {
		// Any type other than "hot" or "new" yields a null label.
		return "hot".equals(type) ? getString(R.string.sort_hot_btn) : "new"
				.equals(type) ? getString(R.string.sort_lastest_btn) : null;
	}

	private boolean isPopOpen() {
		return popWin != null && popWin.isShowing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshReceiver);
	}

	private void load() {
		Intent intent = new Intent(this, MerchantMemberList.class);
		intent.putExtra("type", type);
		// Removes only a view added by an earlier load(), leaving the layout's own children in
		// place.
		if (contentView.getChildCount() > childContent) {
			contentView.removeViewAt(contentView.getChildCount() - 1);
		}
		View v = getView("merchant_list", intent);
		contentView.addView(v);
		contentView.bringChildToFront(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes an open sort popup first and is consumed; otherwise the group handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && popWin.isShowing()) {
			popWin.dismiss();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApp.getActivity().showBottomBar();
	}

	@Override
	public void onGroupSwitch() {
		// The popup is closed when the group switches screens and when this activity pauses, so it
		// does not stay over another screen.
		if (popWin.isShowing()) {
			popWin.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (popWin.isShowing()) {
			popWin.dismiss();
		}
	}
}
