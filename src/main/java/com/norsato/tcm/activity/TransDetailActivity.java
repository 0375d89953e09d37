/*
 * Shows one transaction or deposit that arrives in the intent as a serialized TransFeature under
 * "trans", refreshes it from the server and fills the screen. onCreate binds all views and creates
 * the service. onStart runs the loader each time the screen starts, so the details reload after
 * returning from grading or the raffle. The loader fetches a fresh record for the intent object,
 * and the handler's afterLoading fills the views from that result. The click handler forwards the
 * intent object to GradeActivity or RaffleActivity through the parent BaseGroup.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Deposit;
import com.norsato.tcm.domain.Grade;
import com.norsato.tcm.domain.GradeRaffle;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ITransactionService;
import com.norsato.tcm.service.impl.TransactionServiceImpl;
import com.norsato.tcm.util.LogUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 交易细节
 */
public class TransDetailActivity extends BaseActivity {
	private TextView storeText,timeText,amountText,backoutText,amountLabel,payLabel,
				balanceText,pointsText,couponText,awardBalanceText,awardPointsText,awardCouponText,
					payText,transIdText;
	private LinearLayout gradeLayout,pointsLayout,balanceLayout,couponLayout,
							awardPointsLayout,awardBalanceLayout,awardCouponLayout;
	private TransFeature trans;
	private Button gradeBtn,raffleBtn;
	private ITransactionService service;
	private View gradeView;
	private TextView  serviceText,surroundingText,tasteText,overalText,answerText,contentText;
	private View  root,payLayout;
	private LinearLayout contentLayout;
	/**
	 * Runs after a load. The local trans shadows the field, so everything below reads the freshly
	 * fetched record, not the intent copy. Each section here is only ever switched to visible, and
	 * only when its value is present.
	 */
	ProgressHandler handler = new ProgressHandler(R.string.prompt_no_data){
		@Override
		public void afterLoading() {
			TransFeature trans = (TransFeature) getResult();
			root.setVisibility(View.VISIBLE);
			
			storeText.setText(trans.getStore().getName());
			timeText.setText(trans.getCreateTime());
			amountText.setText(trans.getAmount().toString());
			transIdText.setText(trans.getId());
			// A backed-out record gets a notice with the backout time, naming the operation by
			// subclass: deposit for Deposit, consume for Transaction. It also skips all grade and
			// raffle handling below.
			if(trans.isBackout()){
				String oper = null;
				if(trans instanceof Deposit){
					oper = getString(R.string.deposit);
				}else if(trans instanceof com.norsato.tcm.domain.Transaction){
					oper = getString(R.string.consume);
				}
				backoutText.setText(getString(R.string.trans_detail_backout, oper , trans.getBackoutTime()));
				backoutText.setVisibility(View.VISIBLE);
			}
			
			if(trans.getPay() != null){
				payLayout.setVisibility(View.VISIBLE);
				payText.setText(trans.getPay().toString());
			}
			// Coupon, balance, points, state buttons and the grade block exist only on
			// Transaction, so a Deposit shows just the common fields and the awards.
			if(trans instanceof com.norsato.tcm.domain.Transaction){
				com.norsato.tcm.domain.Transaction t = (com.norsato.tcm.domain.Transaction)trans;
				if(t.getCoupons() != null){
					couponLayout.setVisibility(View.VISIBLE);
					couponText.setText(t.buildUseCoupons());
				}
				if(t.getUseBalance() > 0){
					balanceLayout.setVisibility(View.VISIBLE);
					balanceText.setText(t.getUseBalance().toString());
				}
				// Points appear for any non-zero value, negative included, whereas award points
				// below need a value above zero.
				if(t.getPoints() != null && t.getPoints().getValue() != 0){
					pointsLayout.setVisibility(View.VISIBLE);
					pointsText.setText(t.getPoints().toString());
				}
				if(!trans.isBackout()){
					// The state string picks the buttons: "0" shows grade and hides raffle, "2"
					// shows raffle, and "3" hides grade. Any other value leaves both buttons as
					// they were.
					if("0".equals(t.getState())){
						gradeBtn.setVisibility(View.VISIBLE);
						raffleBtn.setVisibility(View.GONE);
					}else if("2".equals(t.getState())){
						raffleBtn.setVisibility(View.VISIBLE);
					}else if("3".equals(t.getState())){
						gradeBtn.setVisibility(View.GONE);
					}
					// This is checked after the state codes, so a raffle-eligible, already graded
					// transaction shows the raffle button even when state "0" hid it.
					if(t.isCanRaffle() && t.getGrade() != null){
						raffleBtn.setVisibility(View.VISIBLE);
					}
					fillViews((com.norsato.tcm.domain.Transaction)trans);
				}
			}
			if(trans.getAward() != null){
				if(trans.getAward().getPoints() != null && trans.getAward().getPoints().getValue() > 0){
					awardPointsLayout.setVisibility(View.VISIBLE);
					awardPointsText.setText(trans.getAward().getPoints().toString());
				}
				if(trans.getAward().getPrepay() != null && trans.getAward().getPrepay() > 0){
					awardBalanceLayout.setVisibility(View.VISIBLE);
					awardBalanceText.setText(trans.getAward().getPrepay().toString());
				}
				if(trans.getAward().getCoupons() != null && trans.getAward().getCoupons().size() > 0){
					awardCouponLayout.setVisibility(View.VISIBLE);
					awardCouponText.setText(trans.getAward().buildCoupons());
				}
			}
		}
	};
	
	/**
	 * The result of service.getTransById for the intent object becomes the handler's result. The
	 * service field is read when the load runs, so one set through setService before onStart is
	 * the one used.
	 */
	DataLoader loader = new DataLoader(handler){
		@Override
		public void load() throws ClientProtocolException,
				InterruptedIOException, IOException, JSONException,
				ServerExeption {
			setResult(service.getTransById(trans));
			LogUtils.i("test", trans.getStore().getMerchant().getId()+","+trans.getStore().getId());
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trans_detail);
		// The caller must put a Serializable TransFeature under "trans". It is read before
		// fillViews() because that method uses its type to choose the deposit labels.
		trans = (TransFeature) getIntent().getSerializableExtra("trans");
		service = new TransactionServiceImpl(myApp);
		fillViews();
	
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		loadingData(loader);
	}



	/**
	 * Shows the submitted grade's four scores, any answer and a non-empty suggestion, and hides
	 * gradeLayout. Without a grade it shows gradeLayout instead. A null transaction changes
	 * nothing.
	 */
	private void fillViews(com.norsato.tcm.domain.Transaction trans){
		if(trans != null){
				Grade grade = trans.getGrade();
				if(grade != null){
					gradeLayout.setVisibility(View.GONE);
					gradeView.setVisibility(View.VISIBLE);
					overalText.setText(grade.getOveralStr());
					serviceText.setText(grade.getServiceStr());
					tasteText.setText(grade.getTasteStr());
					surroundingText.setText(grade.getSurroudingStr());
					if(grade.getAnswer() != null){
						answerText.setVisibility(View.VISIBLE);
						answerText.setText(grade.getAnswer());
					}
					String content = null;
					if(grade.getSuggestion() != null){
						content = grade.getSuggestion();
						contentText.setText(content);
						// The suggestion text is set whenever it is non-null, but its layout
						// becomes visible only for a non-empty string.
						if(!TextUtils.isEmpty(content)){
							contentLayout.setVisibility(View.VISIBLE);
						}
					}
				}else gradeLayout.setVisibility(View.VISIBLE);
			}
	}
	/**
	 * Binds every view field once, from onCreate. afterLoading and the other fillViews depend on
	 * these fields already being set.
	 */
	private void fillViews(){
		initTopBar(R.string.trans_detail);
		contentLayout = (LinearLayout) findViewById(R.trans.detail_grade_content_layout);
		gradeLayout = (LinearLayout) findViewById(R.trans.detail_grade_layout);
		awardCouponLayout = (LinearLayout) findViewById(R.trans.detail_award_coupon_layout);
		gradeBtn = (Button) findViewById(R.trans.detail_grade);
		payText = (TextView) findViewById(R.trans.detail_pay);
		payLayout = findViewById(R.trans.detail_pay_layout);
		storeText = (TextView) findViewById(R.trans.detail_shore);
		timeText = (TextView) findViewById(R.trans.detail_time);
		amountText = (TextView) findViewById(R.trans.detail_amount);
		balanceText = (TextView) findViewById(R.trans.detail_balance);
		pointsLayout = (LinearLayout) findViewById(R.trans.detail_points_layout);
		balanceLayout = (LinearLayout) findViewById(R.trans.detail_balance_layout);
		couponLayout = (LinearLayout) findViewById(R.trans.detail_coupon_layout);
		pointsText = (TextView) findViewById(R.trans.detail_points);
		couponText = (TextView) findViewById(R.trans.detail_coupon);
		awardBalanceText = (TextView) findViewById(R.trans.detail_award_balance);
		awardBalanceLayout = (LinearLayout) findViewById(R.trans.detail_award_balance_layout);
		awardPointsLayout = (LinearLayout) findViewById(R.trans.detail_award_points_layout);
		awardPointsText = (TextView) findViewById(R.trans.detail_award_points);
		awardCouponText = (TextView) findViewById(R.trans.detail_award_coupon);
		root = findViewById(R.layout.trans_detail);
		gradeBtn.setOnClickListener(this);
		
		
		gradeView = findViewById(R.layout.trans_detail_grade);
		serviceText = (TextView) findViewById(R.trans.detail_grade_service);
		surroundingText = (TextView) findViewById(R.trans.detail_grade_surrounding);
		tasteText = (TextView) findViewById(R.trans.detail_grade_taste);
		overalText = (TextView) findViewById(R.trans.detail_grade_overall);
		answerText = (TextView) findViewById(R.trans.detail_answer);
		contentText = (TextView) findViewById(R.trans.detail_grade_content);
		
		raffleBtn = (Button) findViewById(R.trans.detail_raffle);
		transIdText = (TextView) findViewById(R.trans.detail_trans_id);
		backoutText = (TextView) findViewById(R.trans.detail_backout);
		amountLabel = (TextView) findViewById(R.trans.detail_amount_tx);
		payLabel = (TextView) findViewById(R.trans.detail_pay_tx);
		// The labels are chosen from the intent object's type because the fetched result does not
		// exist yet when onCreate runs.
		if(trans instanceof Deposit){
			amountLabel.setText(R.string.deposit_amount);
			payLabel.setText(R.string.deposit_payed);
		}
		raffleBtn.setOnClickListener(this);
	}
	/**
	 * Both buttons forward the field trans, which is the intent object, not the reloaded one.
	 * Grade and raffle screens open inside the parent BaseGroup with "comming" set to
	 * "trans_detail". Any other view id goes to the base class.
	 */
	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		b.putSerializable("trans", trans);
		if(v.getId() == R.trans.detail_grade){
			Intent intent = new Intent(this,GradeActivity.class);
			intent.putExtra("comming", "trans_detail");
			intent.putExtras(b);
			LogUtils.i("test", trans.getStore().getMerchant().getId()+","+trans.getStore().getId());
			((BaseGroup)getParent()).switchActivity("trans_grade", intent,this);
		}else if(v.getId() == R.trans.detail_raffle){
			Intent intent = new Intent(this,RaffleActivity.class);
			intent.putExtra("comming", "trans_detail");
			// Casting trans to Transaction depends on the raffle button being made visible only
			// inside afterLoading's Transaction branch.
			intent.putExtra("raffle_bean", new GradeRaffle((com.norsato.tcm.domain.Transaction)trans, this));
			intent.putExtras(b);
			((BaseGroup)getParent()).switchActivity("trans_raffle", intent,this);
		}else{
			super.onClick(v);
		}
	}
	/**
	 * Sets the inherited inGroup flag. This screen is opened through BaseGroup.switchActivity, and
	 * onClick also casts getParent() to BaseGroup.
	 */
	@Override
	public void setParameters() {
		inGroup = true;
	}
	
	/**
	 * Replaces the service created in onCreate. A replacement set before onStart is the one the
	 * loader uses.
	 */
	public void setService(ITransactionService service) {
		this.service = service;
	}

}
