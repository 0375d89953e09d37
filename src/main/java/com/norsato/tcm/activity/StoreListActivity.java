/*
 * Loads the stores of a merchant, or of a coupon when no merchant id is given, and shows them in
 * an expandable list grouped as the returned ExpandableObject groups them. Loading runs through a
 * DataLoader whose ProgressHandler checks that at least one group came back before fillData builds
 * the adapter. With the "use_cache" extra, the service is a dynamic proxy over an offline and an
 * online implementation, and a broadcast receiver rebuilds the list when new store data arrives.
 * The receiver is registered only in that mode and unregistered in onDestroy under the same flag.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.Store;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMyCardService;
import com.norsato.tcm.service.impl.MyCardServiceImplOffline;
import com.norsato.tcm.service.impl.MyCardServiceImplOnline;
import com.norsato.tcm.service.impl.ServiceProxy;
import com.norsato.tcm.view.StoreAddressExpandableListAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class StoreListActivity extends BaseActivity {
	private ExpandableListView storeListView;
	private StoreAddressExpandableListAdapter mAdapter;
	List<String> groupData;
	List<List<Store>> childData;

	private String merchantId; 
	private String couponId; 
	private IMyCardService service;

	private boolean needCache;

	/**
	 * Replaces the shown stores with the ExpandableObject carried in the "stores" extra of an
	 * "action_norsato_refresh_card_store" broadcast and rebuilds the list.
	 */
	private BroadcastReceiver refreshReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				stores=(ExpandableObject<Store>)intent.getSerializableExtra("stores");
				fillData();
			}
		}
	};

	private ProgressHandler handler=new ProgressHandler(){

		@Override
		protected boolean fetchSuc() {
			// Success needs a non-null result with at least one group, because fillData expands
			// group 0.
			return stores!=null&&stores.getGroupData().size()>0;
		}

		@Override
		protected void afterLoading() {
			fillData();
		}

	};
	/**
	 * The merchant lookup passes needCache on; the coupon loader below takes no cache flag.
	 */
	private DataLoader loader=new DataLoader(handler){
		public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
			stores=service.getStoresByMerchantId(merchantId,myApp.getCity(),needCache);
		}
	};

	private DataLoader couponloader=new DataLoader(handler){
		public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
			stores=service.getStoresByCouponId(couponId,myApp.getCity());
		}
	};

	/**
	 * Result slot shared by both loaders and the refresh receiver, and read by fillData; whichever
	 * wrote last is shown.
	 */
	private ExpandableObject<Store> stores;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_list);
		
		Intent intent=getIntent();
		merchantId=intent.getStringExtra("merchant_id");
		couponId=intent.getStringExtra("coupon_id");
		needCache=intent.getBooleanExtra("use_cache", false);

		// Calls on service go through ServiceProxy, which is given the offline service, the online
		// service and the progress handler.
		if(needCache){
			service=(IMyCardService)Proxy.newProxyInstance(this.getClassLoader(), 
					new Class[]{IMyCardService.class}, 
					new ServiceProxy(new MyCardServiceImplOffline(this),new MyCardServiceImplOnline(myApp),handler));
			registerReceiver(refreshReceiver, new IntentFilter("action_norsato_refresh_card_store"));
		}else{
			service=new MyCardServiceImplOnline(myApp);
		}

		
		// Views must exist before loading starts, since afterLoading and the receiver write into
		// storeListView.
		fillViews();

		// The coupon id is used only when the merchant_id extra is absent.
		if(merchantId==null){
			loadingData(couponloader);
		}else{
			loadingData(loader);
		}

	}





	private void fillViews() {
		initTopBar(this.getString(R.string.merchant_store_address));

		storeListView=(ExpandableListView)findViewById(R.merchant.storelist);
	}

	@Override
	public void setParameters() {
		
	}

	protected void fillData() {
		// Each call builds fresh lists and a new adapter, so a refresh replaces the shown groups
		// instead of appending to them.
		groupData=new ArrayList<String>();
		childData=new ArrayList<List<Store>>();

		groupData.addAll(stores.getGroupData());
		childData.addAll(stores.getChildData());

		mAdapter=new StoreAddressExpandableListAdapter(this, groupData, childData);
		storeListView.setAdapter(mAdapter);
		// Opens the first group; on the loader path fetchSuc has already made sure one exists.
		storeListView.expandGroup(0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checks the same flag as onCreate, so the receiver is unregistered only when it was
		// registered.
		if(needCache){
			unregisterReceiver(refreshReceiver);
		}
		
	}

}
