/*
 * Declares throwable handling, from a Message or a Throwable, with a Handler.
 */
package com.norsato.tcm.service;

import android.os.Handler;
import android.os.Message;

public interface IServiceProxy {

	public void handleThrowable(Message msg, Handler handler);

	public void handleThrowable(Throwable ex, Handler handler);

}
