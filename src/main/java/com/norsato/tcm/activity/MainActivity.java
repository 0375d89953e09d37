/*
 * Launch step: opens the entrance screen when the version service reports an upgrade, otherwise
 * the intro pages, then finishes itself.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.tcm.service.IVersionService;
import com.norsato.tcm.service.impl.VersionServiceImpl;

public class MainActivity extends BaseActivity {

	@Override
	public void setParameters() {
		inGroup = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IVersionService service = new VersionServiceImpl(myApp);
		if (service.isUpgraded()) {
			startActivity(new Intent(this,EntranceActivity.class));
		}else{
			startActivity(new Intent(this, InstructionActivity.class));
		}
		// Finishing means back doesn't return here.
		finish();
	}

}
