/*
 * Reloads the stored user when the broadcast arrives and puts it into MyApplication. If a user
 * exists and PollingService is not running, it starts that service again, and also starts
 * PollingBillService when a preference flag shows the last bill poll did not finish.
 */
package com.norsato.tcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.PollingBillService;
import com.norsato.tcm.service.PollingService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;

public class RestartBroadcastReceiver extends BroadcastReceiver {
	private String TAG = "PollingBillService";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.v(TAG, "RestartBroadcastReceiver onReceive");
		MyApplication myApp = (MyApplication) context.getApplicationContext();
		IUserService userService = new UserServiceImpl(myApp);
		User u = userService.LoadUserInfo();
		// A null user means nobody is stored, so nothing is started.
		if (u != null) {
			MyApplication.user = u;
			if (!ContextUtils.isServiceBooted(PollingService.class.getName(), context)) {
				context.startService(new Intent(context, PollingService.class));
				// Read only when PollingService had to be restarted; if the flag is unset, the
				// default false skips PollingBillService.
				boolean isRunning = context.getSharedPreferences("norsato", Context.MODE_PRIVATE).getBoolean("poll_bill_not_finished", false);
				LogUtils.v(TAG, "poling bill on destory : running : " + isRunning);
				if (isRunning) {
					context.startService(new Intent(context, PollingBillService.class));
				}
			}
		}
	}
}
