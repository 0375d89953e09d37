package com.norsato.tcm.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Pass-through: lets Android's own TabHost code run. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
