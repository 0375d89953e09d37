package com.norsato.tcm.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Pass-through: lets Android's own ActivityGroup code run. */
@Implements(ActivityGroup.class)
public class RealActivityGroupShadow extends RealActivityShadow {
}
