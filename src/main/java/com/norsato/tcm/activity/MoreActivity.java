/*
 * Shows the "more" tab menu of rows, each opening its screen inside the activity group through
 * switchActivity with a string key. The rating row is the exception and asks the system for the
 * app's market page. Login state decides which rows are hidden. A new-message dot mirrors
 * myApp.isNewMsg(). Opening messages clears that flag and broadcasts the message action, and
 * msgReceiver refreshes the dot whenever that broadcast arrives.
 */
package com.norsato.tcm.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.util.LogUtils;

public class MoreActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "MoreActivity";
	private RelativeLayout unameLayout, pswLayout, msgLayout, aboutLayout, suggestLayout, appsLayout, gradeLayout;
	private TextView loginStatuText;
	private TextView unameLine, msgLine;
	private View newView;

	/**
	 * Only msgReceiver gets a body in this declaration; receiver is declared beside it with no
	 * value.
	 */
	private BroadcastReceiver receiver, msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setNewView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		registerReceiver(receiver, new IntentFilter("action_norsato_city_switch"));
		// msgReceiver stays registered until onDestroy, which unregisters it.
		registerReceiver(msgReceiver, new IntentFilter("action_norsato_receiver_msg"));
		fillViews();
	}

	private void fillViews() {
		initTopBar(getString(R.string.app_pre, getString(R.string.tab_more)));
		this.loginStatuText = (TextView) findViewById(R.more.main_login_statu);
		this.unameLayout = (RelativeLayout) findViewById(R.more.uname);
		this.msgLayout = (RelativeLayout) findViewById(R.more.msg);
		this.aboutLayout = (RelativeLayout) findViewById(R.more.about);
		this.pswLayout = (RelativeLayout) findViewById(R.more.psw);
		this.suggestLayout = (RelativeLayout) findViewById(R.more.suggest);
		this.appsLayout = (RelativeLayout) findViewById(R.more.apps);
		this.unameLine = (TextView) findViewById(R.more.uname_line);
		this.msgLine = (TextView) findViewById(R.more.msg_line);

		this.gradeLayout = (RelativeLayout) findViewById(R.more.grade);
		
		newView = findViewById(R.more.msg_new);

		// The password row and uname divider are hidden for logged-out users and for logged-in
		// users with a uid, so they show only when logged in with a null uid.
		if (MyApplication.logined()) {
			if (MyApplication.user.getUid() != null) {
				this.pswLayout.setVisibility(View.GONE);
				this.unameLine.setVisibility(View.GONE);

			}
		} else {
			this.pswLayout.setVisibility(View.GONE);
			this.loginStatuText.setText(R.string.more_not_login);
			this.unameLine.setVisibility(View.GONE);
		}

		// newView must already be found at this point, because setNewView dereferences it.
		setNewView();
		unameLayout.setOnClickListener(this);
		msgLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		pswLayout.setOnClickListener(this);
		gradeLayout.setOnClickListener(this);
		suggestLayout.setOnClickListener(this);
		appsLayout.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.more.uname:
			// Logged-out users get UnloginActivity with btn1 set to true, under the same
			// "more_about" key the about row uses.
			if (MyApplication.logined()) {
				Intent intent = new Intent(this, UserManageActivity.class);
				getGroup().switchActivity("more_uname", intent, this);
			} else {
				Intent intent = new Intent(this,UnloginActivity.class);
				intent.putExtra("btn1", true);
				getGroup().switchActivity("more_about", intent, this);
			}

			break;
		case R.more.psw:
			Intent intent = new Intent(this, PswManageActivity.class);
			getGroup().switchActivity("more_psw", intent, this);
			break;
		case R.more.msg:
			// The flag is cleared before broadcasting, because the receiving msgReceiver rereads
			// isNewMsg to decide the dot.
			myApp.setNewMsg(false);
			sendBroadcast(new Intent("action_norsato_receiver_msg"));
			newView.setVisibility(View.GONE);
			Intent MyMsgpage = new Intent(this, MsgListActivity.class);
			getGroup().switchActivity("msg_list", MyMsgpage, this);
			break;
		case R.more.grade:
			try {
				// Opens the market: URI for this package. With no app to handle it,
				// ActivityNotFoundException leads to a toast, and any other exception is only
				// logged.
				Intent it = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName()));
				startActivityForResult(it, R.code.requestcode_goto_market);
			} catch (Exception e) {
				LogUtils.e(TAG, e);
				if (e instanceof ActivityNotFoundException) {
					Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_LONG).show();
				}

			}
			break;
		case R.more.suggest:
			Intent toSuggest = new Intent(this, SuggestActivity.class);
			// The suggestion screen is switched in under the key "more_grade".
			getGroup().switchActivity("more_grade", toSuggest, this);
			break;
		case R.more.apps:
			Intent toApps = new Intent(this, MoreAppsActivity.class);
			getGroup().switchActivity("more_apps", toApps, this);
			break;
		case R.more.about:
			// This reuses the intent variable declared in the psw case, because switch cases share
			// one scope; assigning it here makes it usable.
			intent = new Intent(this, AboutActivity.class);
			getGroup().switchActivity("more_about", intent, this);
			break;
		default:
			super.onClick(v);
		}

	}

	@Override
	public void setParameters() {
		inGroup = true;
		hasBtn1 = false;
		hasBottom = true;
	}

	private void setNewView() {
		if (myApp.isNewMsg()) {
			newView.setVisibility(View.VISIBLE);
		} else {
			newView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReceiver);
	}
}
