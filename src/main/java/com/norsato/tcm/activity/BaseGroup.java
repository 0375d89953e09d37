/*
 * Hosts the screens of one tab as child activities whose views are stacked inside
 * containerFlipper, while a TabStack of activity ids mirrors that stack. The switchActivity
 * overloads, back and the toActivity methods each start or destroy child activities through the
 * LocalActivityManager, then add or remove flipper views and push or pop ids so the two stacks
 * stay in step. lastActivity records the activity that last requested a switch, so repeated
 * requests from it are ignored until back or popSome clears it. Every group registers itself with
 * MyApplication in onCreate and unregisters in onDestroy.
 */
package com.norsato.tcm.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.TabStack;
import com.norsato.tcm.service.IBindService;
import com.norsato.tcm.service.impl.BindServiceImpl;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.view.MyViewFillper;

/**
 * 所有界面ActivityGroup的基类，里面封装了一些通用的方法
 * 
 */
public class BaseGroup extends ActivityGroup {
	/**
	 * Id of the activity being switched to; every navigation path overwrites it before use.
	 */
	private String toId;// 要去的activity的id
	public TabStack stack = new TabStack();// 栈结构，放activity的id
	public static final int DIALOG_INSURE = 2;
	/**
	 * Reports the client-side login state: a logged-out broadcast falls back to the unlogin
	 * screen, and subclasses decide where a login leads.
	 */
	protected BroadcastReceiver loginReceiver;
	protected MyApplication myApp;

	public int getIndex() {
		return index;
	}

	protected int index;// 记录自己是在第几个group
	public MyViewFillper containerFlipper;// 里面的界面在这个flipper里面切换显示
	private static final String TAG = "BaseGroup";
	public TabActivity loginSucActivity;
	protected IBindService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getApplication();
		loginSucActivity = myApp.getActivity();
		service = new BindServiceImpl((MyApplication) getApplication());
		myApp.getActivities().add(this);
	}

	public MyApplication getMyApp() {
		return myApp;
	}

	protected void registReceiver(BroadcastReceiver receiver, String action) {
		IntentFilter mIntentFilter = new IntentFilter(action);
		registerReceiver(receiver, mIntentFilter);
	}

	/**
	 * 信息用户的监听器子类，去到哪个activity，子类实现
	 * 
	 */
	protected abstract class LoginReceiverBase extends BroadcastReceiver {
		public LoginReceiverBase() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.v(TAG, "receiver");
			if (MyApplication.logined()) {
				onLogin();
			} else {
				onLoginout();
			}
		}

		protected void onLoginout() {
			toUnloginActivity();
		}

		protected abstract void onLogin();
	};

	/**
	 * 标签切换时调用
	 */
	public void onGroupSwitch() {

	}

	/**
	 * 切换到另外一个Activity
	 * 
	 * @param id
	 *            activityID
	 * @param intent
	 * @param activity
	 *            当前Activity,看是不是上一个Activity，如果上一个是自己,则不跳
	 */

	public void switchActivity(String id, Intent intent, Activity activity) {
		switchActivity(id, intent, R.anim.push_left_in, R.anim.push_left_out,
				false, activity);
	}

	/**
	 * 切换到另外一个Activity
	 * 
	 * @param id
	 *            activityID
	 * @param intent
	 * @param activity
	 *            当前Activity,看是不是上一个Activity
	 */

	public void switchActivity(String id, Intent intent, int inAnimation,
			int outAnimation, Activity activity) {
		switchActivity(id, intent, inAnimation, outAnimation, false, activity);
	}

	public void setAnimation(int inAnimation, int outAnimation) {
		try {
			containerFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					inAnimation));
			containerFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					outAnimation));
		} catch (Resources.NotFoundException e) {
			containerFlipper.setInAnimation(null);
			containerFlipper.setOutAnimation(null);
		}
	}

	public View getView(String id, Intent intent) {

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 关闭在它上面的activity
		Window w = getLocalActivityManager().startActivity(id, intent);
		View v = w.getDecorView();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		v.setLayoutParams(param);
		return v;
	}

	public Activity lastActivity;

	/**
	 * Same as the switchActivity below, but also trims the stack back to fromId. Example: if
	 * getTheSumToPop(fromId) returns 3, sum is 2, so the two views just below the newly added one
	 * and the two matching ids are dropped.
	 */
	public void switchActivity(String id, String fromId, Intent intent,
			int inAnimation, int outAnimation, Activity activity) {
		// Only a change of requester, or no earlier requester, lets the switch go ahead; the same
		// activity asking twice is ignored.
		if (lastActivity == null || lastActivity != activity) {// 如果上一个不是自己
			if (stack.contains(id) && stack.top().equals(id)) { // 已经在最顶上，不跳
				return;
			}
			toId = id;
		} else {// 上一个就是自己，不跳
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 关闭在它上面的activity

		View v = getView(toId, intent);
		setAnimation(inAnimation, outAnimation);

		containerFlipper.addView(v);
		containerFlipper.showNext();

		int sum = stack.getTheSumToPop(fromId) - 1;// 要删除的数目

		for (int i = 0; i < sum; i++) {
			// 减2是因为要去的那个页面不需要失效（其实换成setDisplayedChild(index)设置显示就行，不需要删除）
			containerFlipper.removeViewAt(containerFlipper.getChildCount() - 2);
		}
		stack.popSome(sum);// 去除栈结构中失效的元素

		stack.push(id);// 加上当前的
		lastActivity = activity;
	}

	/**
	 * Synchronized so two switch requests on one group cannot interleave their stack and flipper
	 * edits. A BaseGroup caller bypasses the lastActivity guard, and a request for the id already
	 * on top does nothing.
	 */
	public synchronized void switchActivity(String id, Intent intent,
			int inAnimation, int outAnimation, boolean notfirst,
			Activity activity) {
		if (!(activity instanceof BaseGroup) && lastActivity != null
				&& lastActivity == activity) {
			return;
		}
		if (!stack.contains(id) || !stack.top().equals(id)) {// 不在最顶上才跳
			toId = id;
		} else {
			return;
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 关闭在它上面的activity

		View v = getView(id, intent);
		setAnimation(inAnimation, outAnimation);

		containerFlipper.addView(v);
		containerFlipper.showNext();
		// With notfirst the stack is first reduced through popSome(id), and the flipper child at
		// the resulting stack size is removed before the new id is pushed.
		if (notfirst) {
			stack.popSome(id);
			containerFlipper.removeViewAt(stack.size());
		}

		stack.push(id);
		LogUtils.v(TAG, "pust:" + id);
		lastActivity = activity;
	}

	/**
	 * 回退到上一个activity
	 */
	public void back(boolean autoHide) {
		// With a single child there is nothing to go back to, so the exit confirmation dialog is
		// shown instead.
		if (containerFlipper.getChildCount() > 1) {
			containerFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			containerFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			// The child at displayedChild-1 is the screen about to reappear; its ViewGroup is
			// passed to ContextUtils.invalidateEdit before it shows.
			if (autoHide) {
				View v = containerFlipper.getChildAt(containerFlipper
						.getDisplayedChild() - 1);
				if (v instanceof ViewGroup) {
					ContextUtils.invalidateEdit((ViewGroup) v);
				}
			}
			String id = stack.top();
			stack.pop();
			// After the pop, top is the id of the screen now returning, or null when the stack is
			// empty; that activity is restarted after the departing one is destroyed.
			toId = stack.top(); // stack的top就是上一个activityID

			containerFlipper.showPrevious();
			if (toId != null) {
				destroyWithStartNew(id, toId);
			} else {
				destroyWithStartNew(id, null);
			}
			// Example: with 3 children showing index 2, showPrevious shows index 1 and this
			// removes index 2, the screen just left.
			containerFlipper.removeViewAt(containerFlipper.getChildCount() - 1);
			// Cleared so the next switch from any activity, including the one just shown, is
			// accepted.
			lastActivity = null;
		} else {// 否则弹出确认对话框
			showDialog(DIALOG_INSURE);

		}

	}

	/**
	 * 跳转到Activity，同时销毁其他Activity.
	 */
	protected void toActivityAfterClearAllActivities(String id, Intent intent,
			int inAnimataion, int outAnimation) {
		// Every stacked child activity is destroyed before the target starts, so only the new
		// screen survives.
		for (String s : stack.getAll()) {
			destory(s);
		}
		View v = getView(id, intent);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The target view may still hang off an earlier parent, which addView would reject.
		if (v.getParent() != null) {// 有可能登陆页面不是第一次显示
			ViewGroup vg = (ViewGroup) v.getParent();
			vg.removeView(v);
		}
		containerFlipper.addView(v);

		setAnimation(inAnimataion, outAnimation);

		toId = id;
		containerFlipper.showNext();

		stack.clear();
		stack.push(id);
		// Example: 3 old children plus the new one give 4; count is 3, and removing index 0 three
		// times leaves only the new view.
		int count = containerFlipper.getChildCount() - 1;
		for (int i = 0; i < count; i++) {
			containerFlipper.removeViewAt(0);
		}
	}

	/**
	 * destory stack中最上面的一个activity,push要跳转的id
	 * 
	 * @param id
	 *            要跳往的activityid
	 * @param intent
	 * @param inAnimataion
	 * @param outAnimation
	 */
	public void toActivityWithNotAddThis(String id, Intent intent,
			int inAnimataion, int outAnimation) {
		// Replaces the top screen: the new view goes on, the view beneath it is removed, and the
		// old top id is destroyed and swapped for id on the stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View v = getView(id, intent);

		if (v.getParent() != null) {
			ViewGroup vg = (ViewGroup) v.getParent();
			vg.removeView(v);
		}
		containerFlipper.addView(v);

		setAnimation(inAnimataion, outAnimation);

		toId = id;
		containerFlipper.showNext();

		containerFlipper.removeViewAt(containerFlipper.getChildCount() - 2);
		String toDestory = stack.top();
		destory(toDestory);
		stack.pop();
		stack.push(id);
	}

	/**
	 * 如果在activity按了后退键，应该到group这里来，再到当前显示页面的activity,因为activity有些要处理按键.比如弹窗的时候在activity弹
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is forwarded to the shown child, so it can close its own popups first;
		// other keys, or no current child, go to the group itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getCurrentActivity() != null)
				return getCurrentActivity().onKeyDown(event.getKeyCode(), event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 触摸事件同上
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtils.i(TAG, "onTouchEvent");
		if (getCurrentActivity() != null)
			return getCurrentActivity().onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * 销毁 点昨天跳到前天
	 * 
	 * @param id
	 */
	public void popSome(String id) {
		// Returns to id by removing, for each of the sum-1 ids above it, the view under the top
		// and destroying that activity, restarting id after each destroy.
		int sum = stack.getTheSumToPop(id);
		String[] toDestory = stack.getTops(sum - 1);
		for (int i = 0; i < sum - 1; i++) {
			containerFlipper.removeViewAt(containerFlipper.getChildCount() - 2);
			destroyWithStartNew(toDestory[i], id);
		}

		containerFlipper.setDisplayedChild(containerFlipper.getChildCount() - 1);// 回到最上面的页面
		lastActivity = null;// 只要群组跳，都将lastActivity设成null,不判断上一个是不是自己.	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog ids come from R.dialog; unknown ids fall through to the base implementation.
		if (id == R.dialog.progress) {
			dialog = ContextUtils.buildMyProgressDialog(this, false);
		} else if (id == R.dialog.goto_setting) {
			dialog = ContextUtils.buildConfirmDialog(false, this);
			Button posBtn = (Button) dialog.findViewById(R.dialog.pos);
			posBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system security settings; the result arrives with
					// R.code.requestcode_goto_setting.
					Intent mIntent = new Intent("android.settings.SECURITY_SETTINGS");
					startActivityForResult(mIntent,
					        R.code.requestcode_goto_setting);
					dismissDialog(R.dialog.goto_setting);
				}

			});

			((TextView) dialog.findViewById(R.dialog.msg))
					.setText(R.string.dialog_msg_goto_setting);
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Switches tabs through the TabActivity, then rewinds the now current group to toId and
	 * reopens it with notfirst set; groups must already hold a group at the index getCurGroup()
	 * returns.
	 */
	public void skipTo(int index, String toId, Intent intent,
			Activity activity) {
		loginSucActivity.switchActivity(index);
		groups[loginSucActivity.getCurGroup()].popSome(toId);
		groups[loginSucActivity.getCurGroup()].switchActivity(toId, intent,
				R.anim.push_right_in, R.anim.push_right_out, true, activity);
	}

	/**
	 * One slot per tab, shared by all groups; nothing in this class writes to it.
	 */
	protected static BaseGroup[] groups = new BaseGroup[5];

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myApp.getActivities().remove(this);
	}

	protected void toUnloginActivity() {
		Intent intent = new Intent(this, UnloginActivity.class);
		toActivityAfterClearAllActivities(
				"account_unlogin",			
				intent,
				R.anim.push_in_alpha,
				R.anim.push_out_alpha);
	}

	public void destroyWithStartNew(String id, String startId) {
		LogUtils.v(TAG, "destory: " + id + ",preId:"+startId);
		LocalActivityManager activityManager = this.getLocalActivityManager();
		destory(id);
		// The surviving activity is restarted with its own intent, its flags replaced by
		// SINGLE_TOP so the existing instance is reused instead of being recreated.
		if (startId != null && activityManager.getActivity(startId) != null) {
			Intent intent = activityManager.getActivity(startId).getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activityManager.startActivity(startId, intent);
		}
	}

	private void destory(String id) {
		// The second argument true also finishes the activity, not only its window.
		this.getLocalActivityManager().destroyActivity(id, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume so MobclickAgent sees each time the group is visible.
		MobclickAgent.onPause(this);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Shows or hides the bottom tab bar of the TabActivity held by MyApplication.
	 */
	TabActivity.BottomBarSwitcher switcher = new TabActivity.BottomBarSwitcher() {
		@Override
		public void show() {
			myApp.getActivity().getTabBar().setVisibility(View.VISIBLE);
		    LogUtils.v(TAG, "show");
		}

		@Override
		public void hidden() {
			myApp.getActivity().getTabBar().setVisibility(View.GONE);
			LogUtils.v(TAG, "hidden");
		}
	};
	
}
