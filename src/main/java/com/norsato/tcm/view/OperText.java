/*
 * An abstract TextView that registers itself as its own click listener and keeps the context,
 * group and transaction for subclasses. Subclasses supply onClick.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.domain.TransFeature;

/**
 * Operation label of a transaction row: a TextView that handles its own click.
 */
public abstract class OperText extends TextView implements View.OnClickListener {

	protected Context context;
	protected BaseGroup parent;
	protected TransFeature trans;

	public OperText(Context context, BaseGroup parent, TransFeature trans) {
		super(context);
		init(context, parent, trans);
	}

	/**
	 * @param style style resource applied to the label, e.g. R.style.MyButton
	 */
	public OperText(Context context, BaseGroup parent, TransFeature trans, int style) {
		// The four-argument TextView constructor takes the style as defStyleRes with no default
		// attribute, and it exists from API 21 onward.
		super(context, null, 0, style);
		init(context, parent, trans);
	}

	private void init(Context context, BaseGroup parent, TransFeature trans) {
		this.context = context;
		this.parent = parent;
		this.trans = trans;
		// Both constructors run init, so every subclass instance reacts to clicks without further
		// setup.
		setOnClickListener(this);
	}
}
