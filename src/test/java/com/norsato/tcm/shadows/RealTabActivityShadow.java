package com.norsato.tcm.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Pass-through: lets Android's own TabActivity code run. */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends RealActivityGroupShadow {
}
