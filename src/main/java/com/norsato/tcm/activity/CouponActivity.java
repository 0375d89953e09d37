/*
 * Shows the details of one coupon passed in the intent, and fetches missing detail through the
 * card service before anything is displayed. onCreate binds the views and then hands the loader to
 * loadingData. The loader stores the coupon in obj, and the handler reveals the background and
 * turns on only the rows whose coupon fields are present. When the coupon names specific stores,
 * the store row becomes a link that opens a dialog listing them.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.Coupon;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICardService;
import com.norsato.tcm.service.impl.CardServiceImpl;
import com.norsato.tcm.util.ContextUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CouponActivity extends BaseActivity {

	private TextView restraintText;
	private TextView timeText;
	private TextView limitMoneyText;
	private TextView storeText;
	private TextView validityText;
	private TextView nameText;
	private TextView costText;
	private TextView instructionText;
	private LinearLayout instructionLayout;
	private LinearLayout restraintLayout;
	private LinearLayout validTimeLayout;
	private LinearLayout limitMoneyLayout;
	private LinearLayout validityLayout;
	private LinearLayout storeLayout;
	private LinearLayout costLayout;
	private View bg;
	private Coupon coupon;
	private String[] stores;

	@Override
	public void setParameters() {
		this.inGroup = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The rest of the activity reads coupon without a null check, so the caller must put a
		// Coupon under the "coupon" extra.
		coupon = (Coupon) getIntent().getSerializableExtra("coupon");

		setContentView(R.layout.coupon);

		// Views must be bound before loadingData, because afterLoading writes into these fields.
		fillViews();

		loadingData(loader);
	}

	private void fillViews() {
		initTopBar(getString(R.string.app_pre, getString(R.string.coupon)));

		restraintText = (TextView) findViewById(R.account.coupon_restraint);
		timeText = (TextView) findViewById(R.account.coupon_time);
		limitMoneyText = (TextView) findViewById(R.account.coupon_limit_money);
		storeText = (TextView) findViewById(R.account.coupon_store);
		validityText = (TextView) findViewById(R.account.coupon_validity);
		nameText = (TextView) findViewById(R.account.coupon_name);
		costText = (TextView) findViewById(R.account.coupon_cost);
		instructionText = (TextView) findViewById(R.account.coupon_instruction);

		instructionLayout = (LinearLayout) findViewById(R.account.coupon_instruction_layout);
		restraintLayout = (LinearLayout) findViewById(R.account.coupon_restraint_layout);
		validTimeLayout = (LinearLayout) findViewById(R.account.coupon_time_layout);
		limitMoneyLayout = (LinearLayout) findViewById(R.account.coupon_limit_money_layout);
		validityLayout = (LinearLayout) findViewById(R.account.coupon_validity_layout);
		storeLayout = (LinearLayout) findViewById(R.account.coupon_store_layout);
		costLayout = (LinearLayout) findViewById(R.account.coupon_cost_layout);

		bg = findViewById(R.account.coupon_bg);
	}
	
	/**
	 * Field initializers run in textual order, so handler must stay declared above loader, which
	 * passes it to its constructor.
	 */
	ProgressHandler handler = new ProgressHandler() {

		@Override
		public boolean fetchSuc() {
			return obj != null;
		}

		@Override
		public void afterLoading() {
			bg.setVisibility(View.VISIBLE);

			if (coupon.getRestraint() != null) {
				restraintLayout.setVisibility(View.VISIBLE);
				restraintText.setText(coupon.getRestraint());
			}
			
			// This plain time is replaced further down by the HTML valid-time text whenever
			// getValidTime is not null.
			timeText.setText(coupon.getTime());

			if (coupon.getStore() != null) {
				storeLayout.setVisibility(View.VISIBLE);

				// Only a store string exactly equal to the all-stores text shows as plain text;
				// anything else becomes a clickable list, e.g. "A,B" splits into two entries and a
				// lone "A" into one.
				if (coupon.getStore().contains(",")
						|| !coupon.getStore().equals(
								myApp.getString(R.string.all_stores))) {
					stores = coupon
							.getStore().split(",");
					storeText.setText(R.string.label_show_stores);
					storeText.setTextColor(MyApplication
							.getContextColor(R.color.blue));
					storeText.setOnClickListener(CouponActivity.this);
				} else {
					storeText.setText(coupon.getStore());
					storeText.setOnClickListener(null);
				}
			}
			
			// A limit of zero is treated like no limit and leaves the row hidden.
			if (coupon.getLimitedMoney() != null && coupon.getLimitedMoney().floatValue() != 0) {
				limitMoneyLayout.setVisibility(View.VISIBLE);
				limitMoneyText.setText(coupon
						.getLimitedMoney().toString());
			}

			nameText.setText(coupon.getName());
			
			if (coupon.getCost() != null) {
				costText.setText(coupon.getCost().toString());
				costLayout.setVisibility(View.VISIBLE);
			}

			if (coupon.getValidTime() != null) {
				validTimeLayout.setVisibility(View.VISIBLE);
				timeText.setText(Html
						.fromHtml(coupon
								.getValidTime()));
			}

			if (coupon.getValidityStr() != null) {
				validityLayout.setVisibility(View.VISIBLE);
				validityText.setText(Html
						.fromHtml(coupon
								.getValidityStr()));
			}

			if (coupon.getInstruction() != null) {
				instructionLayout.setVisibility(View.VISIBLE);
				instructionText.setText(coupon
						.getInstruction());
			}

			// Runs after the plain restraint text set at the top of this method and overwrites it
			// with the HTML-rendered version.
			if (coupon.getRestraint() != null) {
				restraintLayout.setVisibility(View.VISIBLE);
				restraintText.setText(Html
						.fromHtml(coupon
								.getRestraint()));
			}
		}
	};
	
	DataLoader loader = new DataLoader(handler) {

		@Override
		public void load() throws ClientProtocolException, IOException,
				JSONException, ServerExeption {
			// Only coupons without detail go to the service; obj is set to the same coupon object
			// either way, so fetchSuc fails only when no coupon was passed.
			if (!coupon.isHasDetail()) {
				ICardService cardService = new CardServiceImpl(myApp);
				cardService
						.getCouponInfo(
								coupon,
								coupon.getCardId());
			}

			obj = coupon;
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.account.coupon_store) {
			showDialog(R.dialog.store);
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android builds a managed dialog once per id and reuses it, so the list holds the stores
		// known when the dialog was first shown.
		if (R.dialog.store == id) {
			return ContextUtils.buildStoreDialog(
					getGroup(), stores);
		}
		return super.onCreateDialog(id);
	}
}
