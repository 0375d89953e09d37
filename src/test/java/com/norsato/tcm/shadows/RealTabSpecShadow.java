package com.norsato.tcm.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Pass-through: lets Android's own TabSpec code run. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
