/*
 * Shows a swipeable intro of three full-screen image pages followed by an end page whose image
 * opens the entrance screen. Touches on the activity go to a gesture detector. Its fling callback
 * moves the flipper one page left or right and keeps currentIndex in step with the shown child,
 * and the other gesture callbacks do nothing.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.norsato.tcm.R;

/**
 * 安装连接 欢迎页
 */
public class InstructionActivity extends BaseActivity {
	// 手指向左手动的距离能超过max值, 即判定为向左滑动
	private static final int FLING_MIN_DISTANCE = 120;
	// 手指移动的速度超过min值, 视为有效滑动
	private static final int FLING_MIN_VELOCITY = 200;
	// viewFlipper的游标
	private int currentIndex;
	private GestureDetector detector;
	/** 欢迎引导页背景图播放器 */
	private ViewFlipper viewFlipper;
	// 背景图片
	private static final int[] IMAGES = { R.drawable.az01, R.drawable.az02, R.drawable.az03 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruction);
		viewFlipper = (ViewFlipper) findViewById(R.instruction.viewFlipper);
		initViewFlipper();
		// 注册手势监听器
		detector = new GestureDetector(new GestureDetector.OnGestureListener() {
			/**
			 * @描述：左右滑动切换页面
			 */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only horizontal distance is tested: a fling from x=400 to x=250 gives 150, more
				// than 120, so it moves forward, while 250 to 400 gives -150 and moves back;
				// anything within 120 either way is not consumed.
				boolean consumed = false;
				// 检测是否符合从右到左切换的条件
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
					consumed = true;
					// currentIndex runs from 0 to IMAGES.length, that is 0 to 3 over the four
					// children, so showNext never wraps from the end page back to the first image.
					if (currentIndex < IMAGES.length) {
						currentIndex++;
						viewFlipper.setInAnimation(AnimationUtils.loadAnimation(InstructionActivity.this,
								R.anim.push_left_in));
						viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(InstructionActivity.this,
								R.anim.push_left_out));

						viewFlipper.showNext();
					}
				}
				// 检测是否符合从左到右切换的条件
				else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
					consumed = true;
					// Stops at the first image so showPrevious never wraps around to the end page.
					if (currentIndex > 0) {
						currentIndex--;
						viewFlipper.setInAnimation(AnimationUtils.loadAnimation(InstructionActivity.this,
								R.anim.push_right_in));
						viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(InstructionActivity.this,
								R.anim.push_right_out));
						viewFlipper.showPrevious();
					}
				}
				return consumed;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		});
	}

	/** 处理 欢迎页背景图片顺序 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 让GestureDetector响应触碰事件
		return detector.onTouchEvent(event);
	}

	/** 欢迎引导页 背景图片和 最后的按钮View */
	private void initViewFlipper() {
		// 动态添加ViewFlipper的图像
		for (int i = 0; i < IMAGES.length; i++) {
			View view = new View(this);
			view.setBackgroundResource(IMAGES[i]);
			viewFlipper.addView(view);
		}
		// The end page is added last, so it sits at index IMAGES.length after the images.
		View v = LayoutInflater.from(this).inflate(R.layout.instruction_end, null);
		ImageView iv = (ImageView) v.findViewById(R.instruction.go);
		viewFlipper.addView(v);
		// This image is the only view given this activity as listener, so any onClick here opens
		// the entrance screen.
		iv.setOnClickListener(this);
	}
	
	@Override
	public void setParameters() {
		inGroup = false;
	}
	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, EntranceActivity.class));
	}

}
