/*
 * Shares a merchant's discount text and lets the user choose which weibo services receive it. The
 * merchant and image arrive as intent extras, and initloader fetches the supported servers through
 * qService to build the ShareAdapter list. Tapping an icon in the list either toggles a bound
 * service's checked flag or starts the bind flow for an unbound one. A bind broadcast reloads the
 * list. The share button posts the edited text to the coupon service, then shares to the chosen
 * services on a separate thread and leaves the screen.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.ImageFile;
import com.norsato.tcm.domain.WeiboServer;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICouponServiceOnline;
import com.norsato.tcm.service.IWeiboService;
import com.norsato.tcm.service.impl.CouponServiceOnline;
import com.norsato.tcm.util.LogUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ShareActivity extends AbstractShareActivity {
	
	private EditText shareContent;
	
	private ListView shareListView;
	private ShareAdapter mAdapter;
	
	private CouponMerchant merchant;
	
	private ImageFile img;
	
	/**
	 * Reruns initloader when a bind finishes, so the new bound state is shown in a freshly built
	 * list.
	 */
	private BroadcastReceiver checkStatusreceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			loadingData(initloader);
		}
	};

	@Override
	public void setParameters() {
		hasBtn1 = true;
		hasBtn2 = true;
		btn2Text = getString(R.string.share);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		registerReceiver(checkStatusreceiver, new IntentFilter("action_norsato_bind_weibo"));
		// Registers the base class's receiver for weibo check broadcasts.
		registerReceiver(receiver, new IntentFilter("action_norsato_weibo_check"));
		// Either extra may be absent; a null merchant becomes an empty name and id below.
		img = (ImageFile) getIntent().getSerializableExtra("img");
		merchant = (CouponMerchant) getIntent().getSerializableExtra("merchant");
		fillViews();
		loadingData(initloader);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(checkStatusreceiver);
	}

	private void fillViews() {
		from = getString(R.string.share);
		initCheck();
		// The base class's share checkbox is forced on and hidden, so this screen always shares to
		// the checked services.
		shareCheck.setChecked(true);
		shareCheck.setVisibility(View.GONE);
		initTopBar(R.string.share);
		shareContent = (EditText) findViewById(R.share.content);
		shareContent.setText(buildShareContent());
		shareListView = (ListView) findViewById(R.share.list);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.top.btn2) {
			// The base class reloads servers for its hidden grid on a thread of its own, which may
			// end after the list was built; check and share the services that the list shows.
			servers = mAdapter.servers;
			if (anyChecked()) {
				loadingData(loader);
			} else {
				Toast.makeText(this, R.string.need_account, Toast.LENGTH_LONG).show();
			}
		} else {
			super.onClick(v);
		}
	}
	
	private String buildShareContent() {
		StringBuilder str = new StringBuilder();
		// With no merchant the name argument is an empty string, so the template is filled with
		// nothing.
		str.append(getString(R.string.share_discount_content, 
				merchant != null ? merchant.getMerchantName() : ""));
		return str.toString();
	}

	/**
	 * Asks the service for a bind URL, then switches the group to BindWeiboActivity with the
	 * service class name and that URL. If bind returns null, fetchSuc fails and no switch happens.
	 */
	public void bind(IWeiboService service) {
		final IWeiboService s = service;
		ProgressHandler bindHandler = new ProgressHandler() {
			@Override
			public boolean fetchSuc() {
				return obj != null;
			}
			@Override
			public void afterLoading() {
				Intent intent = new Intent(ShareActivity.this,
						BindWeiboActivity.class);
				intent.putExtra("class", s.getClass().getName());
				intent.putExtra("url", (String) obj);
				intent.putExtra("login", false);
				getGroup().switchActivity("more_share_bind", intent,
						ShareActivity.this);
			}
		};
		DataLoader bindLoader = new DataLoader(bindHandler) {
			@Override
			public void load() {
				obj = s.bind();
			}
		};
		loadingData(bindLoader);
	}
	
	ProgressHandler inithandler = new ProgressHandler() {
		@Override
		public boolean fetchSuc() {
			// Success is judged by servers here, not obj, since initloader fills servers.
			return servers != null;
		}

		@Override
		public void afterLoading() {
			// A new adapter on each load means a reload after binding replaces any earlier check
			// choices.
			mAdapter = new ShareAdapter(servers, ShareActivity.this);
			shareListView.setAdapter(mAdapter);
		}
	};
	
	DataLoader initloader = new DataLoader(inithandler) {
		@Override
		public void load() {
			servers = qService.getSurpportedWeiboServer();
		}
	};
	
	ProgressHandler handler = new ProgressHandler() {
		@Override
		public boolean fetchSuc() {
			return obj != null;
		}
		
		@Override
		public void afterLoading() {
			Toast.makeText(ShareActivity.this, R.string.share_discount_suc, Toast.LENGTH_LONG).show();
			// getSharedContent's result is taken as a map of strings; it is captured here because
			// obj may change once the screen goes back.
			final Map<String, String> data = (Map<String, String>) obj;
			// Sharing runs on its own thread so back() does not wait on the network calls.
			new Thread() {
				@Override
				public void run() {
					ShareActivity.this.shareToWeiboOrNot(data, img);
				}
			}.start();
			ShareActivity.this.back();
		}
	};
	
	DataLoader loader = new DataLoader(handler) {
		@Override
		public void load() throws ClientProtocolException,
				InterruptedIOException, IOException, JSONException,
				ServerExeption {
			
			ICouponServiceOnline service = new CouponServiceOnline(myApp);
			// Sends the text as currently edited; with no merchant the id is an empty string.
			obj = service.getSharedContent(ShareActivity.this.shareContent.getText().toString(), merchant != null ? merchant.getCouponMerchantId() : "");
		}
	};
	
	/**
	 * Stops at the first checked server; an empty list gives false, which shows the need-account
	 * toast.
	 */
	@Override
	protected boolean anyChecked() {
		boolean check = false;
		for (WeiboServer server : servers) {
			if (server.isChecked()) {
				check = true;
				break;
			}
		}
		return check;
	}
	
	/**
	 * List of servers, each row a label and an icon whose image shows the checked state. Icon
	 * clicks go to onClick, which either toggles checked for a bound server or starts binding.
	 */
	class ShareAdapter extends BaseAdapter implements View.OnClickListener {

		private static final String TAG = "ShareCheckAdapter";
		
		private List<WeiboServer> servers;
		private LayoutInflater mInflater;
	    private BaseActivity activity;
		
		// 选中和未选中图片
		private int[] on = {R.drawable.icon_sina_c, R.drawable.icon_qq_c, R.drawable.icon_kaixin_c, R.drawable.icon_renren_c};
		/**
		 * Indexed by row position, so the server list must hold at most four entries in the order
		 * sina, qq, kaixin, renren to match these icons.
		 */
		private int[] off = {R.drawable.icon_sina_n, R.drawable.icon_qq_n, R.drawable.icon_kaixin_n, R.drawable.icon_renren_n};
		
		public ShareAdapter(List<WeiboServer> servers, Context context) {
	        this.servers = servers;
	        this.mInflater = LayoutInflater.from(context);
	    	activity = (BaseActivity) context;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable; all input comes through the icon's click listener.
			return false;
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_share_with_label, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.share.name);
				holder.iconview = (ImageView) convertView.findViewById(R.share.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			WeiboServer server = servers.get(position);
			holder.nameView.setText(server.getLabel());
			holder.iconview.setOnClickListener(this);
			// Stored in the holder so onClick can find the server for a recycled row.
			holder.position = position;
			// Until the user has tapped a row, checked follows bound: a bound server shows on and
			// is checked. After a tap sets configed, the user's choice is kept and an unbound
			// server always shows off.
			if (server.isConfiged()) {
				if (server.isBound()) {
					if (server.isChecked()) {
						holder.iconview.setImageResource(on[position]);
					} else {
						holder.iconview.setImageResource(off[position]);
					}
				} else {
					holder.iconview.setImageResource(off[position]);
				}
			} else {
				server.setChecked(server.isBound());
				if (server.isBound()) {
					holder.iconview.setImageResource(on[position]);
				} else {
					holder.iconview.setImageResource(off[position]);
				}
			}
			LogUtils.d(TAG, "getView : " + server.getLabel() + "  :" + server.isChecked());
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The icon's parent is the row root that carries the ViewHolder tag set in getView.
			View parent = (View) v.getParent();
			ViewHolder holder = (ViewHolder) parent.getTag();
			WeiboServer server = servers.get(holder.position);
			if (!server.isConfiged()) {
				server.setConfiged(true);
			}
			if (server.isBound()) {
				if (server.isChecked()) {
					server.setChecked(false);
					holder.iconview.setImageResource(off[holder.position]);
				} else {
					server.setChecked(true);
					holder.iconview.setImageResource(on[holder.position]);
				}
			} else {
				// An id outside these four starts no binding.
				String id = server.getId();
				if ("sina".equals(id)) {
					ShareActivity.this.bind(sinaService);
				} else if ("qq".equals(id)) {
					ShareActivity.this.bind(qService);
				} else if ("kaixin".equals(id)) {
					ShareActivity.this.bind(kaixinService);
				} else if ("renren".equals(id)) {
					ShareActivity.this.bind(renrenService);
				}
			}
			servers.set(holder.position, server);
			// Redraws through the outer mAdapter field, which this adapter is once initloader has
			// run.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
		private class ViewHolder {
			TextView nameView;
			ImageView iconview;
			int position;
		}
	}

}
