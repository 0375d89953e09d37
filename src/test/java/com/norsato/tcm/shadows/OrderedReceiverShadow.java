/*
 * Makes broadcast results line up with deliveries. setPendingResult adds each result to a FIFO
 * queue instead of storing it. onReceive then moves the oldest queued result into the receiver's
 * mPendingResult field just before Robolectric's delivery runs, so each delivery finishes the
 * result that was queued for it. Both calls lock the queue, which is the only state they share.
 */
package com.norsato.tcm.shadows;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps one pending result per receiver, so two ordered broadcasts sent before either is delivered
 * overwrite each other's and the second delivery fails; this keeps them in order, as Android does.
 */
@Implements(BroadcastReceiver.class)
public class OrderedReceiverShadow extends ShadowBroadcastReceiver {
	@RealObject
	private BroadcastReceiver real;
	private final LinkedList<BroadcastReceiver.PendingResult> queued = new LinkedList<>();

	@Implementation
	protected void setPendingResult(BroadcastReceiver.PendingResult result) {
		synchronized (queued) {
			queued.add(result);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		synchronized (queued) {
			// poll() gives null on an empty queue, which clears the field rather than leaving an
			// already-finished result in it.
			ReflectionHelpers.setField(real, "mPendingResult", queued.poll());
		}
		super.onReceive(context, intent, abort);
	}
}
