/*
 * One no-argument hook that the implementer fills; nothing is passed in or returned.
 */
package com.norsato.tcm.util;

/**
 * Called back when the user declines the version update.
 */
public interface Callback {
	void call();
}
