/*
 * Shows the campaign rule text from the "rule" intent extra under a top bar titled with
 * marketing_rule_detail; nothing is fetched.
 */
package com.norsato.tcm.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.norsato.tcm.R;

public class MarketingRuleActivity extends BaseActivity {
	
	private TextView ruleText;
	
	@Override
	public void setParameters()
	{	
		// Leaves inGroup untouched, so this screen is not flagged as grouped.
		;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketing_rule);
		
		fillViews();
	}

	private void fillViews(){
		
		initTopBar(R.string.marketing_rule_detail);
				
		ruleText = (TextView) findViewById(R.home.marketing_rule);
		ruleText.setText(getIntent().getStringExtra("rule"));
	}
	
	
}
