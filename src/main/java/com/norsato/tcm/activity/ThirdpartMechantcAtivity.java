/*
 * Shows a grid of third-party coupon merchants for the current city, with search, offline image
 * download and a way into each merchant's discount list. On creation it registers three broadcast
 * receivers, builds the views, then runs loadingData with prepare and loader. prepare hides the
 * content and shows progress. loader queries a dynamic proxy over the offline and online coupon
 * services, and handler fills the merchants list that backs the adapter. btn1 starts or cancels a
 * download through the static task, and btn2 opens city selection.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.DownloadTask;
import com.norsato.tcm.service.ICouponService;
import com.norsato.tcm.service.ICouponServiceOnline;
import com.norsato.tcm.service.impl.CouponServiceOffline;
import com.norsato.tcm.service.impl.CouponServiceOnline;
import com.norsato.tcm.service.impl.ServiceProxy;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.view.ThridpartAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 提供第三方商家信息的activity，可以以离线方式查看离线下载的信息
 * 
 */

public class ThirdpartMechantcAtivity extends BaseActivity implements OnItemClickListener {
	protected static final String TAG = "ThirdpartMechantcAtivity";
	private ThridpartAdapter mThridpartAdapter;
	/**
	 * The same list is handed to mThridpartAdapter; afterLoading adds results to it and
	 * onItemClick reads it by grid position.
	 */
	private List<CouponMerchant> merchants = new ArrayList<CouponMerchant>();
	private GridView mGridView;
	private Button searchBtn;
	private EditText searchEdit;
	private View headerView;
	private TextView emptyText;
	private View root;
	private ICouponServiceOnline service;
	/**
	 * Read in the btn1 branch of onClick only while DownloadTask.running is true.
	 */
	private static DownloadTask task;
	
	private BroadcastReceiver refreshMerchantReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent != null) {
				List<CouponMerchant> merchants = (List<CouponMerchant>) intent.getSerializableExtra("merchants");
				// A pushed result is applied only when its "city" extra matches the current city,
				// and then through the same data_finished path as a normal load.
				if (myApp.getCity().equals(intent.getStringExtra("city"))) {
					handler.setResult(merchants);
					handler.sendEmptyMessage(R.msg.data_finished);
				}
			}
		}
	};
	
	@Override
	public void setParameters() {
		hasBtn1 = true;
		hasBtn2 = true;
		hasBottom = true;
		// downloadStatusReceiver later switches btn1 between this label and the cancel label.
		btn1Text = getString(R.string.down_coupons_offline);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only the confirm dialog is customised: its message and positive button are relabelled,
		// and the button routes back to onClick, where R.dialog.pos starts the download.
		if (id == R.dialog.confirm) {
			dialog = super.onCreateDialog(id);
			TextView tv = (TextView) dialog.findViewById(R.dialog.msg);
			tv.setText(R.string.dialog_msg_down_coupon);
			Button pos = (Button) dialog.findViewById(R.dialog.pos);
			pos.setText(R.string.dialog_btn_download);
			pos.setOnClickListener(this);
		}else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.thirdpart_merchants);
		// This online service is used by the download flow in onClick; list loading builds its own
		// services inside loader.
		service = new CouponServiceOnline(myApp);

		// Each of the three receivers registered here is unregistered in onDestroy.
		registerReceiver(refreshMerchantReceiver, new IntentFilter("action_norsato_refresh_coupon_merchants"));
		// 注册downloadStatusReceiver
		registerReceiver(downloadStatusReceiver, new IntentFilter("action_norsato_download_status"));
		// 注册refreshAdapterReceiver
		registerReceiver(refreshAdapterReceiver, new IntentFilter("action_refresh_coupon_merchant_adapter"));

		
		fillViews();
		
		// fillViews must run first, because prepare and handler use root, mGridView and the
		// adapter it creates.
		loadingData(prepare, loader);
	}
	
	private PrepareToLoad prepare = new PrepareToLoad() {
		@Override
		public void prepare() {
			root.setVisibility(View.GONE);
			showProgressDialog();
		}
	};
	
	private ProgressHandler handler = new ProgressHandler() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void afterLoading() {
			dismissProgressDialog();
			mThridpartAdapter.clear();
			mGridView.setVisibility(View.VISIBLE);
			headerView.setVisibility(View.VISIBLE);
			// Both the data_finished path and the from_proxy path set the result before this runs.
			merchants.addAll((List<CouponMerchant>) this.getResult());
			mThridpartAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void noData() {
			dismissProgressDialog();
			// The empty-view text depends on whether a search term was entered.
			if (TextUtils.isEmpty(getSearchContent())) {
				emptyText.setText(R.string.prompt_no_coupon_merchant);
			} else {
				emptyText.setText(R.string.no_data_search);
			}
			mThridpartAdapter.clear();
			mThridpartAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void handleMessage(Message msg) {
			// There are three kinds of message. data_finished chooses between afterLoading and
			// noData through fetchSuc. A message whose arg1 is from_proxy carries either a list,
			// which is shown directly, or an object whose text is displayed. Anything else goes to
			// the base handler. In every case root is made visible again afterwards, undoing
			// prepare.
			if (msg.what == R.msg.data_finished) {
				if (fetchSuc()) {
					afterLoading();
				} else {
					noData();
				}
			} else if (msg.arg1 == R.msg.from_proxy) {
				if (msg.obj != null && msg.obj instanceof List) {
					setResult(msg.obj);
					afterLoading();
				} else {
					dismissProgressDialog();
					emptyText.setText(msg.obj.toString());
					mThridpartAdapter.notifyDataSetChanged();
				}
			} else {
				super.handleMessage(msg);
			}
			root.setVisibility(View.VISIBLE);
		}
		
	};
	
	DataLoader loader = new DataLoader(handler) {
		
		@SuppressWarnings("unchecked")
		@Override
		public void load() throws Throwable {
			// The proxy wraps the offline and online services and is given handler. After the
			// call, load checks proxy.getThrowable and rethrows any stored failure so DataLoader
			// sees it, even though setResult has already run.
			ServiceProxy proxy = new ServiceProxy(new CouponServiceOffline(myApp), new CouponServiceOnline(myApp), handler);
			ICouponService service = (ICouponService) Proxy.newProxyInstance(getClassLoader(), new Class[] { ICouponService.class}, proxy);
			setResult(service.getAllThirdpartMerchantswithNoType(myApp.getCity(), getSearchContent()));
			if (proxy.getThrowable() != null) {
				throw proxy.getThrowable();
			}
		}
	};

	
	private void fillViews() {
		initTopBar(getString(R.string.app_pre, getString(R.string.tab_discount)));
		forwardBtn.setText(myApp.getCity());
		
		headerView = findViewById(R.discount.header);
		mGridView = (GridView) findViewById(R.discount.gridview);
		
		// The empty view is inflated on its own, starts hidden, is added to the grid's parent and
		// is set as the grid's empty view, so it appears when the adapter has no items.
		emptyText = (TextView) LayoutInflater.from(this).inflate(R.layout.empty, null).findViewById(R.view.list_empty);
		
		mThridpartAdapter = new ThridpartAdapter(merchants, this, mGridView);
		mGridView.setAdapter(mThridpartAdapter);
		mGridView.setOnItemClickListener(this);
		root = findViewById(R.discount.third_pard_root);
		emptyText.setVisibility(View.GONE);
		((ViewGroup) mGridView.getParent()).addView(emptyText);
		mGridView.setEmptyView(emptyText);
		
		searchBtn = (Button) headerView.findViewById(R.search.btn);
		searchEdit = (EditText) headerView.findViewById(R.search.content);
		
		searchBtn.setOnClickListener(this);

		
	}
	
	private String getSearchContent() {
		return searchEdit.getText().toString();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshMerchantReceiver);
		unregisterReceiver(downloadStatusReceiver);
		unregisterReceiver(refreshAdapterReceiver);
	}
	
	private BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				boolean running = intent.getBooleanExtra("running", false);
				LogUtils.v(TAG, "receiver download status changed ! running ? " + running);
				if (running) {
					backBtn.setText(R.string.dialog_btn_cancel_download);
				} else {
					backBtn.setText(R.string.down_coupons_offline);
				}
			}
		}
	};
	
	private BroadcastReceiver refreshAdapterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mThridpartAdapter.notifyDataSetChanged();
		}
	};


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onClick(View v) {
		if (v.getId() == R.top.btn2) {
			Intent intent = new Intent(this, CityActivity.class);
			getGroup().switchActivity("more_city", intent, this);
		} else if (v.getId() == R.top.btn1) {
			// DownloadTask.running decides what btn1 does. When no download is running, the
			// confirm dialog is shown. While one is running, the static task is cancelled, and a
			// toast appears only if cancel returns true.
			if (!DownloadTask.running) {
				this.showDialog(R.dialog.confirm);
			} else {
				boolean suc = task.cancel(true);
				if (suc) {
					Toast.makeText(this, R.string.down_coupons_cancel, Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.dialog.pos) {
			
			// The download runs in two steps. load stores the city's image list in obj.
			// afterLoading runs only when fetchSuc finds that list non-null and non-empty, and it
			// passes the list and a new task to service.download. This handler is built with the
			// prompt_down_coupons_no_new message.
			ProgressHandler handler = new ProgressHandler(R.string.prompt_down_coupons_no_new) {
				@Override
				public boolean fetchSuc() {
					return ThirdpartMechantcAtivity.this.obj != null
							&& ((List<?>) ThirdpartMechantcAtivity.this.obj).size() > 0;
				}
				
				@Override
				public void afterLoading() {
					// Each download gets a new DownloadTask, kept in the static task so btn1 of any
					// instance can cancel it.
					task = new DownloadTask(ThirdpartMechantcAtivity.this);
					ThirdpartMechantcAtivity.this.service.download(((List) ThirdpartMechantcAtivity.this.obj), task);
				}
			};
			
			DataLoader loader = new DataLoader(handler) {

				public void load() throws ClientProtocolException,
						InterruptedIOException, IOException, JSONException,
						ServerExeption {
					ThirdpartMechantcAtivity.this.obj = ThirdpartMechantcAtivity.this.service.getImagesToDownload(myApp.getCity());
				}
			};
			
			loadingData(loader);
			// The confirm dialog is dismissed right after the load is started.
			dismissDialog(R.dialog.confirm);
		} else if (R.search.btn == v.getId()) {
			// Search reuses the initial loader, which reads the current search text, but without
			// prepare, so root stays visible during the search.
			loadingData(loader);
		} else {
			super.onClick(v); 
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked merchant is put into a Bundle under "merchant" and opened in
		// DiscountListActivity inside the group, under key "discount_list".
		CouponMerchant merchant = merchants.get(position);
		Bundle bundles = new Bundle();
		bundles.putSerializable("merchant", merchant);
		Intent intent = new Intent(this, DiscountListActivity.class);
		intent.putExtras(bundles);
		getGroup().switchActivity("discount_list", intent, this);
	}


}
