/*
 * Loads one card by the "card_id" extra through a DataLoader and, once a card comes back, fills
 * the balance screen with balance, points and validity. Each coupon becomes a TextView row, sorted
 * by type into a coupon, gift or discount list. A section header is shown only while its list has
 * rows, and tapping a row opens CouponActivity in the group with that coupon. A separate unbind
 * loader unbinds the loaded card and goes back.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.CouponItem;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IBindService;
import com.norsato.tcm.service.ICardService;
import com.norsato.tcm.service.impl.BindServiceImpl;
import com.norsato.tcm.service.impl.CardServiceImpl;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.NumConvertUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class CardBalanceActivity extends BaseActivity implements View.OnClickListener{

	private View root;
	
	private TextView balancText;
	
	private TextView pointsText;
	
	private TextView validyLabelText;
	
	private TextView validyText;
	
	private String cardId;
	
	private LinearLayout couponLayout;
	
	private LinearLayout giftLayout;
	
	private LinearLayout discountLayout;
	
	LinearLayout couponRoot;
	LinearLayout discountRoot;
	LinearLayout giftRoot; 
	
	/**
	 * Set by loader; null until the load succeeds, and both fillViews and unbindLoader read it.
	 */
	private Card c;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_balance);
		cardId = getIntent().getStringExtra("card_id");
		// cardId is dereferenced here, so the "card_id" extra must be present.
		LogUtils.i("test", cardId.toString());
		loadingData(loader);
		initTopBar();
	}
	
	private void initTopBar() {
		initTopBar(getString(R.string.card_balance));
	}
	
	/**
	 * 加载完毕，填充界面
	 */
	private void fillViews() {
		initTopBar();
		root = findViewById(R.account.item_root);
		balancText = (TextView)findViewById(R.account.item_balance);
		
		pointsText = (TextView)findViewById(R.account.item_points);
		
		couponLayout = (LinearLayout)findViewById(R.account.item_card_coupon); 
		giftLayout=(LinearLayout)findViewById(R.account.item_card_gift);
		discountLayout = (LinearLayout)findViewById(R.account.item_card_discount);
		
		couponRoot = (LinearLayout)findViewById(R.account.item_card_coupon_layout);
		giftRoot = (LinearLayout)findViewById(R.account.item_card_gift_layout);
		discountRoot = (LinearLayout)findViewById(R.account.item_card_discount_layout);
		
		validyLabelText = (TextView)findViewById(R.account.item_balance_validity_tx);
		validyText = (TextView)findViewById(R.account.item_balance_validity);
		forwardBtn.setBackgroundResource(R.drawable.btn_del);
		
		// The validity date and label are shown only for a non-null positive balance; otherwise
		// they stay as the layout sets them.
		if(c.getBalance()!=null&&c.getBalance()>0f)
		{
		validyText.setText(c.getPrepayDate());
		validyText.setVisibility(View.VISIBLE);
		validyLabelText.setVisibility(View.VISIBLE);
		}
		
		balancText.setText(NumConvertUtils.convertFloat2String(c.getBalance()));
		pointsText.setText(c.getPointStr());
		// Cleared first so a second fill does not duplicate coupon rows.
		couponLayout.removeAllViews();
		giftLayout.removeAllViews();
		discountLayout.removeAllViews();
		if(c.hasCoupon()){
			for(int i = 0; i < c.getCoupons().size(); i++){
				final CouponItem item = c.getCoupons().get(i);

				TextView counponItem = new TextView(this);
				counponItem.setTextColor(Color.BLACK);
				counponItem.setTextSize(ContextUtils.sp2px(16f, 1f));
				counponItem.setBackgroundResource(R.drawable.youhui_bg);
				

				counponItem.setText(item.toString());
				counponItem.setSingleLine(true);
						// Full width and wrapping height, with a 15 px top gap between rows.
						LinearLayout.LayoutParams  lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 15, 0, 0);
						counponItem.setLayoutParams(lp);
				// coupon type: 0 coupon, 1 gift, 2 discount
				switch(item.getCoupon().getType()){
					// Any type other than 0, 1 or 2 adds the row nowhere, so it is not shown.
					case 0:couponLayout.addView(counponItem);break;
					case 1:giftLayout.addView(counponItem);break;
					case 2:discountLayout.addView(counponItem);break;
				}
				
				// Rerun for each coupon, so after the last one each header matches its row count;
				// with no coupons these calls never happen.
				showViewOrNot(couponRoot, couponLayout);
				showViewOrNot(giftRoot, giftLayout);
				showViewOrNot(discountRoot, discountLayout);
				// The final per-iteration item lets each row's listener open its own coupon.
				counponItem.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CardBalanceActivity.this,CouponActivity.class);
						Bundle extras = new Bundle();
						extras.putSerializable("coupon", item.getCoupon());
						intent.putExtras(extras);
						getGroup().switchActivity("coupon", intent, CardBalanceActivity.this);
					}
					
				});
			}
		}
		
		root.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Shows the section when its container holds any row, otherwise sets it GONE so it takes no
	 * space.
	 */
	private void showViewOrNot(View root,ViewGroup view){
		if(view.getChildCount()>0){
			root.setVisibility(View.VISIBLE);
		}else{
			root.setVisibility(View.GONE);
		}
		
	}

	/**
	 * A load counts as successful when a card came back; afterLoading then builds the screen from
	 * it.
	 */
	private ProgressHandler handler = new ProgressHandler() {

		@Override
		public boolean fetchSuc() {
			return c!=null;
		}

		@Override
		public void afterLoading() {
			fillViews();
		}

	};

		private DataLoader loader = new DataLoader(handler) {

			@Override
			public void load() throws ClientProtocolException, IOException,
					JSONException, ServerExeption {
				ICardService service = new CardServiceImpl(myApp);
				c = service.getCardBanlanceById(cardId);
			}

		};

	@Override
	public void setParameters() {
		
	}
	
	/**
	 * obj is set to true only after unbind returns without throwing, so fetchSuc reports whether
	 * the unbind went through; afterLoading then returns to the previous page.
	 */
	ProgressHandler unBindHandler = new ProgressHandler() {
		
		public boolean fetchSuc() {
			return obj!=null;
		}
		
		public void afterLoading() {
			back();
		}
	};
	
	public DataLoader unbindLoader = new DataLoader(unBindHandler) {

		@Override
		public void load() throws IOException, JSONException, ServerExeption {
			IBindService service = new BindServiceImpl(myApp);
			// Unbinds the loaded card object itself, so the balance load must have finished first.
			service.unbind(c);
			obj = true;
		}
		
	};
}
