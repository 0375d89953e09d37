/*
 * Copies whether the device currently has a connected network into MyApplication's static
 * connectivity flag on every connectivity broadcast.
 */
package com.norsato.tcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norsato.tcm.util.LogUtils;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "BootupReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// A missing network-info extra counts as disconnected.
		boolean connected = ni != null && ni.isConnected();
        LogUtils.v(TAG, "connectivity has changed , connected :" + connected);
		MyApplication.setHasConnectivity(connected);
	}
}
