/*
 * Shows merchant description text from the "content" intent extra under a top bar; nothing is
 * fetched.
 */
package com.norsato.tcm.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.norsato.tcm.R;

public class MerchantDescriptionActivity extends  BaseActivity{
	private TextView desText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_description);
		fillViews();
	}

	private void fillViews() {
		initTopBar(R.string.merchant_description);
		desText = (TextView) findViewById(R.merchant.description_tx);
		String content = getIntent().getStringExtra("content");
		// Without the extra, the view keeps whatever text the layout gives it.
		if(content!=null)
			desText.setText(content);
	}
	
	@Override
	public void setParameters() {
		
	}
	
}
