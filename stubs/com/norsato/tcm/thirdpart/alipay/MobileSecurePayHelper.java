// Stand-in for the payment SDK sample's MobileSecurePayHelper (Alipay mobile secure pay): only
// checks whether the pay app is installed; it offers no install.
package com.norsato.tcm.thirdpart.alipay;

import android.app.Activity;
import android.content.pm.PackageManager;

public class MobileSecurePayHelper {
	private Activity context;

	public MobileSecurePayHelper(Activity context) {
		this.context = context;
	}

	public boolean detectMobile_sp() {
		try {
			context.getPackageManager().getPackageInfo("com.alipay.android.app", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
