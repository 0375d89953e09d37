/*
 * Lets a user reset a password by phone in two steps that share the tel field. The send button
 * validates the phone and asks the user service to send a validation code. Its handler then
 * disables that button and uses a Timer to re-enable it after FROZEN_TIME. The ok button checks
 * the code and both password entries, then calls resetPsw and goes back when obj comes back set.
 * Both steps hand a DataLoader to loadingData, and the ProgressHandler passed to the loader
 * decides success from obj.
 */
package com.norsato.tcm.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class RetrievePswActivity extends BaseActivity implements View.OnClickListener {

	private EditText pswText;
	private EditText psw2Text;
	private Button okBtn;
	private EditText phoneText;
	private EditText codeText;
	private Button sendBtn;
	
	/**
	 * Delay in milliseconds before the send button is re-enabled: 300000 ms is 5 minutes.
	 */
	private static final int FROZEN_TIME = 300000;
	private String tel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_psw);
		fillViews();
	}
	
	private void fillViews() {
		initTopBar(R.string.retrieve_psw);
		sendBtn = (Button) findViewById(R.retrieve.send_code);
		backBtn.setText(R.string.cancel);
		phoneText = (EditText) findViewById(R.retrieve.phone);
		codeText = (EditText) findViewById(R.retrieve.code);
		pswText = (EditText) findViewById(R.retrieve.psw);
		psw2Text = (EditText) findViewById(R.retrieve.psw_sec);
		okBtn = (Button) findViewById(R.retrieve.ok);
		okBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.retrieve.send_code) {
			final String phone = phoneText.getText().toString();
			if (!ValidateUtils.isPhone(this, phone)) {
				return;
			}
			DataLoader loader = new DataLoader(handler) {
				@Override
				public void load() throws ClientProtocolException,
						InterruptedIOException, IOException, JSONException,
						ServerExeption {
					IUserService service = new UserServiceImpl(myApp);
					User user = new User();
					user.setTel(phone);
					// Only records the phone; the ok path rereads tel from the phone field, so a
					// reset uses whatever number is entered then, not necessarily this one.
					tel = phone;
					// If this throws, obj stays unset and fetchSuc reports failure, so the button
					// is not frozen.
					service.retrieveValidcode(user);
					obj = user;
				}
			};
			loadingData(loader);
		} else if (v.getId() == R.retrieve.ok) {
			final String securityCode = codeText.getText().toString();
			final String psw = pswText.getText().toString();
			final String psw2 = psw2Text.getText().toString();
			// Read fresh from the field so a reset works without sending a code in this session
			// first.
			tel = phoneText.getText().toString();
			// Each check below returns early when it fails, so resetPsw is reached only with a
			// non-empty code and two matching, valid passwords.
			if (ValidateUtils.isNull(this, R.string.security_code, securityCode)) {
				return;
			}
			if (!ValidateUtils.isPsw(this, psw, R.string.psw)) {
				return;
			}
			if (!ValidateUtils.pswAgreed(this, psw, psw2)) {
				return;
			}
			ProgressHandler sucHandler = new ProgressHandler() {
				@Override
				public boolean fetchSuc() {
					// obj is set only after resetPsw returns without throwing, so a non-null obj
					// means the reset went through.
					return obj != null;
				}

				@Override
				public void afterLoading() {
					Toast.makeText(RetrievePswActivity.this, R.string.save_suc, Toast.LENGTH_SHORT).show();
					back();
				}
			};
			DataLoader sucLoader = new DataLoader(sucHandler) {
				@Override
				public void load() throws ClientProtocolException,
						InterruptedIOException, IOException, JSONException,
						ServerExeption {
					User user = new User();
					user.setPsw(psw);
					user.setTel(tel);
					IUserService service = new UserServiceImpl(myApp);
					service.resetPsw(user, securityCode);
					obj = user;
				}
			};
			loadingData(sucLoader);
		}
	}
	
	@Override
	public void setParameters() {
		inGroup = true;
	}
	
	/**
	 * Handler for the send-code loader; besides the loading callbacks it also receives the
	 * btn_enable message posted from the timer thread.
	 */
	ProgressHandler handler = new ProgressHandler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The timer task posts this message instead of touching the button, because Android
			// views may only be changed on the thread that owns them.
			if (msg.what == R.msg.btn_enable) {
				sendBtn.setEnabled(true);
			} else {
				super.handleMessage(msg);
			}
		}

		@Override
		public boolean fetchSuc() {
			return obj != null;
		}

		@Override
		public void afterLoading() {
			sendBtn.setEnabled(false);
			// Clears the result so a later fetchSuc on this handler starts from null.
			obj = null;
			// re-enable the send button once the freeze period has passed
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					sendEmptyMessage(R.msg.btn_enable);
					// its one task done, the timer's thread ends
					timer.cancel();
				}
				
			}, FROZEN_TIME);
		}
	};
}
