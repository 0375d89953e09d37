/*
 * A plain Gallery subclass with the constructors used by code and by layout inflation; it adds no
 * behavior.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery of the discount detail images (R.discount.detail_group in discount_detail).
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this constructor, passing the XML attributes.
	 */
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
