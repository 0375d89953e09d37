/*
 * Binds a card. The user enters a card number and a code, both are checked, and a DataLoader that
 * calls the bind service is handed to loadingData. The handler counts any non-null result as
 * success and then shows the confirm dialog, whose message onPrepareDialog picks from the Boolean
 * result. Pressing the dialog's button closes it, broadcasts a refresh when a merchantId was
 * given, and goes back.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IBindService;
import com.norsato.tcm.service.impl.BindServiceImpl;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 绑定卡: binds a card by its number and validation code. Opened from my cards, or from a
 * member merchant's detail with "merchantId".
 */
public class BindActivity extends BaseActivity {

	private EditText cardEdit;
	private EditText codeEdit;
	private Button bindBtn;
	/** set when opened from a member merchant's detail */
	private String merchantId;

	@Override
	public void setParameters() {
		inGroup = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind);
		// This is null when the intent has no extra. It is passed to the bind service and decides
		// whether the refresh broadcast is sent.
		merchantId = getIntent().getStringExtra("merchantId");
		fillViews();
	}

	private void fillViews() {
		initTopBar(R.string.bind);
		cardEdit = (EditText) findViewById(R.bind.card);
		codeEdit = (EditText) findViewById(R.bind.code);
		bindBtn = (Button) findViewById(R.bind.bind);
		// The activity is the click listener for both the bind button and the dialog button, so
		// onClick tells them apart by view id.
		bindBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.bind.bind) {
			bind();
		} else if (v.getId() == R.dialog.pos) {
			dismissDialog(R.dialog.confirm_no_nav);
			// the merchant detail and the member list close and refresh on this
			if (merchantId != null) {
				sendBroadcast(new Intent("action_norsato_receiver_bind_or_get"));
			}
			back();
		} else {
			// Any other id is left to BaseActivity's handling.
			super.onClick(v);
		}
	}

	private void bind() {
		String cardNum = cardEdit.getText().toString();
		String code = codeEdit.getText().toString();
		// The request is made only when the card number passes the check and the code is not
		// empty. Otherwise nothing is sent.
		if (ValidateUtils.isCardNum(this, cardNum) && !ValidateUtils.isNull(this, R.string.code, code)) {
			// card is final so that the anonymous loader can read it.
			final Card card = new Card(cardNum);
			card.setValidCode(code);
			DataLoader loader = new DataLoader(handler) {
				@Override
				public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
					IBindService service = new BindServiceImpl(myApp);
					// true: the card is activated
					obj = service.bind(card, merchantId);
				}
			};
			loadingData(loader);
		}
	}

	ProgressHandler handler = new ProgressHandler() {
		@Override
		public boolean fetchSuc() {
			// Any non-null result counts as success, whether or not the card was activated.
			return obj != null;
		}

		@Override
		public void afterLoading() {
			// Android creates a dialog only once per id and then reuses it, so its text is set in
			// onPrepareDialog each time it is shown.
			showDialog(R.dialog.confirm_no_nav);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class builds the dialog. Only the title and the button listener are added here,
		// once for each dialog instance.
		Dialog dialog = super.onCreateDialog(id);
		if (id == R.dialog.confirm_no_nav) {
			((TextView) dialog.findViewById(R.dialog.title)).setText(R.string.app_name);
			dialog.findViewById(R.dialog.pos).setOnClickListener(this);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// True shows the plain success text. False shows the text for bound but not activated.
		if (id == R.dialog.confirm_no_nav) {
			// the result of the last bind
			((TextView) dialog.findViewById(R.dialog.msg)).setText((Boolean) obj ? R.string.bind_success
					: R.string.bind_success_noactivate);
		}
	}
}
