/*
 * TextView that draws a gray horizontal line across its vertical middle, over the text like a
 * strikethrough, while hasLine is true. hasLine starts as true.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norsato.tcm.R;

/**
 * 带有中划线的TextView
 */
public class CrosslineTextView extends TextView {

    public CrosslineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private Paint mPaint;
    
    public CrosslineTextView(Context context) {
        super(context);
        init();
    }

    
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(hasLine){
	        canvas.drawLine(0, getHeight()/2, getWidth(), getHeight()/2, mPaint);
	        // Requests another draw from inside onDraw, so the view redraws continuously while the
	        // line is on.
	        invalidate();
		}
	}

	private boolean hasLine = true;
    
    /**
     * 初始化画笔和文字颜色
     */
	private void init() {
        int color = getContext().getResources().getColor(R.color.gray);
        mPaint = new Paint();
        mPaint.setTextSize(15);
        mPaint.setColor(color);
        setTextColor(color);
        
    }

	public boolean isHasLine() {
		return hasLine;
	}

	public void setHasLine(boolean hasLine) {
		// Does not invalidate; the change appears on the next redraw.
		this.hasLine = hasLine;
	}

	
	
}
