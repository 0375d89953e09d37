/*
 * Shadows Activity so that getParent reads the framework's own mParent field, and showDialog runs
 * onPrepareDialog on an already-created dialog before showing it again; the ActivityGroup and
 * TabActivity shadows here inherit both.
 */
package com.norsato.tcm.shadows;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Lets pages embedded in a tab group reach their group (Robolectric answers getParent() with null),
 * and prepares a managed dialog each time it is shown, as Android does.
 */
@Implements(Activity.class)
public class RealActivityShadow extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(real, "mParent");
	}

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		// A null dialog means this id has not been shown yet, so Robolectric's own showDialog
		// handles that first show.
		if (dialog == null) {
			return super.showDialog(id, args);
		}
		// Called through reflection because onPrepareDialog is protected; the lookup on
		// Activity.class still dispatches to a subclass override.
		ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}
}
