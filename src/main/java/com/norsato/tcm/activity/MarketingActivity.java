/*
 * Shows one marketing campaign by id, fetched from the server, and drives the user through joining
 * it. onCreate binds the views, starts the detail fetch, and registers a login receiver and a
 * card-success receiver; onDestroy releases both, and the group's own receiver is off in between.
 * The main button leads to login, to the campaign's show page if already joined, to card
 * activation if not bound, or else to a join call. When the join call returns true, the page opens
 * the code page and fetches the details again.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.Marketing;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMarketingService;
import com.norsato.tcm.service.impl.MarketingServiceImpl;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.VersionException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class MarketingActivity extends BaseActivity {

	protected static final String TAG = "MarketingActivity";

	/**
	 * On login, pops the "home_marketing" entry and relaunches this page with the same campaign id
	 * so it reloads in the logged-in state; abortBroadcast keeps an ordered broadcast from going
	 * further.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.v(TAG, "receivered");
			getGroup().popSome("home_marketing");
			Intent it = new Intent(MarketingActivity.this,
					MarketingActivity.class);
			it.putExtra("marketing_id",
					getIntent().getStringExtra("marketing_id"));
			getGroup().switchActivity("home_marketing", it,
					R.anim.push_right_in, R.anim.push_right_out, true,
					MarketingActivity.this);
			abortBroadcast();
		}
	};

	/**
	 * Fetches the details again once a card and campaign have been obtained elsewhere, so the
	 * remaining count and the button follow that change.
	 */
	private BroadcastReceiver successReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadingData(loader);
		}
	};

	private String marketingId;

	private Marketing marketing;

	private View root;
	private TextView remainText;
	private Button operBtn;
	private TextView desText;
	private View ruleView;
	private View merchantView;
	private ImageView imageView;
	/**
	 * Set only inside joinloader and read by joinhandler after that load finishes.
	 */
	private String merchantId;

	@Override
	public void setParameters() {
		inGroup = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketing);
		// Read before the loader starts, since load sends it as the request key.
		marketingId = getIntent().getStringExtra("marketing_id");
		fillViews();
		loadingData(loader);
		IntentFilter filter = new IntentFilter(
				"action_norsato_login");
		LogUtils.v(TAG, "receive regist ");
		registerReceiver(loginReceiver, filter);
		IntentFilter successFilter = new IntentFilter(
				"action_norsato_has_got_card_and_marketing");
		registerReceiver(successReceiver, successFilter);
		TabHomeGroup group = (TabHomeGroup) getGroup();
		group.unregisterReceiver();
	}

	/**
	 * Only binds views and listeners; handler.afterLoading fills in the content once the fetch
	 * returns.
	 */
	private void fillViews() {
		initTopBar(R.string.marketing);
		root = findViewById(R.home.marketing_root);
		remainText = (TextView) findViewById(R.home.marketing_remain);
		operBtn = (Button) findViewById(R.home.marketing_oper);
		desText = (TextView) findViewById(R.home.marketing_detail);
		ruleView = findViewById(R.home.marketing_rule);
		merchantView = findViewById(R.home.marketing_merchant);
		imageView = (ImageView) findViewById(R.home.marketing_img);
		merchantView.setOnClickListener(this);
		ruleView.setOnClickListener(this);
		operBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.home.marketing_oper) {
			if (!checkLogin()) {
				// The joined check comes first, so a joined user goes to the show page and never
				// to card activation from this button.
				if (marketing.isJoin()) {
					Intent it = new Intent(this, MarketingShowActivity.class);
					it.putExtra("marketing_id", marketingId);
					it.putExtra("invitemsg", marketing.getMessage());
					getGroup().switchActivity("home_marketing_show",
							it, this);
				} else if (!marketing.isBund()) {
					Intent it = new Intent(this, AdoptCardActivity.class);
					if (marketing.getMerchant() != null) {
						it.putExtra("merchant_id", marketing
								.getMerchant().getId());
						it.putExtra("marketing_id",
								marketingId);
					}
					getGroup().switchActivity("home_marketing_adopt",
							it, this);
				} else {
					// Bound but not joined: joins on the server.
					loadingData(joinloader);
				}
			}
		} else if (v.getId() == R.home.marketing_rule) {
			Intent it = new Intent(this, MarketingRuleActivity.class);
			it.putExtra("rule", marketing.getRule());
			getGroup().switchActivity("home_marketing_rule", it, this);
		} else if (v.getId() == R.home.marketing_merchant) {
			Intent it = new Intent(this, MarketingMerchantActivity.class);
			it.putExtra("des", marketing.getMerchant()
					.getDescription());
			it.putExtra("treatment", marketing.getMerchant().getTreatment());
			getGroup().switchActivity("home_marketing_merchant", it,
					this);
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Returns true when the user is not logged in, after opening the unlogin page with btn1 set;
	 * callers go on only when it returns false.
	 */
	private boolean checkLogin() {
		boolean log = !MyApplication.logined();
		if (log) {
			Intent it = new Intent(this, UnloginActivity.class);
			it.putExtra("btn1", true);
			getGroup().switchActivity("account_unlogin", it, this);
		}
		return log;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
		unregisterReceiver(successReceiver);
		TabHomeGroup group = (TabHomeGroup) getGroup();
		group.registerReceiver();
		LogUtils.v(TAG, "unregister receiver");
	}

	private ProgressHandler handler = new ProgressHandler() {

		@Override
		protected boolean fetchSuc() {
			return marketing != null;
		}

		@Override
		protected void afterLoading() {
			root.setVisibility(View.VISIBLE);
			desText.setText(marketing.getDetail());
			remainText.setText(marketing.getSurplus().toString());
			String url = marketing.getImg();
			if (marketing.getMerchant() != null) {
				merchantView.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(marketing.getRule())) {
				ruleView.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(url)) {
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader(
						MarketingActivity.this);
				asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						imageView.setImageDrawable(imageDrawable);
					}
				});
			}
			// A joined campaign gets the "view" label, matching the click handler's route to the
			// show page.
			if (marketing.isJoin()) {
				operBtn.setText(R.string.view);
			}
		}
	};

	private DataLoader loader = new DataLoader(handler) {

		@Override
		public void load() throws ClientProtocolException, IOException,
				XmlPullParserException, ServerExeption, VersionException,
				JSONException {
			IMarketingService service = new MarketingServiceImpl(myApp);
			marketing = service.getMarketingDetail(marketingId);
		}
	};

	private ProgressHandler joinhandler = new ProgressHandler() {

		@Override
		protected boolean fetchSuc() {
			// Success means the join call returned a value; afterLoading then moves on to the code
			// page only when that value is true.
			return MarketingActivity.this.obj != null;
		}

		@Override
		protected void afterLoading() {
			if ((Boolean) MarketingActivity.this.obj) {
				Intent it = new Intent(MarketingActivity.this,
						MarketingCodeActivity.class);
				it.putExtra("marketing_id", marketingId);
				it.putExtra("merchant_id", merchantId);
				getGroup().switchActivity("home_marketing_code", it,
						MarketingActivity.this);
				// Fetches the details again so isJoin and the button label follow the join.
				loadingData(loader);
			}
		}
	};

	private DataLoader joinloader = new DataLoader(joinhandler) {

		@Override
		public void load() throws ClientProtocolException, IOException,
				XmlPullParserException, ServerExeption, VersionException,
				JSONException {
			IMarketingService service = new MarketingServiceImpl(myApp);
			// merchantId stays null when the campaign has no merchant, and that null is passed to
			// both the join call and the code page.
			merchantId = marketing.getMerchant() != null ? marketing
					.getMerchant().getId() : null;
			MarketingActivity.this.obj = service.joinMarketing(marketingId, merchantId, "yes");
		}
	};
}
