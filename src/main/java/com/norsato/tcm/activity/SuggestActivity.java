/*
 * Collects free-text feedback, with a counter showing how many of MAX_SIZE characters remain, and
 * sends it through UserServiceImpl.feedback when the top bar's second button is pressed. The
 * DataLoader sets obj to true only after feedback returns without throwing; the ProgressHandler
 * treats that as success and shows a confirm dialog. Pressing that dialog's positive button closes
 * it and goes back. setParameters turns on the second top-bar button with the send label.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Grade;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.ValidateUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SuggestActivity extends BaseActivity {

	/**
	 * Shown as the starting count and reduced by the text length. If the layout allows longer
	 * text, the counter goes negative: 205 characters shows -5.
	 */
	private static final int MAX_SIZE = 200;
	private EditText contentEdit;	//内容
	private TextView remainText;	//数字，200
	private Grade grade;
	private User user;
	
	ProgressHandler handler=new ProgressHandler(){
		public boolean fetchSuc() {
			return obj!=null;
		}

		public void afterLoading() {
			showDialog(R.dialog.confirm_no_nav);
		}
	};

	DataLoader loader=new DataLoader(handler){
		public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
			IUserService service=new UserServiceImpl(myApp);
			service.feedback(user,grade);
			// Reached only when feedback did not throw, so a non-null obj marks a suggestion that
			// was sent.
			obj=true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_grade);
		
		fillViews();
	}

	private void fillViews() {
		initTopBar(R.string.more_suggest);
		contentEdit=(EditText)this.findViewById(R.grade.content);
		remainText=(TextView)this.findViewById(R.grade.content_num);
		remainText.setText(String.valueOf(MAX_SIZE));
		contentEdit.addTextChangedListener(new TextWatcher(){

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				SuggestActivity.this.remainText.setText(String.valueOf(MAX_SIZE-s.length()));
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.top.btn2){
			// A fresh Grade and User are made on each press; only the suggestion text is set, and
			// the User goes out with nothing set on it.
			grade=new Grade();
			user=new User();
			String content=contentEdit.getText().toString();
			
			grade.setSuggestion(content);
			// Loading starts only when ValidateUtils.isNull returns false for the content; the
			// content label and the not-null message are handed to it.
			if(!ValidateUtils.isNull(this, R.string.more_grade_content_label, content, getString(R.string.more_grade_content_notnull))){
				loadingData(loader);
			}
		}else if(v.getId()==R.dialog.pos){
			dismissDialog(R.dialog.confirm_no_nav);
			back();
		}else{
			// Any other id falls through to BaseActivity's click handling.
			super.onClick(v);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The base dialog is reused, but its positive button is wired to this activity's onClick
		// and its message set to the suggestion text. Managed dialogs are created once per id, so
		// this setup carries over to later shows.
		if(id==R.dialog.confirm_no_nav){
			dialog=super.onCreateDialog(id);
			dialog.findViewById(R.dialog.pos).setOnClickListener(this);
			((TextView)dialog.findViewById(R.dialog.msg)).setText(R.string.dialog_msg_suggest);
		}else{
			dialog=super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	public void setParameters() {
		hasBtn2=true;
		btn2Text=getString(R.string.send);
	}
	

}
