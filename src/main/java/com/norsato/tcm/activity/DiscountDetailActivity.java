/*
 * Shows a swipeable gallery of discounts, one selected at a time, with its coupon code state, a
 * detail popup and actions to claim or share it. One loader and handler serve three modes chosen
 * by loaderFlag. ONCREATE reads stored codes for every discount and then builds the views. GETCODE
 * fetches a new code, and VERIFY checks an existing code and falls back to GETCODE when it is
 * invalid. Selecting a gallery item swaps the current discount and position, updates the popup
 * text and redraws the header. Two broadcast receivers, registered in onCreate and unregistered in
 * onDestroy, react to login and to a code being received.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.CouponCode;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.CouponMerchantType;
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.domain.ImageFile;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICouponCodeService;
import com.norsato.tcm.service.impl.CouponCodeServiceOffline;
import com.norsato.tcm.service.impl.CouponCodeServiceOnline;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.ImageUtils;
import com.norsato.tcm.view.ImageAdapter;
import com.norsato.tcm.view.MyGallery;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class DiscountDetailActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener {

	private static final String TAG = "DiscountDetailActivity";
	/**
	 * Set loaderFlag before each loadingData(loader) call, because load and afterLoading both
	 * branch on it.
	 */
	private static final int ONCREATE = 1;
	private static final int VERIFY = 2;
	private static final int GETCODE = 3;

	private MyGallery groupLayout;
	private ImageAdapter adapter;
	private TextView headerView;
	private TextView numberView;
	private TextView validView;
	private Button getBtn;
	private View bottom;
	private CouponMerchant couponMerchant;
	private String[] images;
	private static int loaderFlag = 0;
	/**
	 * Written by the VERIFY load and read in afterLoading to choose between the confirmation
	 * dialog and fetching a new code.
	 */
	private boolean isValidCode;
	private Button btnAvailStores;

	/**
	 * Index into both discounts and images for the item currently selected in the gallery.
	 */
	private int position;

	private View dialogView;
	private PopupWindow popWin;
	private Discount discount;

	private List<Discount> discounts;

	@Override
	public void setParameters() {
		this.inGroup = true;
		this.hasBtn2 = true;
		this.btn2Text = getString(R.string.share_discount);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.discount_detail);

		registerReceiver(loginReceiver,
				new IntentFilter("action_norsato_login"));

		registerReceiver(refreshReceiver, new IntentFilter(
				"action_norsato_has_got_coupon_code"));

		// discount starts as the entry at the given position, default 0, so an empty list or a
		// position past its end throws here.
		discounts = (List<Discount>) getIntent().getSerializableExtra(
				"discounts");
		position = getIntent().getIntExtra("position", 0);
		discount = discounts.get(position);

		fillData(discounts);

		couponMerchant = discount.getMerchant();

		// The first load runs in ONCREATE mode and its afterLoading calls fillViews, so the layout
		// is populated only after the stored codes are attached.
		loaderFlag = ONCREATE;

		loadingData(loader);
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps the popup from staying on screen while this activity is paused.
		if (popWin != null && popWin.isShowing()) {
			popWin.dismiss();
		}
		super.onPause();
	}

	private void fillViews() {

		initTopBar(couponMerchant.getMerchantName());

		groupLayout = (MyGallery) findViewById(R.discount.detail_group);
		groupLayout.setOnItemSelectedListener(this);
		groupLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Tapping an item toggles the popup, shown at bottom centre with a vertical offset
				// from dip2px of 60.
				if (!popWin.isShowing()) {
					popWin.showAtLocation(
							groupLayout,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
							0,
							ContextUtils.dip2px(
									DiscountDetailActivity.this, 60.0F));
				} else {
					popWin.dismiss();
				}
			}
		});

		adapter = new ImageAdapter(this, images, groupLayout);
		groupLayout.setAdapter(adapter);
		groupLayout.setSelection(position);

		headerView = (TextView) findViewById(R.discount.header);
		numberView = (TextView) findViewById(R.discount.discount_number);
		validView = (TextView) findViewById(R.discount.valid_date);

		// Builds dialogView, popWin and btnAvailStores, which onItemSelected and the item click
		// handler use.
		buildRoundCornerDialog(this, groupLayout);

		bottom = findViewById(R.discount.detail_bottom);

		refreshViews();
	}

	/**
	 * A "get" type shows the merchant label while no code is held, or the code id and valid date
	 * once one is, and makes the claim button visible; a "show" type shows only the label; any
	 * other type id changes nothing.
	 */
	private void refreshViews() {
		CouponCode couponCode = discount.getCode();
		couponMerchant = discount.getMerchant();
		CouponMerchantType type = couponMerchant.getMerchantDiscountType();

		if ("get".equals(type.getId())) {
			if (couponCode == null) {
				headerView.setText(type.getMerchantsLabel());
				numberView.setVisibility(View.GONE);
				validView.setVisibility(View.GONE);
			} else {
				headerView.setText(R.string.has_got_discount_header);
				numberView.setVisibility(View.VISIBLE);
				validView.setVisibility(View.VISIBLE);

				numberView.setText(couponCode.getId());
				validView.setText(getString(R.string.valid_date,
						couponCode.getValidDate()));
			}

			getBtn = (Button) findViewById(R.discount.get_discount);
			getBtn.setVisibility(View.VISIBLE);
			getBtn.setOnClickListener(this);
		} else if ("show".equals(type.getId())) {
			headerView.setText(type.getMerchantsLabel());
			numberView.setVisibility(View.GONE);
			validView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.top.btn2) {
			// Sharing gets its own handler and loader, so it leaves loaderFlag and the shared pair
			// untouched.
			ProgressHandler handler = new ProgressHandler() {
				@Override
				public boolean fetchSuc() {
					return obj != null;
				}

				@Override
				public void afterLoading() {
					Intent intent = new Intent(DiscountDetailActivity.this,
							ShareActivity.class);

					ImageFile file = new ImageFile((byte[]) obj,
							discount.getDetailUrl());

					intent.putExtra("img", file);
					intent.putExtra("merchant", couponMerchant);

					getGroup().switchActivity("discount_share", intent,
							DiscountDetailActivity.this);

					obj = null;
				}
			};

			DataLoader loader = new DataLoader(handler) {

				@Override
				public void load() {
					// Finds the ImageView tagged with the current image URL; if it has no
					// drawable, obj stays null and fetchSuc reports failure.
					Drawable drawable = ((ImageView) groupLayout
							.findViewWithTag(images[position])).getDrawable();

					if (drawable != null) {
						obj = ImageUtils.drawable2Bytes(drawable);
					}
				}
			};

			// Sharing requires being logged in; otherwise the unlogin screen is shown instead.
			if (MyApplication.logined()) {
				loadingData(loader);
			} else {
				Intent intent = new Intent(this, UnloginActivity.class);

				intent.putExtra("from", "discount_detail");

				intent.putExtra("btn1", true);

				getGroup().switchActivity("account_unlogin", intent, this);
			}
		} else if (R.discount.get_discount == v.getId()) {
			// A discount that already holds a code is verified first; without one a new code is
			// fetched directly.
			if (discount.getCode() != null) {
				loaderFlag = VERIFY;
				loadingData(loader);
			} else {
				loaderFlag = GETCODE;
				loadingData(loader);
			}
		} else if (R.dialog.pos == v.getId()) {
			dismissDialog(R.dialog.confirm_no_nav);
		} else {
			super.onClick(v);
		}
	}

	private ProgressHandler handler = new ProgressHandler() {
		@Override
		public boolean fetchSuc() {
			// Only a GETCODE load that leaves the discount without a code counts as a failure;
			// ONCREATE and VERIFY loads always succeed.
			return !(GETCODE == loaderFlag && discount.getCode() == null);
		}

		@Override
		public void afterLoading() {
			if (GETCODE == loaderFlag) {
				refreshViews();
				Toast.makeText(DiscountDetailActivity.this,
						R.string.has_got_discount, Toast.LENGTH_SHORT).show();
			} else if (VERIFY == loaderFlag) {
				if (isValidCode) {
					showDialog(R.dialog.confirm_no_nav);
				} else {
					// An invalid code starts a second load in GETCODE mode, so one tap can run two
					// requests in sequence.
					loaderFlag = GETCODE;
					loadingData(loader);
				}
			} else if (ONCREATE == loaderFlag) {
				fillViews();
			}
		}

		@Override
		public void loadFail() {
		}
	};

	private DataLoader loader = new DataLoader(handler) {

		@Override
		public void load() throws ClientProtocolException,
				InterruptedIOException, IOException, JSONException,
				ServerExeption {
			switch (loaderFlag) {
			case ONCREATE:
				ICouponCodeService couponCodeService = new CouponCodeServiceOffline(
						myApp);

				// Every discount of the gallery gets its stored code, so a swipe shows it too.
				for (Discount d : discounts) {
					d.setCode(couponCodeService.getCouponCode(d.getId()));
				}

				break;
			case VERIFY:
				couponCodeService = new CouponCodeServiceOnline(myApp);

				// Relies on discount holding a code, which onClick checks before choosing VERIFY.
				isValidCode = couponCodeService.isCouponCodeValid(discount
						.getCode().getId());
				break;
			case GETCODE:
				couponCodeService = new CouponCodeServiceOnline(myApp);

				// If this returns null, fetchSuc treats the load as failed.
				discount.setCode(couponCodeService.getCouponCode(discount
						.getId()));

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		if (R.dialog.confirm_no_nav == id) {
			// Reuses the base dialog for this id and only sets its message and a listener on the
			// positive button, which onClick handles by dismissing the dialog.
			Dialog dialog = super.onCreateDialog(id);

			((TextView) dialog.findViewById(R.dialog.msg))
					.setText(R.string.you_has_got_discount);

			Button pos = (Button) dialog.findViewById(R.dialog.pos);
			pos.setOnClickListener(this);

			return dialog;
		}

		return super.onCreateDialog(id);
	}

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pops the group's discount_detail entries and opens a fresh instance with the same
			// list and position, whose onCreate loads the stored codes again.
			getGroup().popSome("discount_detail");

			Intent toIntent = new Intent(DiscountDetailActivity.this,
					DiscountDetailActivity.class);
			toIntent.putExtra("discounts", (Serializable) discounts);
			toIntent.putExtra("position", position);

			getGroup().switchActivity("discount_detail", toIntent,
					R.anim.push_right_in, R.anim.push_right_out, true,
					DiscountDetailActivity.this);
		}
	};

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Only the current discount is updated and the views are not redrawn here; the new
				// code shows on the next refreshViews.
				discount.setCode((CouponCode) intent
						.getSerializableExtra("couponCode"));
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
		unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The parameter shadows the field, so both discount and this.position move to the new
		// selection that sharing and claiming act on.
		discount = discounts.get(position);

		this.position = position;

		TextView popupWindowTitle = (TextView) dialogView
				.findViewById(R.discount.popupwindow_title);
		TextView popupWindowContent = (TextView) dialogView
				.findViewById(R.discount.popupwindow_content);

		if (popupWindowTitle != null) {
			popupWindowTitle.setText(discount.getName());
			popupWindowContent.setText(discount.getDescription());
		}

		// The store list button is hidden for discounts valid in all stores.
		if (discount.isAllStore()) {
			btnAvailStores.setVisibility(View.GONE);
		} else {
			btnAvailStores.setVisibility(View.VISIBLE);
		}

		refreshViews();
	}

	public void buildRoundCornerDialog(Context context, View parentLayout) {

		LayoutInflater inflate = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		dialogView = inflate.inflate(R.layout.discount_popupwindow,
				null, false);
		
		dialogView.setBackgroundResource(R.drawable.rounded_corners_view);

		popWin = new PopupWindow(dialogView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		popWin.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rounded_corners_pop));
		popWin.setFocusable(false);

		btnAvailStores = (Button) dialogView
				.findViewById(R.discount.avail_stores);

		// discount is read at click time, so the store list opens for whichever discount is
		// selected then.
		btnAvailStores.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DiscountDetailActivity.this,
						StoreListActivity.class);
				intent.putExtra("use_cache", true);
				intent.putExtra("coupon_id",
						discount.getIdentifier());
				getGroup().switchActivity("store_list", intent,
						DiscountDetailActivity.this);
			}
		});
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void fillData(List<Discount> discountList) {
		// images runs parallel to the discount list, so one gallery position indexes both.
		images = new String[discountList.size()];

		int i = 0;
		for (Discount discount : discountList) {
			images[i++] = discount.getDetailUrl();
		}
	}
}
