/*
 * Checks that the share account and password fields are both filled, then shows a grant-success
 * toast and goes back. The entered values are used only for that empty check.
 */
package com.norsato.tcm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norsato.tcm.R;
import com.norsato.tcm.util.ValidateUtils;

public class ShareAccountSettingActivity extends BaseActivity implements View.OnClickListener {
	
	private Button grantBtn;
	private EditText psdText;
	private EditText unameText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_account_setting);
		fillViews();
	}
	
	private void fillViews() {
		initTopBar(R.string.more_share_settings);
		grantBtn = (Button) findViewById(R.share.grant);
		psdText = (EditText) findViewById(R.share.psd);
		unameText = (EditText) findViewById(R.share.account);
		grantBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.share.grant) {
			String uname = unameText.getText().toString();
			String psd = psdText.getText().toString();
			// Labels and values are paired by index, so the account label goes with uname and the
			// password label with psd; a true result means one is empty.
			if (ValidateUtils.isNull(this, 
					new int[]{R.string.share_account, R.string.share_psd},
					new String[]{uname, psd})) {
				return;
			}
			// Success is shown without any call being made with the account or password.
			Toast.makeText(this, R.string.share_grant_suc, Toast.LENGTH_SHORT).show();
			back();
		}
	}
	
	@Override
	public void setParameters() {
		inGroup = true;
	}

}
