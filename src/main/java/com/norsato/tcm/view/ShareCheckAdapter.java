/*
 * Shows one checkbox per WeiboServer, using the server's own button drawable. Touching an
 * unchecked, unbound server opens the share settings screen instead of toggling. Any other touch
 * marks the server configured. Each toggle writes the checked state back into the server and
 * broadcasts "action_norsato_weibo_check". The box shows the bound state until the server is
 * configured, then the stored checked flag.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norsato.tcm.R;
import com.norsato.tcm.activity.BaseActivity;
import com.norsato.tcm.activity.ShareSettingsActivity;
import com.norsato.tcm.domain.WeiboServer;
import com.norsato.tcm.util.LogUtils;

import java.util.List;

public class ShareCheckAdapter extends BaseAdapter {

	private List<WeiboServer> servers;

	private LayoutInflater mInflater;

	private BaseActivity activity;
	
	private static final String TAG = "ShareCheckAdapter";

	/**
	 * Passed to the share settings screen as the "from" extra. It is read at touch time, so it can
	 * be set after construction.
	 */
	private String from;
	
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public ShareCheckAdapter(List<WeiboServer> servers, Context context) {
		this.servers = servers;
		mInflater = LayoutInflater.from(context);
		// The context must be a BaseActivity. It starts the settings screen through its group and
		// sends the broadcast.
		activity = (BaseActivity) context;
	}

	@Override
	public int getCount() {
		return servers != null ? servers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return servers != null ? servers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_share, null);
		}
		
		WeiboServer server = servers.get(position);
		// The root of item_share must itself be a CheckBox.
		CheckBox check = (CheckBox) convertView;
		StateListDrawable sDrawable = server.getDrawable();
		check.setButtonDrawable(sDrawable);
		// New listeners are attached on every bind. They are tied to this position's server, so a
		// recycled box never acts on the server it showed before.
		check.setOnTouchListener(new OnCheckTouchListener(servers.get(position)));
		// The change listener is attached before setChecked below. A state change there fires
		// onCheckedChanged, which writes the value into the server and broadcasts.
		check.setOnCheckedChangeListener(new OnCheckChangedListener(servers.get(position)));
		
		if (!server.isConfiged()) {
			check.setChecked(server.isBound());
		} else {
			check.setChecked(server.isChecked());
		}
		
		LogUtils.d(TAG, "getView : " + server.isChecked());
		
		return convertView;
	}

	private class OnCheckTouchListener implements View.OnTouchListener {

		private WeiboServer server;

		public OnCheckTouchListener(WeiboServer server) {
			this.server = server;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the down event, so the box does not toggle before the user
			// has bound the account.
			if (event.getAction() == MotionEvent.ACTION_DOWN	
					&& !server.isChecked() && !server.isBound()) {
				Intent intent = new Intent(activity, ShareSettingsActivity.class);
				intent.putExtra("from", from);
				activity.getGroup().switchActivity("more_share", intent, activity);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Returning false lets the checkbox handle the click and toggle normally.
				server.setConfiged(true);
			}
			return false;
		}

	}

	private class OnCheckChangedListener implements CompoundButton.OnCheckedChangeListener {

		private WeiboServer server;

		public OnCheckChangedListener(WeiboServer server) {
			this.server = server;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			server.setChecked(isChecked);
			activity.sendBroadcast(new Intent("action_norsato_weibo_check"));
		}

	}
	
	/**
	 * Returns on the first checked server; an empty list gives false.
	 */
	public boolean anyCheched() {
		for (WeiboServer server : servers) {
			if (server.isChecked()) {
				return true;
			}
		}
		return false;
	}
}
