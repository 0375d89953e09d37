/*
 * Brings background polling back after a broadcast, but only for a user who has logged in before.
 * When no MQTT host is known yet, it first asks the version service for the latest version and
 * ignores any failure from that call. It then posts a message to its own Handler, which starts
 * PollingService unless it is already running.
 */
package com.norsato.tcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norsato.tcm.domain.Mqtt;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.IVersionService;
import com.norsato.tcm.service.PollingService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.service.impl.VersionServiceImpl;
import com.norsato.tcm.util.ContextUtils;

public class BootupReceiver extends BroadcastReceiver {
	private Context context;
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.msg.data_finished:
                {
					if (!ContextUtils.isServiceBooted(PollingService.class.getName(), context)) {
						context.startService(new Intent(context, PollingService.class));
					}
                }
                    break;
            }
        }
	};
	@Override
	public void onReceive(Context context, Intent intent) {
        // Kept in a field because the Handler only receives a message id and still needs a Context
        // to start the service.
        this.context = context;
		MyApplication myApp = (MyApplication) context.getApplicationContext();
		IUserService service = new UserServiceImpl(myApp);
		if(service.everLogined()) {
			if(Mqtt.getHost() == null) {
				IVersionService vService = new VersionServiceImpl(myApp);
				try {
					vService.getLastestVersion();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			handler.sendEmptyMessage(R.msg.data_finished);
		}
	}
}
