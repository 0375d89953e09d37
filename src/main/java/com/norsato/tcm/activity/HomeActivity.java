/*
 * Shows the home tab's advertisement list and sends a tapped entry, by its type string, to the
 * matching screen in the activity group. The list is loaded once at creation through a dynamic
 * proxy over the offline and online home services. It is refilled later whenever a refresh
 * broadcast with new advertisements arrives, and both paths replace the contents of the one data
 * list given to the adapter. The top bar's login button shows only while no one is logged in, and
 * this is checked again at creation and on every resume. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IHomeService;
import com.norsato.tcm.service.impl.HomeServiceImplOffline;
import com.norsato.tcm.service.impl.HomeServiceImplOnline;
import com.norsato.tcm.service.impl.ServiceProxy;
import com.norsato.tcm.service.impl.TmpServiceImplOnline;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.view.AdvertismentListAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HomeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	protected static final String TAG = "HomeActivity";
	private ListView listView;
	private List<Advertisment> data = new ArrayList<Advertisment>();
	private AdvertismentListAdapter adapter;
	private Object curObject;
	private String curAdvertismentMerchantId;

	/** 设置登录按钮的可见性 */
	private void setVisibility(int code) {
		forwardBtn.setVisibility(code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter refreshHomeFilter = new IntentFilter("action_norsato_refresh_home");
		// Registered before the first load starts, and it must stay paired with the unregister
		// call in onDestroy.
		registerReceiver(refreshReceiver, refreshHomeFilter);
		setContentView(R.layout.home_main);
		LogUtils.v("tab", " home oncreate");
		fillViews();
		loadingData(loader);
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent) {
				List<Advertisment> ads = (List<Advertisment>) intent.getSerializableExtra("advertisments");
				refreshListView(ads);
				LogUtils.v(TAG, "refreshed home!");
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on resume so the button follows a login or logout done on another screen.
		checkLogin();
	}

	/**
	 * 用新数据刷新广告列表
	 */
	private void refreshListView(List<Advertisment> list) {
		// Refilled in place, keeping the same list object that was handed to the adapter, then the
		// adapter is told to redraw.
		data.clear();
		data.addAll(list);
		adapter.notifyDataSetChanged();
	}

	/** 填充控件 */
	private void fillViews() {
		initTopBar(getString(R.string.app_pre, getString(R.string.tab_home)));
		listView = (ListView) findViewById(R.home.main_list);
		listView.setOnItemClickListener(this);
		adapter = new AdvertismentListAdapter(this, data,listView);
		checkLogin();
	}

	private void checkLogin() {
		if (MyApplication.logined()) {
			// INVISIBLE hides the button but keeps its space in the top bar.
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The first top button is turned off in setParameters, so its branch does nothing; the
		// second opens the login screen flagged with "btn1".
		if (v.getId() == R.top.btn1) {
		} else if (v.getId() == R.top.btn2) {
			Intent intent = new Intent(this, UnloginActivity.class);
			intent.putExtra("btn1", true);
			getGroup().switchActivity("home_login", intent, this);
		}

	}

	@Override
	public void setParameters() {
		inGroup = true;
		hasBtn1 = false;
		hasBtn2 = true;
		hasBottom = true;
		btn2Text = getString(R.string.login);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshReceiver);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Advertisment ad = (Advertisment) parent.getItemAtPosition(position);
		String type = ad.getType();
		// Dispatches on the ad's type string; an image ad or any unknown type does nothing, and a
		// marketing ad opens only when it has a link.
		if("image".equals(type)){
		}else if("card_get".equals(type)){
			// Kept in a field because getcardloader reads it when it runs, so it must be set
			// before loadingData is called.
			curAdvertismentMerchantId = ad.getMerchantId();
			loadingData(getcardloader);
		}else if("marketing".equals(type)){
			if(ad.getHasLink()){
				String marketingId = ad.getMarketing().getId();
				LogUtils.v(TAG, marketingId);
				Intent intent = new Intent(this,MarketingActivity.class);
				intent.putExtra("marketing_id", marketingId);
				getGroup().switchActivity("home_marketing", intent, this);
			}
		}else if("coupon".equals(type)){
			CouponMerchant merchant = (CouponMerchant) ad.getTypeResult();
			Intent intent = new Intent(this, DiscountListActivity.class);			
			intent.putExtra("merchant", merchant);
			getGroup().switchActivity("discount_list", intent,this);
		}
		else if("autoLotto".equals(type) || "nonAutoLotto".equals(type)){
			// Both lotto types open the same raffle screen, with the ad's type result as the
			// raffle.
			Intent intent = new Intent(this, MarketRaffleActivity.class);
			intent.putExtra("raffle", (Serializable) ad.getTypeResult());
			getGroup().switchActivity("home_marketing_raffle", intent, this);
		}
		else if("show_activity".equals(type)){
			String advertismentId = ad.getId();
			Intent intent = new Intent(this,MerchantAndMemberBenefitsActivity.class);
			intent.putExtra("advertisment_Id", advertismentId);
			getGroup().switchActivity("home_merchantandmemberbenefits_show", intent, this);
		}
	}
	/**
	 * Declared before loader because field initializers run in order and loader passes this
	 * handler to its constructor; swapping them would hand it null.
	 */
	private ProgressHandler handler = new ProgressHandler() {
	@Override
		public void afterLoading() {
			List<Advertisment> advertisments = (List<Advertisment>) getResult();
			refreshListView(advertisments);
		}

	};
	private DataLoader loader = new DataLoader(handler) {
		@Override
		public void load() throws ClientProtocolException, InterruptedIOException, JSONException, IOException,
				ServerExeption {
			// 解决 活动列表，需要根据有没有登陆 激活不同的服务实现 的方案.
			IHomeService service = (IHomeService) Proxy.newProxyInstance(getClassLoader(),
					new Class<?>[] { IHomeService.class },
					new ServiceProxy(new HomeServiceImplOffline(myApp), new HomeServiceImplOnline(myApp), handler));
			// A new proxy is built on each load, and its calls go through ServiceProxy, which
			// receives both implementations and the handler.
			List<Advertisment> advertisments = service.getAdvertisments();
			setResult(advertisments);
		}
	};

	/**
	 * 打开广告对应商户的详情
	 */
	private ProgressHandler getcardhandler = new ProgressHandler() {
		@Override
		public void afterLoading() {
			// Opens the merchant detail for the fetched merchant and marks the home tab as where
			// it came from.
			Intent intent = new Intent(HomeActivity.this, MerchantMemberDetailActivity.class);
			intent.putExtra("merchant", (TmpMerchant) getResult());
			intent.putExtra("from","tab_home");
			getGroup().switchActivity("discount_our_merchant_detail", intent,
					HomeActivity.this);
		}
	};
	/**
	 * Declared after its handler for the same initializer-order reason as loader.
	 */
	private DataLoader getcardloader = new DataLoader(getcardhandler) {
		@Override
		public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException,
				ServerExeption {
			TmpServiceImplOnline service = new TmpServiceImplOnline(myApp);
			setResult(service.getMerchantDetailByMerchantId(curAdvertismentMerchantId));
		}
	};
}
