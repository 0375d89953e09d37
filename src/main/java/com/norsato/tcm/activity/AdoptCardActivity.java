/*
 * Form for adopting a marketing card. The layout is set before the base onCreate so that the base
 * class can look up the views and prefill them. A click on the next button validates the name,
 * copies name, sex and birthday into the shared user and saves it, then submits the adoption in
 * the background. After that it broadcasts a card-change action and either goes back (raffle flow)
 * or shows a confirm dialog. The dialog's positive button opens the marketing code screen with the
 * same marketing and merchant ids.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMarketingService;
import com.norsato.tcm.service.impl.MarketingServiceImpl;
import com.norsato.tcm.util.DateUtils;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AdoptCardActivity extends AdoptCardBaseActivity {

	public void setParameters() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, since the base onCreate calls fillViews, whose
		// findViewById lookups need this layout.
		this.setContentView(R.layout.adopt_card);
		super.onCreate(savedInstanceState);
		// The base class attaches this listener to the buttons of its with_close dialog.
		dialogClickLister = this;
		String merchantId = getIntent().getStringExtra("merchant_id");
		// Only the id is known here, taken from the "merchant_id" extra.
		merchant = new TmpMerchant();
		merchant.setId(merchantId);
	}

	/**
	 * 初始化布局中的vliews
	 */
	@Override
	protected void fillViews() {
		initTopBar(R.string.marketing_adopt);
		okBtn = (Button) findViewById(R.home.marketing_next);
		okBtn.setOnClickListener(this);
		birthLayout = (RelativeLayout) findViewById(R.merchant.member_regist_birth_layout);
		birthText = (TextView) findViewById(R.merchant.member_regist_birth);
		nameEdit = (EditText) findViewById(R.merchant.member_regist_name);
		sexRadio = (RadioGroup) findViewById(R.merchant.member_regist_sex);
		manRadio = (RadioButton) findViewById(R.merchant.member_regist_sex_m);
		womanRadio = (RadioButton) findViewById(R.merchant.member_regist_sex_f);
	}

	/**
	 * 确认领养。
	 */
	@Override
	public void onClick(View v) {
		// 验证信息并保存修改后的信息。
		if (v.getId() == R.home.marketing_next) {
			// Nothing changes unless ValidateUtils accepts the name.
			String name = nameEdit.getText().toString();
			int sex = sexRadio.getCheckedRadioButtonId();
			if (ValidateUtils.isRealName(this, name)) {
				// An empty name leaves the stored name unchanged.
				if (name != null && !name.equals("")) {
					MyApplication.user.setName(name);
				}
				// Any checked id other than the male button, including -1 when none is checked, is
				// saved as "female".
				MyApplication.user
						.setSex(sex == R.merchant.member_regist_sex_m ? "male"
								: "female");
				String birth = birthText.getText().toString();
				// The birthday is stored only when DateUtils can parse the displayed text.
				if (DateUtils.toDate(birth) != null) {
					MyApplication.user.setBirthday(birth);
				}
				service.saveUserInfo();
				ProgressHandler handler = new ProgressHandler() {
					/**
					 * 从home页进入领养页
					 */
					@Override
					public void afterLoading() {
						sendBroadcast(new Intent(
								"action_norsato_has_got_card_and_marketing"));
						if (!"home_marketing_raffle"
								.equals(getIntent().getStringExtra("from"))) { // 从home页进入领养页，显示领取更多优惠dialog,
							showDialog(R.dialog.confirm_no_nav);
						} else {// 从home页进入领养再领奖。
							back();
						}
					}
				};
				DataLoader loader = new DataLoader(handler) {
					@Override
					public void load() throws ClientProtocolException,
							InterruptedIOException, IOException, JSONException,
							ServerExeption {
						// 提交领养。
						String from = null;
						IMarketingService ms = new MarketingServiceImpl(myApp);
						// from is "lotto" only for the raffle flow and null otherwise.
						if ("home_marketing_raffle".equals(getIntent()
								.getStringExtra("from"))) {
							from = "lotto";
						}
						ms.joinMarketing(getIntent().getStringExtra(
								"marketing_id"), getIntent().getStringExtra(
								"merchant_id"), "no", from);
						this.setResult(true);
					}
				};
				loadingData(loader);
			}
		} else if (R.dialog.pos == v.getId()) {
			dismissDialog(R.dialog.confirm_no_nav);
			// Passes on the same marketing and merchant ids this screen received.
			Intent intent = new Intent(this, MarketingCodeActivity.class);
			intent.putExtra("marketing_id", getIntent().getStringExtra(
					"marketing_id"));
			intent.putExtra("merchant_id", getIntent().getStringExtra(
					"merchant_id"));
			getGroup().toActivityWithNotAddThis("home_marketing_code", intent,
					R.anim.push_left_in, R.anim.push_left_out);
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = super.onCreateDialog(id);
		// 确认领取dialog设置
		if (id == R.dialog.confirm_no_nav) {
			TextView titleText = (TextView) d.findViewById(R.dialog.title);
			TextView msgText = (TextView) d.findViewById(R.dialog.msg);
			titleText.setText(R.string.adopt_success);
			msgText.setText(R.string.tnks_4_partaking);
			Button posBtn = (Button) d.findViewById(R.dialog.pos);
			posBtn.setOnClickListener(this);
		}
		return d;
	}
}
