/*
 * Lets a logged-in user change their password. The user enters the old password and the new one
 * twice. Once the checks pass, a DataLoader sends the update, and success is signalled by setting
 * obj. The handler then shows a confirmation dialog whose button dismisses it and leaves the
 * screen.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.MD5Utils;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PswManageActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener  {
	private EditText oldEdit;
	private EditText new1Edit;
	private EditText new2Edit;
	private Button saveBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.psw_manage);
		fillViews();
	}

	private void fillViews() {
		initTopBar(R.string.more_psw);
		saveBtn = (Button) findViewById(R.more.psw_save);
		oldEdit = (EditText) findViewById(R.more.psw_old);
		new1Edit = (EditText) findViewById(R.more.psw_new1);
		new2Edit = (EditText) findViewById(R.more.psw_new2);
		new2Edit.setOnEditorActionListener(this);
		saveBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v){
		if(v.getId() == R.more.psw_save) {
			update();
		} else if (R.dialog.pos == v.getId()) {
			// Dismissing before back() keeps the managed dialog from staying attached while the
			// screen changes.
			dismissDialog(R.dialog.confirm_no_nav);
			back();
		} else{
			super.onClick(v);
		}
	}

	private void update() {
		String oldPsw=oldEdit.getText().toString();
		String new1Psw=new1Edit.getText().toString();
		String new2Psw=new2Edit.getText().toString();
		
		// The checks short-circuit in order: old password present, old password correct after
		// getMD5, new password valid, confirmation equal to new. Later checks never run if an
		// earlier one fails.
		if(!ValidateUtils.isNull(this, R.string.more_psw_old, oldPsw)
				&& ValidateUtils.isPswCorrect(this, MD5Utils.getMD5(oldPsw))
				&& ValidateUtils.isPsw(this, new1Psw, R.string.more_psw_new)
				&& ValidateUtils.pswAgreed(this, new1Psw, new2Psw)){
			// The user id and tel come from MyApplication.user, and both passwords are sent only
			// after passing through MD5Utils.getMD5.
			final User user = new User();
			user.setId(MyApplication.user.getId());
			user.setOldPsw(MD5Utils.getMD5(oldPsw));
			user.setPsw(MD5Utils.getMD5(new1Psw));
			user.setTel(MyApplication.user.getTel());
			DataLoader loader=new DataLoader(handler){
				@Override
				public void load() throws ClientProtocolException, IOException, JSONException, ServerExeption{
					IUserService service = new UserServiceImpl(myApp);
					service.updateAccount(user);
					// obj is set only after updateAccount returns without throwing, and fetchSuc
					// below reads it as the success flag.
					PswManageActivity.this.obj=user;
				}
			};
			loadingData(loader);
		}
	}

	@Override
	public void setParameters() {
		inGroup=true;
	}
	
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		if(R.dialog.confirm_no_nav == id){
			dialog = super.onCreateDialog(id);
			View posBtn = dialog.findViewById(R.dialog.pos);
			posBtn.setOnClickListener(this);
			
			TextView msgTextView = (TextView) dialog.findViewById(R.dialog.msg);
			msgTextView.setText(R.string.save_suc);
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	ProgressHandler handler = new ProgressHandler() {
		public boolean fetchSuc(){
			return PswManageActivity.this.obj != null;
		}
		public void afterLoading(){
			showDialog(R.dialog.confirm_no_nav);
		}
	};

	/**
	 * 回车
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The Go action on the confirmation field runs the same update as the save button.
		// Returning false leaves the default editor handling in place.
		if (v.getId()==R.more.psw_new2&&actionId==EditorInfo.IME_ACTION_GO) {
			update();
		}
		return false;
	}

}
