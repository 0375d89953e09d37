/*
 * Replaces the hidden static SDK-sandbox check with one that ignores its context and intent and
 * answers false, so no launched intent is treated as a sandbox activity.
 */
package com.norsato.tcm.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Activities started by a LocalActivityManager are never SDK-sandbox activities. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
		return false;
	}
}
