/*
 * A TextView drawn in R.color.blue with a full-width line of the same color along its bottom pixel
 * row, painted over the normal text.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norsato.tcm.R;

public class UnderLineTextView extends TextView {
	private Paint mPaint;

	public UnderLineTextView(Context context) {
		super(context);
		init();
	}

	public UnderLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The y value is getHeight() - 1 because getHeight() itself lies just past the last
		// drawable row.
		canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mPaint);
	}

	private void init() {
		int color = getContext().getResources().getColor(R.color.blue);
		mPaint = new Paint();
		mPaint.setColor(color);

		this.setTextColor(color);
	}
}
