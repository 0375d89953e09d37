/*
 * A plain ViewFlipper subclass with the constructors used by code and by layout inflation; it adds
 * no behavior.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * Flipper holding the pages of a tab group (R.tab.content in tab_content).
 */
public class MyViewFillper extends ViewFlipper {

	public MyViewFillper(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this constructor, passing the XML attributes.
	 */
	public MyViewFillper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
