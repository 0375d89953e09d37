/*
 * Shows one merchant's discounts in a list. onCreate reads the merchant from the intent, builds
 * the views and runs the loader. The loader fetches through a dynamic proxy over the offline and
 * online coupon services. Results reach the ProgressHandler as messages, and it copies them into
 * the discounts list that the adapter renders. A broadcast for the same merchant id can push a
 * fresh list through the same handler path. Tapping a row hands the whole list and the row index
 * to the detail screen inside the activity group.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.service.ICouponService;
import com.norsato.tcm.service.impl.CouponServiceOffline;
import com.norsato.tcm.service.impl.CouponServiceOnline;
import com.norsato.tcm.service.impl.ServiceProxy;
import com.norsato.tcm.util.UnviewedItemMarker;
import com.norsato.tcm.view.DiscountListAdapter;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 优惠券列表
 * 
 */
public class DiscountListActivity extends BaseActivity implements View.OnClickListener{

	private ListView list;
	private DiscountListAdapter adapter;
	private List<Discount> discounts = new ArrayList<Discount>();
	private View root;
	private TextView labelText,emptyText;
	private CouponMerchant merchant;
	
	public static final int FILTER_DISTANCE = 0;
	public static final int FILTER_AREA = 1;
	private String[] images,ids;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflates with the parent activity's context, so this screen expects to be hosted by a
		// parent activity.
		View v = LayoutInflater.from(getParent()).inflate(R.layout.discount, null);
		setContentView(v);
		merchant = (CouponMerchant) getIntent().getSerializableExtra("merchant");
		// Registered before loading starts so a pushed list is handled even mid-load; onDestroy
		// removes it.
		registerReceiver(refreshReceiver, new IntentFilter("action_norsato_refresh_coupons"));
		fillViews();
		loadingData(new PrepareToLoad() {
			public void prepare() {
				// Hides the content until the handler makes root visible again after any result
				// message.
				root.setVisibility(View.GONE);
				showProgressDialog();
			}
		}, loader);
	}
	
	private void fillViews() {		
		initTopBar(merchant.getMerchantName());
		list = (ListView) findViewById(R.discount.list_list);
		View v = LayoutInflater.from(this).inflate(R.layout.discount_list_header, null);
		// The header is added before setAdapter, so every adapter position is offset by the header
		// count.
		list.addHeaderView(v);
		list.setHeaderDividersEnabled(false);
		root = findViewById(R.discount.root);
		labelText = (TextView) findViewById(R.discount.list_lable);
		emptyText =  (TextView) LayoutInflater.from(this).inflate(R.layout.empty, null).findViewById(R.view.list_empty);
		
		if(merchant != null && merchant.getMerchantDiscountType() != null){
			labelText.setText(merchant.getMerchantDiscountType().getUseRule());		
		}
		
		adapter = new DiscountListAdapter(this, discounts , list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Skips header rows: with one header, position 0 is ignored and position 3 maps to
				// discounts index 2.
				if(position > list.getHeaderViewsCount() - 1){
					
					// The row is marked as viewed before the adapter refresh, so it redraws in its
					// viewed state before the detail screen opens.
					UnviewedItemMarker.addCouponIdClicked(discounts.get(position - list.getHeaderViewsCount()), myApp);
					adapter.notifyDataSetChanged();
					
					Intent intent = new Intent(DiscountListActivity.this , DiscountDetailActivity.class);
					// Sends the entire list plus an index, so the detail screen can page through
					// every discount.
					intent.putExtra("discounts", (Serializable)discounts);
					intent.putExtra("position", position - list.getHeaderViewsCount());
					getGroup().switchActivity("discount_detail", intent, DiscountListActivity.this);
				}
			}
		});
		
		emptyText.setVisibility(View.GONE);
		((ViewGroup)list.getParent()).addView(emptyText);
		list.setEmptyView(emptyText);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.top.btn2) {
			loadingData(loader);
		}else {
			super.onClick(v);
		}
	}
	
	@Override
	public void setParameters() {
		inGroup = true;
		hasBtn2 = false;
		hasBtn1 = true;
	}
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				List<Discount> coupons = (List<Discount>) intent.getSerializableExtra("discounts");
				String id = intent.getStringExtra("id");
				// Only a broadcast whose id matches this merchant replaces the list; pushes for
				// other merchants are ignored.
				if(merchant != null && merchant.getCouponMerchantId().equals(id)){
					obj = coupons;
					// Posts data_finished, so a pushed list takes the same fetchSuc / afterLoading
					// path as a normal load.
					handler.sendEmptyMessage(R.msg.data_finished);
				}
			}
		}
	};	
	
	private ProgressHandler handler = new ProgressHandler(R.string.prompt_no_data) {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == R.msg.data_finished){
				if(fetchSuc())afterLoading();
				else noData();
					
			}else if(msg.arg1 == R.msg.from_proxy){
				if(msg.obj != null && msg.obj instanceof List<?>) {
					obj = msg.obj;
					afterLoading();					
				}else{
					dismissProgressDialog();
					emptyText.setText(msg.obj.toString());
					adapter.notifyDataSetChanged();
				}
			}
			
			// Runs for every message, undoing the hide done in the prepare step.
			root.setVisibility(View.VISIBLE);				
		}

		@Override
		protected void noData() {
			super.noData();
			// Cleared so that rows from an earlier load do not stay on screen when a reload finds
			// nothing.
			discounts.clear();
			emptyText.setText(R.string.prompt_no_coupon);
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean fetchSuc() {
			// An empty list counts as no data, so a result of size 0 goes to noData.
			return obj != null && ((List<?>)obj).size() > 0;
		}

		@Override
		public void afterLoading() {
			dismissProgressDialog();
			// Clears and refills the same list instance the adapter was built with; assigning a
			// new list would leave the adapter showing the old one.
			discounts.clear();		
			list.setVisibility(View.VISIBLE);
			if(merchant != null && merchant.getMerchantDiscountType() != null){
				labelText.setText(merchant.getMerchantDiscountType().getUseRule());
			}			
			discounts.addAll((List<Discount>) obj);
			adapter.notifyDataSetChanged();
		}
	};
	
	private DataLoader loader = new DataLoader(handler) {
		public void load() throws Throwable {
			// The proxy receives the handler so it can post from_proxy messages, and it records
			// any failure instead of throwing it.
			ServiceProxy proxyHandler = new ServiceProxy(new CouponServiceOffline(myApp) ,
					new CouponServiceOnline(myApp), handler);
			ICouponService service = (ICouponService) Proxy.newProxyInstance(getClassLoader(), new Class[]{ICouponService.class}, proxyHandler);
			obj = service.getDiscountsByMerchant(merchant);
			
			// Rethrows the failure the proxy captured, so load() fails instead of returning a
			// partial result.
			if(proxyHandler.getThrowable() != null) throw proxyHandler.getThrowable();
			
			if(obj != null){
				fillData((List<Discount>)obj);
			}
		}
	};
	
	/**
	 * Builds two arrays in list order: the third discount's detail URL goes to images[2] and its
	 * id to ids[2].
	 */
	private void fillData(List<Discount> obj) {
		images = new String[obj.size()];
		ids = new String[obj.size()];
		int i = 0;
		for (Discount discount : obj) {
			images[i] = discount.getDetailUrl();
			ids[i] = discount.getId();
			i++;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshReceiver);
	}
}
