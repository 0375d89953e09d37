/*
 * Shows a campaign's description and treatment text in two text views under a top bar, taken as-is
 * from the "des" and "treatment" intent extras.
 */
package com.norsato.tcm.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.norsato.tcm.R;

public class MarketingMerchantActivity extends BaseActivity {
	
	private TextView desText;
	private TextView treatmentText;
	
	@Override
	public void setParameters()
	{	
		// Leaves inGroup at its inherited value, unlike the grouped marketing screens.
		;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketing_merchant);
		
		fillViews();
	}

	private void fillViews(){
		
		initTopBar(R.string.marketing_des_treatment_sim);
				
		desText = (TextView) findViewById(R.home.marketing_merchant_des);
		treatmentText = (TextView) findViewById(R.home.marketing_merchant_treatment);
		desText.setText(getIntent().getStringExtra("des"));
		treatmentText.setText(getIntent().getStringExtra("treatment"));
	}
	
	
}
