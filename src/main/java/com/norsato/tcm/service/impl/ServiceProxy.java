/*
 * Every call through the proxy is first made by reflection on offlineImpl, and hasData judges its
 * result. If the result has data, it is returned and onlineImpl is called on a new thread. If not,
 * onlineImpl is called at once on the caller's thread. Errors from either online path go through
 * handleThrowable to the handler. Only a failed direct call is also kept in throwable, which each
 * call resets.
 */
package com.norsato.tcm.service.impl;

import android.os.Handler;
import android.os.Message;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.domain.TmpMerchantQueryResult;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IServiceProxy;
import com.norsato.tcm.util.LogUtils;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

/**
 * Serves a call from the offline (database) service first and refreshes it from the online one
 * in the background. When the offline side has nothing, the online call is made at once. A failed
 * online call is kept for getThrowable() and reported to the handler with arg1 == R.msg.from_proxy.
 */
public class ServiceProxy implements InvocationHandler, IServiceProxy {
	private static final String TAG = "ServiceProxy";

	private Object offlineImpl;
	private Object onlineImpl;
	private Handler handler;
	/**
	 * Only a failed direct online call sets this, so a background refresh failure reaches the
	 * handler but never shows here.
	 */
	private volatile Throwable throwable;

	public ServiceProxy(Object offlineImpl, Object onlineImpl, Handler handler) {
		this.offlineImpl = offlineImpl;
		this.onlineImpl = onlineImpl;
		this.handler = handler;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
		// toString, equals and hashCode are answered by this handler, not by either service.
		if (method.getDeclaringClass() == Object.class)
			return method.invoke(this, args);
		throwable = null;
		Object result = null;
		try {
			// A throwing offline call is only logged. result stays null, so the online service is
			// called directly.
			result = method.invoke(offlineImpl, args);
		} catch (Throwable t) {
			LogUtils.e(TAG, t);
		}
		if (hasData(result)) {
			// cached data goes back at once; the online service refreshes it and broadcasts
			new Thread() {
				@Override
				public void run() {
					try {
						Object fresh = method.invoke(onlineImpl, args);
						// the screens read only lists from a from_proxy message
						if (fresh instanceof List)
							Message.obtain(handler, R.msg.from_proxy, R.msg.from_proxy, 0, fresh).sendToTarget();
					} catch (Throwable t) {
						LogUtils.e(TAG, t);
						handleThrowable(unwrap(t), handler);
					}
				}
			}.start();
			return result;
		}
		try {
			return method.invoke(onlineImpl, args);
		} catch (Throwable t) {
			Throwable cause = unwrap(t);
			LogUtils.e(TAG, cause);
			throwable = cause;
			handleThrowable(cause, handler);
		}
		// Reached only after the online call failed. It returns the offline result, which may be
		// an empty list rather than null: an empty cached list comes back empty.
		return result;
	}

	// the failure of the service itself, not the reflection wrapper
	private static Throwable unwrap(Throwable t) {
		// Reflection wraps a service's own exception in InvocationTargetException. Unwrapping lets
		// handleThrowable still see, say, an IOException as one.
		return t instanceof InvocationTargetException ? t.getCause() : t;
	}

	private static boolean hasData(Object result) {
		if (result == null)
			return false;
		if (result instanceof Collection)
			return ((Collection<?>) result).size() > 0;
		if (result instanceof ExpandableObject)
			return ((ExpandableObject<?>) result).getGroupData() != null
					&& ((ExpandableObject<?>) result).getGroupData().size() > 0;
		if (result instanceof TmpMerchantQueryResult)
			return ((TmpMerchantQueryResult) result).getCurrent() != null
					&& ((TmpMerchantQueryResult) result).getCurrent().size() > 0;
		// Any other non-null result counts as data, so a single object or a boxed value from the
		// offline side is returned with only a background refresh.
		return true;
	}

	/**
	 * Maps the failure as BaseActivity.loadingData does; obj is always a text.
	 */
	@Override
	public void handleThrowable(Throwable ex, Handler handler) {
		// The fallback for anything neither an IOException nor a ServerExeption; a JSONException,
		// for example, ends up as error_xml.
		int what = R.msg.error_xml;
		String text = MyApplication.getContextString(R.string.exception_xml);
		if (ex instanceof IOException) {
			what = R.msg.error_net;
			text = MyApplication.getContextString(R.string.exception_net);
		} else if (ex instanceof ServerExeption) {
			what = R.msg.error_server;
			// A server error with no message keeps the generic text.
			if (ex.getMessage() != null)
				text = ex.getMessage();
		}
		handleThrowable(Message.obtain(null, what, text), handler);
	}

	@Override
	public void handleThrowable(Message msg, Handler handler) {
		// arg1 marks the message as coming from the proxy; what and obj are left as given.
		msg.arg1 = R.msg.from_proxy;
		handler.sendMessage(msg);
	}

}
