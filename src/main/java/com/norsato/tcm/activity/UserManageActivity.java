/*
 * Shows the logged-in account's identity and lets a user without a phone number link one.
 * setupView picks one of two panels from whether MyApplication.user has a tel. The SMS flow first
 * requests a code, then submits phone and code through updateAccountForSns, and after success
 * setupView runs again. The top-bar second button, named logout in setParameters, opens the logout
 * confirm dialog.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class UserManageActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private TextView telView;
	private Button okBtn;
	private View phoneView;
	private View weiboView;
	private EditText phoneEdit, codeEdit;
	private Button sendCodeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uname_manage);
		fillViews();
	}

	private void fillViews() {
		initTopBar(R.string.more_uname);
		telView = (TextView) findViewById(R.more.tel_input);
		okBtn = (Button) findViewById(R.more.ok);

		okBtn.setOnClickListener(this);

		phoneView = findViewById(R.more.phone_login);
		weiboView = findViewById(R.more.weibo_login);
		phoneEdit = (EditText) findViewById(R.more.phone_edit);
		codeEdit = (EditText) findViewById(R.more.valid_code_edit);
		sendCodeButton = (Button) findViewById(R.more.send_code);
		sendCodeButton.setOnClickListener(this);
		forwardBtn.setOnClickListener(this);
		setupView();
	}

	private void setupView() {
		// A missing tel shows the bind panel and its OK button; a set tel shows the number and
		// hides OK.
		if (MyApplication.user.getTel() == null) {
			phoneView.setVisibility(View.GONE);
			weiboView.setVisibility(View.VISIBLE);
			okBtn.setVisibility(View.VISIBLE);
		} else {
			phoneView.setVisibility(View.VISIBLE);
			weiboView.setVisibility(View.GONE);
			telView.setText(MyApplication.user.getTel());
			okBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// OK submits a well-formed code for binding; the send button passes null so only an SMS
		// code is requested.
		if (R.more.ok == v.getId()) {
			String code = codeEdit.getText().toString();
			if (ValidateUtils.isCode(this, code)) {
				sendVerificationCode(code);
			}
		} else if (R.more.send_code == v.getId()) {
			sendCodeButton.setEnabled(true);
			sendVerificationCode(null);
		}else if(R.top.btn2 == v.getId()){
			showDialog(R.dialog.exit_login);
		}else {
			super.onClick(v);
		}
	}

	@Override
	public void setParameters() {
		// Requests the in-group layout and a second top-bar button labelled logout, which onClick
		// handles as R.top.btn2.
		inGroup = true;
		hasBtn2 = true;
		btn2Text = getString(R.string.logout);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return R.dialog.exit_login == id ? ContextUtils
				.buildInsureLoginoutDialog(this) : super.onCreateDialog(id);
	};

	private void sendVerificationCode(final String code) {
		final String phone = phoneEdit.getText().toString();
		if (!ValidateUtils.isPhone(this, phone)) {
			return;
		}
		ProgressHandler handler = new ProgressHandler() {
			@Override
			public boolean fetchSuc() {
				// Success needs a non-null Boolean true from updateAccountForSns.
				return obj != null && (Boolean) obj;
			}

			@Override
			public void afterLoading() {
				if (code == null) {
					Toast.makeText(UserManageActivity.this,
							R.string.get_valid_code, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(UserManageActivity.this, "验证码可用！",
							Toast.LENGTH_LONG).show();
					// Runs setupView again so the panel switches to the phone view if
					// MyApplication.user now has a tel.
					setupView();
				}
			}
		};

		DataLoader loader = new DataLoader(handler) {
			@Override
			public void load() throws ClientProtocolException, IOException,
					ServerExeption, JSONException {
				IUserService service = new UserServiceImpl(myApp);
				obj = service.updateAccountForSns(phoneEdit.getText()
						.toString(), code);
			}
		};
		// As in registration, the flag is true only for a code request.
		loadingData(loader, code == null);
	}

}
