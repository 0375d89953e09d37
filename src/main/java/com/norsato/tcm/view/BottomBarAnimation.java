/*
 * Vertical slide animation for a bottom bar. TYPE_IN moves the view from 400 pixels below up into
 * place, and TYPE_OUT moves it 400 pixels down. Both run for 200 ms with ease-in-out and keep the
 * final position.
 */
package com.norsato.tcm.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class BottomBarAnimation extends Animation{
	public static final int TYPE_IN = 0;
	public static final int TYPE_OUT = 1;
	private int type;	//动画类型
	private static final float HEIGHT = 400;
	
	public BottomBarAnimation(int type){
		this.type = type;
	}
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		setDuration(200);
		setFillAfter(true);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		switch (type) {
		case TYPE_IN:	//进入动画，由底部进入坐标
			// At interpolatedTime 0.25 the offset is 400*0.75 = 300, reaching 0 at the end.
			// Unknown types apply no translation.
			t.getMatrix().setTranslate(0, HEIGHT*(1-interpolatedTime));
			break;
		case TYPE_OUT:
			t.getMatrix().postTranslate(0, HEIGHT*interpolatedTime);
			break;
		default:
			break;
		}
	}
	
}
