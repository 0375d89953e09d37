/*
 * Lets the user rate a transaction on taste, service and surroundings, pick an overall option and
 * write a suggestion, then posts that grade through the transaction service in a loader. When the
 * post succeeds, the result goes to sharing on a separate thread. The screen then either moves to
 * the raffle screen, if the transaction allows a raffle, or shows a one-button confirm dialog
 * whose button leads to the card screens. The "comming" extra decides whether the top bar shows
 * its second button and where back navigation goes. The submit button, the top bar and the dialog
 * buttons are all handled in the one onClick.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Grade;
import com.norsato.tcm.domain.GradeRaffle;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ITransactionService;
import com.norsato.tcm.service.impl.TransactionServiceImpl;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

@SuppressWarnings("unchecked")
public class GradeActivity extends AbstractShareActivity implements View.OnClickListener {
	private static final String TAG = GradeActivity.class.getSimpleName();
	private LinearLayout fromPayLayout;
	private Button okBtn;
	private EditText sugEdit;

	private RadioGroup overall;

	private RatingBar tasteRate;
	private RatingBar serviceRate;

	private RatingBar surroudingRate;

	private ITransactionService service;
	private TextView topPromptText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grade);
		// Built before fillViews because the submit and give-up loaders call it later; myApp and
		// trans are inherited.
		this.service = new TransactionServiceImpl(myApp);
		
		fillViews();
		LogUtils.i("test", new StringBuilder().append(trans.getStore().getMerchant().getId()).append(",")
				.append(trans.getStore().getId()).toString());
	}

	private void fillViews() {
		initTopBar(R.string.trans_grade);
		fromPayLayout = (LinearLayout) findViewById(R.trans.grade_from_pay_prompt);
		topPromptText = (TextView) findViewById(R.trans.grade_top_prompt);
		// Only a visit from payment shows the payment prompt, and when that transaction can't
		// enter a raffle the top prompt switches to the no-raffle text.
		if (fromPay()) {
			fromPayLayout.setVisibility(View.VISIBLE);
			if (!trans.isCanRaffle()) {
				topPromptText.setText(R.string.trans_goto_grade_no_raffle);
			}
		}
		from = getString(R.string.trans_grade);
		initCheck();
		okBtn = (Button) findViewById(R.trans.grade_ok);
		overall = (RadioGroup) findViewById(R.trans.grade_overall);
		tasteRate = (RatingBar) findViewById(R.trans.grade_taste);
		serviceRate = (RatingBar) findViewById(R.trans.grade_service);
		surroudingRate = (RatingBar) findViewById(R.trans.grade_surrounding);
		sugEdit = (EditText) findViewById(R.trans.grade_suggestion);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.trans.grade_ok) {

			ProgressHandler handler = new ProgressHandler() {
				@Override
				public boolean fetchSuc() {
					// Success means service.comment returned a non-null result in load(); a null
					// result is treated as a failed post.
					return obj != null;
				}

				@Override
				protected void loadFail() {
					super.loadFail();
					// Drops the grade that load() attached to trans, so a failed post leaves the
					// transaction without a grade.
					trans.setGrade(null);
				}

				@Override
				public void afterLoading() {
					// Sharing runs on its own thread so navigation below does not wait on it; its
					// errors are only logged. It gets the result before obj is reset below.
					final Map msgs = (Map) obj;
					new Thread() {
						public void run() {
							try {
								shareToWeiboOrNot(msgs);
							} catch (Exception e) {
								LogUtils.e(TAG, e);
							}
						}
					}.start();
					// The raffle screen gets trans both as a serializable extra and inside a
					// GradeRaffle bean built from it.
					if (trans.isCanRaffle()) {
						Intent intent = new Intent(GradeActivity.this, RaffleActivity.class);
						Bundle b = new Bundle();
						b.putSerializable("trans", trans);
						intent.putExtras(b);
						intent.putExtra("raffle_bean", new GradeRaffle(trans, myApp));
						getGroup().switchActivity("trans_raffle", intent, GradeActivity.this);
					} else {
						showDialog(R.dialog.confirm_no_nav);
					}
					// Resets the shared result so a later load starts empty and fetchSuc can't see
					// a stale value.
					obj = null;
				}
			};
			DataLoader loader = new DataLoader(handler) {
				@Override
				public void load() throws ClientProtocolException, IOException, JSONException, ServerExeption {
					// The grade is attached to trans before the call so service.comment sends it
					// with the transaction.
					trans.setGrade(buildGrade());
					obj = service.comment(trans);
				}
			};
			// The && chain stops at the first rating that isRateCorrect rejects, so later ratings
			// aren't checked, and the post only starts when all three pass.
			if (ValidateUtils.isRateCorrect(this, tasteRate.getRating(), R.string.trans_grade_taste)
					&& ValidateUtils.isRateCorrect(this, serviceRate.getRating(), R.string.trans_grade_service)
					&& ValidateUtils.isRateCorrect(this, surroudingRate.getRating(), R.string.trans_grade_surrounding)) {
				loadingData(loader);
			}
		} else if (v.getId() == R.top.btn2) {
			back();
		} 
		else if (v.getId() == R.dialog.confirm_no_nav) {
			// Reached from the positive button of the confirm_no_nav dialog, whose id
			// onCreateDialog replaced with the dialog id. With no current card the stack is popped
			// to the balance entry and the card list opens; otherwise card detail opens for that
			// card.
			dismissDialog(R.dialog.confirm_no_nav);
			if(myApp.getCurCard() == null){
				Intent intent = new Intent(this, MyCardsActivity.class);
				getGroup().popSome("account_balance");
				getGroup().switchActivity("account_balance", intent, R.anim.push_right_in, R.anim.push_right_out, true, this);	
			}
			else{
				Intent intent = new Intent(this, CardDetailActivity.class);
				intent.putExtra("card", myApp.getCurCard());
				getGroup().popSome("account_card_detail");
				getGroup().switchActivity("account_card_detail", intent, R.anim.push_right_in, R.anim.push_right_out, true, this);
				// Cleared after use so a later visit doesn't reopen the same card.
				myApp.setCurCard(null);
			}						
		} 
		else if (R.dialog.nav == v.getId()) {
			ProgressHandler handler = new ProgressHandler() {
				@Override
				public boolean fetchSuc() {
					return obj != null;
				}

				@Override
				public void afterLoading() {
					dismissDialog(R.dialog.confirm);
					back();
					obj = null;
				}
			};
			DataLoader loader = new DataLoader(handler) {
				@Override
				public void load() throws ClientProtocolException, IOException, JSONException, ServerExeption {
					service.dontRaffle(trans);
					// dontRaffle gives no value here, so trans is stored as the result just to
					// make fetchSuc true once the call returned without throwing.
					obj = trans;
				}
			};
			loadingData(loader);
		} else {
			super.onClick(v);
		}
	}
	
	private Grade buildGrade() {
		Grade grade = new Grade();
		grade.setSuggestion(sugEdit.getText().toString());
		grade.setTaste(tasteRate.getRating());
		grade.setService(serviceRate.getRating());
		grade.setSurrouding(surroudingRate.getRating());
		// Stores the id of the checked radio button's view, which RadioGroup gives as -1 when
		// nothing is checked.
		grade.setOveral(overall.getCheckedRadioButtonId());
		return grade;
	}

	@Override
	public void setParameters() {
		// The second top button, labelled to skip grading, appears only when arriving from
		// payment; its click goes to back().
		if (fromPay()) {
			hasBtn2 = true;
			btn2Text = ContextUtils.getString(this, R.string.trans_dont_grade);
		} else {
			hasBtn2 = false;
		}
		inGroup = true;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == R.dialog.confirm) {
			// Dialog for grading with a raffle; both buttons send clicks to this activity, and the
			// negative button is relabelled to give up the raffle, which runs the dontRaffle
			// loader.
			dialog = ContextUtils.buildConfirmDialog(inGroup, this);
			TextView msgText = (TextView) dialog.findViewById(R.dialog.msg);
			TextView titleText = (TextView)dialog.findViewById(R.dialog.title);
			Button posBtn = (Button) dialog.findViewById(R.dialog.pos);
			Button navBtn = (Button)dialog.findViewById(R.dialog.nav);
			navBtn.setText(R.string.trans_grade_raffle_give_up);
			posBtn.setOnClickListener(this);
			navBtn.setOnClickListener(this);
			msgText.setText(R.string.dialog_msg_grade_with_raffle);
			titleText.setText(R.string.dialog_title_grade);
		} else if (id == R.dialog.confirm_no_nav) {
			dialog = ContextUtils.buildConfirmDialog(inGroup, this);
			TextView msgText = (TextView)dialog.findViewById(R.dialog.msg);
			msgText.setText(R.string.dialog_title_grade);
			Button posBtn = (Button)dialog.findViewById(R.dialog.pos);
			// Giving the positive button the dialog's id lets onClick tell this button apart from
			// the other dialog's buttons.
			posBtn.setId(R.dialog.confirm_no_nav);
			
			Button navBtn = (Button)dialog.findViewById(R.dialog.nav);
			// Hidden so this dialog offers a single way forward.
			navBtn.setVisibility(View.GONE);
			posBtn.setOnClickListener(this);
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	protected void back() {
		// From payment or share settings the stack is popped to the card-detail entry and that
		// screen reopened with slide-right animations, instead of the default back.
		if (fromPay() || fromShareSetting()) {
			Intent intent = new Intent(this, CardDetailActivity.class);
			getGroup().popSome("account_card_detail");
			getGroup().switchActivity("account_card_detail", intent, R.anim.push_right_in, R.anim.push_right_out, true, this);
		} else {
			super.back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back goes through the same back() as the top button; returning true stops the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Each from* check compares the "comming" extra with one fixed key; an absent extra is null
	 * and so gives false.
	 */
	boolean fromPay() {
		String comming = comeFrom();
		return comming != null && comming.equals("trans_pay");
	}

	boolean fromTransDetail() {
		String comming = comeFrom();
		return comming != null && comming.equals("trans_detail");
	}

	boolean fromTransList() {
		String comming = comeFrom();
		return comming != null && comming.equals("trans_list");
	}
	boolean fromShareSetting() {
		String comming = comeFrom();
		return comming != null && comming.equals("more_share");
	}
	private String comeFrom() {
		return this.getIntent().getStringExtra("comming");
	}
}
