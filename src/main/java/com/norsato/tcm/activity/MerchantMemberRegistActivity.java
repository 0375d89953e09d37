/*
 * Collects a name, sex and birthday on a membership form and writes them onto the shared
 * MyApplication.user. It then asks the user service to make that user a member of the TmpMerchant
 * passed in the intent. The profile save runs on its own plain thread. The membership call goes
 * through a DataLoader, whose ProgressHandler judges success and picks the closing dialog from the
 * "from" extra. Both dialogs end the same way: they broadcast the bind-or-get action and go back.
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
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.DateUtils;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MerchantMemberRegistActivity extends AdoptCardBaseActivity {
	private static final String TAG = "MerchantMemberRegistActivity";
	private String from;

	@Override
	public void setParameters() {
		hasBottom = false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.merchant.member_regist_ok) {
			String name = nameEdit.getText().toString();
			int checked = sexRadio.getCheckedRadioButtonId();
			// A name that isRealName rejects stops the whole submit, so nothing on the user
			// changes and no request is sent.
			if (!ValidateUtils.isRealName(this, name)) {
				return;
			}
			// Only a non-empty name replaces the one already on the user.
			if (name != null && !name.equals("")) {
				MyApplication.user.setName(name);
			}
			// Any checked id other than the male button records "female", including -1, which a
			// RadioGroup returns when nothing is checked.
			MyApplication.user.setSex(checked == R.merchant.member_regist_sex_m ? "male" : "female");
			String birthday = birthText.getText().toString();
			// The birthday is stored only when DateUtils.toDate parses the text to a non-null
			// date, so unparsed text leaves the earlier value.
			if (DateUtils.toDate(birthday) != null) {
				MyApplication.user.setBirthday(birthday);
			}
			
			// The profile save is not joined or checked, so it runs unordered with the membership
			// request below, and both work on shared state.
			new Thread() {
				@Override
				public void run() {
					service.saveUserInfo();
				}
				
			}.start();

			ProgressHandler handler = new ProgressHandler() {
				@Override
				public boolean fetchSuc() {
					// obj becomes non-null only when load() gets past toBeMember without throwing.
					return obj != null;
				}

				@Override
				public void afterLoading() {
					// "member_list" shows the closable dialog and "tab_home" shows the confirm
					// dialog; any other value shows nothing.
					if (from.equals("member_list")) {
						showDialog(R.dialog.with_close);
					}
					else if ("tab_home".equals(from)) {
						showDialog(R.dialog.confirm_no_nav);
					}
				}
			};

			DataLoader loader = new DataLoader(handler) {

				@Override
				public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException,
						ServerExeption {
					service.toBeMember(merchant);
					// Set only after toBeMember returns, so an exception leaves obj null and
					// fetchSuc reports failure.
					obj = true;
				}

			};
			// Disabled before loading so that a second tap cannot send another membership request;
			// nothing in this class enables it again.
			okBtn.setEnabled(false);
			loadingData(loader);
		} else if (v.getId() == R.merchant.member_regist_birth) {
			showDialog(R.dialog.data_picker);
		} else if (v.getId() == R.dialog.close || v.getId() == R.dialog.with_close) {
			dismissDialog(R.dialog.with_close);
			this.sendBroadcast(new Intent("action_norsato_receiver_bind_or_get"));
			back();
		} else if (v.getId() == R.dialog.pos) {
			dismissDialog(R.dialog.confirm_no_nav);
			this.sendBroadcast(new Intent("action_norsato_receiver_bind_or_get"));
			back();
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate here, so anything the base class looks up
		// during its onCreate already finds this layout.
		setContentView(R.layout.merchant_member_regist);
		super.onCreate(savedInstanceState);
		this.service = new UserServiceImpl(myApp);
		this.merchant = (TmpMerchant) getIntent().getSerializableExtra("merchant");
		from = getIntent().getStringExtra("from");
		this.dialogClickLister = this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void fillViews(){
		initTopBar(R.string.complete_info);
		this.birthLayout = (RelativeLayout)findViewById(R.merchant.member_regist_birth_layout);
		this.birthText = (TextView)findViewById(R.merchant.member_regist_birth);
		this.nameEdit = (EditText)findViewById(R.merchant.member_regist_name);
		this.sexRadio = (RadioGroup)findViewById(R.merchant.member_regist_sex);
		this.manRadio = (RadioButton)findViewById(R.merchant.member_regist_sex_m);
		this.womanRadio = (RadioButton)findViewById(R.merchant.member_regist_sex_f);
		this.okBtn = (Button)findViewById(R.merchant.member_regist_ok);
		okBtn.setOnClickListener(this);
	}
	
	protected Dialog onCreateDialog(int id) {
		// Only confirm_no_nav is customised: it gets the app name, the adoption-success message,
		// and a positive button routed back to onClick's R.dialog.pos branch.
		Dialog d = super.onCreateDialog(id);
		if (id == R.dialog.confirm_no_nav) {
			TextView titleText = (TextView) d.findViewById(R.dialog.title);
			TextView msgText = (TextView) d.findViewById(R.dialog.msg);
			titleText.setText(R.string.app_name);
			msgText.setText(R.string.adopt_success);
			Button posBtn = (Button) d.findViewById(R.dialog.pos);
			posBtn.setOnClickListener(this);

		}
		return d;

	}

}
