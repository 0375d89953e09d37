// Stand-in for com.baidu.location.LocationClient (Baidu location SDK). There is no location device:
// the fix is the city in the system property tcm.location.city (default 上海市) at tcm.location.x /
// tcm.location.y (longitude / latitude), handed to the listeners on the main thread in the SDK's
// JSON form {"content":{"addr":{"city":..},"point":{"x":..,"y":..}}}. An empty city means no fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ReceiveListener> listeners = new ArrayList<ReceiveListener>();
	private volatile boolean started;

	public LocationClient(Context context) {
	}

	// mode, coordinate type, interval and address type do not change the fix given here
	public void setServiceMode(LocServiceMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setTimeSpan(int timeSpan) {
	}

	public void setAddrType(String addrType) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public void addRecerveListener(ReceiveListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeLocationChangedLiteners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	/** Asks for one fix: 0 when requested, 1 when not started, 2 without a listener. */
	public int getLocation() {
		if (!started)
			return 1;
		synchronized (listeners) {
			if (listeners.isEmpty())
				return 2;
		}
		String city = System.getProperty("tcm.location.city", "上海市");
		final String json = city.length() == 0 ? "{\"result\":{\"error\":\"167\"}}"
				: "{\"content\":{\"addr\":{\"city\":" + JSONObject.quote(city) + "},\"point\":{\"x\":"
						+ System.getProperty("tcm.location.x", "121.473701") + ",\"y\":"
						+ System.getProperty("tcm.location.y", "31.230416") + "}}}";
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<ReceiveListener> copy;
				synchronized (listeners) {
					copy = new ArrayList<ReceiveListener>(listeners);
				}
				if (started)
					for (ReceiveListener listener : copy)
						listener.onReceive(json);
			}
		});
		return 0;
	}
}
