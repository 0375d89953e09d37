/*
 * Lets the user enter an invite code for a marketing campaign and submit it for the marketing_id
 * and merchant_id passed in the launching intent. Tapping next with an empty field opens a confirm
 * dialog whose positive button moves straight to MarketingShowActivity. Otherwise the loader
 * submits the code in the background, and the handler moves on only if the service returned true.
 * Both paths replace this screen through getGroup() with the same slide animation.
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
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMarketingService;
import com.norsato.tcm.service.impl.MarketingServiceImpl;
import com.norsato.tcm.util.VersionException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class MarketingCodeActivity extends BaseActivity {
	
	protected static final String TAG = "MarketingCodeActivity";
	
	private EditText codeEdit;
	private Button nextBtn; 
	private String marketingId;
	private String merchantId;
	
	@Override
	public void setParameters()
	{	
		// Sets the inherited inGroup flag; this screen navigates through getGroup().
		this.inGroup=true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketingcode);
		Intent intent = getIntent();
		marketingId = intent.getStringExtra("marketing_id");
		merchantId = intent.getStringExtra("merchant_id");
		fillViews();
	}
	
	private void fillViews(){
		
		initTopBar(R.string.marketing);
		
		nextBtn = (Button) findViewById(R.home.marketing_next);
		nextBtn.setOnClickListener(this);
		
		codeEdit = (EditText) findViewById(R.home.marketing_code);
	}
	
	@Override
	public void onClick(View v){
		if (v.getId() == R.home.marketing_next) {
			
			String code=codeEdit.getText().toString();
			// An empty entry never reaches the service; the dialog asks for a code instead.
			if(code==null || "".equals(code)){
				showDialog(R.dialog.confirm);			
			}else{				
				// The code is not passed from here; load() reads it again from the field.
				loadingData(loader);
			}
			
		}  else if (v.getId() == R.dialog.pos) {
			Intent intent = new Intent(this, MarketingShowActivity.class);
			intent.putExtra("marketing_id", marketingId);				
			getGroup().toActivityWithNotAddThis("home_marketing_show", intent,R.anim.push_left_in, R.anim.push_left_out);			
		}else {
			super.onClick(v);
		}		
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = super.onCreateDialog(id);
		if (id == R.dialog.confirm) {
			((TextView) d.findViewById(R.dialog.msg))
			.setText(R.string.no_input_code);
			Button posBtn = (Button) d.findViewById(R.dialog.pos);
			posBtn.setOnClickListener(this);
		} 
		return d;
	}
	
	/**
	 * Declared before loader because field initializers run in textual order; swapping them would
	 * hand the loader a null handler.
	 */
	private BaseActivity.ProgressHandler handler = new BaseActivity.ProgressHandler()
	{
		protected boolean fetchSuc() {
			return obj!=null;
		}
		@Override
		protected void afterLoading()
		{			
			// obj holds the Boolean returned by submitInviteCode; a false result leaves the user
			// on this screen.
			if((Boolean) obj){
				Intent intent = new Intent(MarketingCodeActivity.this, MarketingShowActivity.class);
				intent.putExtra("marketing_id", marketingId);				
				getGroup().toActivityWithNotAddThis("home_marketing_show", intent,R.anim.push_left_in, R.anim.push_left_out);				
			}			
		}		
	};
		
	private BaseActivity.DataLoader loader = new BaseActivity.DataLoader(
			handler) {		
		public void load() throws ClientProtocolException, IOException,XmlPullParserException, ServerExeption, VersionException, JSONException 
		{
			IMarketingService service = new MarketingServiceImpl(myApp);
			obj = service.submitInviteCode(marketingId, merchantId, codeEdit.getText().toString());
																
		}
	};
	
}
