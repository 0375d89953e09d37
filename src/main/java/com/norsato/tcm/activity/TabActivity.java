/*
 * Main tab container: a bottom GridView of five icon-and-label buttons drives a TabHost that holds
 * one group activity per tab. switchActivity keeps the grid's focus, the current group index and
 * the shown tab in step. Broadcasts about bills, messages, coupons and cards only make the button
 * adapter redraw. On resume it refreshes the card verify code on a background thread when logged
 * in, marks the app as in front and shows a pending city-change dialog; onStop clears the in-front
 * flag. Other screens can hide or show the bottom bar through BottomBarSwitcher.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.service.IBindService;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.NorsaToConstant;
import com.norsato.tcm.view.TabBtnAdapter;

@SuppressWarnings("deprecation")
public class TabActivity extends android.app.TabActivity implements View.OnClickListener {

	private static final String TAG = "TabActivity";
	private TabHost mHost;
	private View tabBar;
	private GridView tabBtn;
	/**
	 * -1 matches no tab, so the first switchActivity call in onCreate always goes ahead.
	 */
	private int curGroup=-1;
	private TabBtnAdapter tabBtnAdapter;
	public View getTabBar() {
		return tabBar;
	}
	private MyApplication myApp;
	IBindService service;

	/**
	 * One receiver instance is registered under four filters; the single unregisterReceiver in
	 * onDestroy removes all of its registrations.
	 */
	private BroadcastReceiver refreshReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			tabBtnAdapter.notifyDataSetChanged();
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.v(TAG, "TabActivity onCreate");
		setContentView(LayoutInflater.from(this).inflate(R.layout.login_suc, null));

		registerReceiver(refreshReceiver, new IntentFilter("action_norsato_receiver_bill"));
		registerReceiver(refreshReceiver, new IntentFilter("action_norsato_receiver_msg"));
		registerReceiver(refreshReceiver, new IntentFilter("action_norsato_receiver_coupon"));
		registerReceiver(refreshReceiver, new IntentFilter("action_norsato_card"));
		
		myApp=(MyApplication)this.getApplication();
		// Stored on the application and added to its activity list; onDestroy removes it from the
		// list again.
		myApp.setActivity(this);
		myApp.getActivities().add(this);
		
		// fillViews must run before switchActivity, which calls tabBtnAdapter.SetFocus, and
		// setupIntent must add the tabs before one is selected.
		fillViews();

		setupIntent();

		switchActivity(NorsaToConstant.TabIds.TAB_ID_HOME);

	}
	


	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The verify-code fetch runs off the UI thread and any Throwable it raises is swallowed;
		// the log records only whether a cipher is set.
		new Thread(){
			@Override
			public void run() {
				if(MyApplication.logined()){
					try {
						ContextUtils.getCardVerifyCode(myApp);
					} catch (Throwable e) {
					}
					LogUtils.d(TAG, "Cipher is :"+(MyApplication.user.getCipher()!=null?"<set>":"null"));
				}
			}
			}.start();
		
		
		myApp.setOnFront(true);

		// The flag is cleared before the dialog is shown, so a later resume does not show it
		// again.
		if(myApp.cityChange){
			myApp.cityChange=false;
			myApp.showCityChangeDialog(myApp.getGpsCity());
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * Both arrays are in tab order 0 to 4 and must line up with the tags in switchActivity; their
	 * length sets the column count and the button width.
	 */
	int[] imgIds = new int[] { R.drawable.tab_ic_home, R.drawable.tab_ic_card, R.drawable.tab_ic_checkout,
            R.drawable.tab_ic_discount, R.drawable.tab_ic_more };
	int[] strIds = new int[]{R.string.tab_home,R.string.tab_member,R.string.tab_my_cards,R.string.tab_discount,R.string.tab_more};
	private void fillViews() {
		tabBar = this.findViewById(R.id.tab_bar);

		tabBtn=(GridView)findViewById(R.tab.gridview);
		tabBtn.setNumColumns(imgIds.length);
		tabBtn.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
		
		Display display=this.getWindowManager().getDefaultDisplay();
		// Each button gets an equal share of the display width, so 480 px across five tabs gives
		// 96 px each.
		int width=display.getWidth()/imgIds.length;
		tabBtnAdapter = new TabBtnAdapter(this, imgIds,width,strIds);
		tabBtn.setAdapter(tabBtnAdapter);
		tabBtn.setOnItemClickListener(new ItemClickEvent());
	}


	private void setupIntent() {
		this.mHost = this.getTabHost(); 
		// 创建一个TabHost
		final TabHost localTabHost = this.mHost; 
		localTabHost.setup();

		Intent homeIntent=new Intent(this,TabHomeGroup.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		localTabHost.addTab(buildTabSpec("tab_home", R.string.tab_home, homeIntent)); 
		
		Intent memberIntent=new Intent(this,TabMemberGroup.class);
		memberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		localTabHost.addTab(buildTabSpec("tab_member", R.string.tab_member, memberIntent)); 
		
		Intent InnerAccountIntent=new Intent(this,TabAccountBalanceGroup.class);
		InnerAccountIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		localTabHost.addTab(buildTabSpec("account_balance", R.string.tab_my_cards, InnerAccountIntent)); 
		
		Intent discountIntent=new Intent(this,TabDiscountGroup.class);
		discountIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		localTabHost.addTab(buildTabSpec("tab_discount", R.string.tab_discount, discountIntent)); 

		Intent moreIntent=new Intent(this,TabMoreGroup.class);
		moreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		localTabHost.addTab(buildTabSpec("tab_more", R.string.tab_more, moreIntent));

	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel,Intent content ) {
		return this.mHost.newTabSpec(tag).setIndicator(getString(resLabel)).setContent(content);
	}

	/**
	 * 切换tab标签，0~4根据tab排序
	 * @param id
	 */
	public void switchActivity(int id){
		// Tapping the current tab again does nothing. Otherwise the tab being left gets
		// onGroupSwitch before the new tab is selected, while getCurrentActivity still returns it.
		// An id outside the five cases still moves the focus and curGroup but leaves the shown tab
		// unchanged.
		if(id!=curGroup){
			tabBtnAdapter.SetFocus(id);
			((BaseGroup)this.getCurrentActivity()).onGroupSwitch();
			
			curGroup=id;
			switch (id) {
				case NorsaToConstant.TabIds.TAB_ID_HOME:
					mHost.setCurrentTabByTag("tab_home");
					break;
				case NorsaToConstant.TabIds.TAB_ID_MEMBER:
					mHost.setCurrentTabByTag("tab_member");
					break;
				case NorsaToConstant.TabIds.TAB_ID_ACCOUNT_BALANCE:
					mHost.setCurrentTabByTag("account_balance");
					break;
				case NorsaToConstant.TabIds.TAB_ID_DISCOUNT:
					mHost.setCurrentTabByTag("tab_discount");
					break;
				case NorsaToConstant.TabIds.TAB_ID_MORE:
					mHost.setCurrentTabByTag("tab_more");
					break;
			}
		}
	}
	public int getCurGroup() {
		return curGroup;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		myApp.getActivities().remove(this);
		unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		myApp.setOnFront(false);
	}
	
	public void onClick(View v) {
		// onCreateDialog gives the goto_setting dialog's positive button this id, so it is
		// recognised here; it opens the system security settings.
		if(v.getId()==R.dialog.goto_setting){
			Intent intent=new Intent(Settings.ACTION_SECURITY_SETTINGS );  
			startActivityForResult(intent, 0);
			dismissDialog(R.dialog.goto_setting);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id==R.dialog.goto_setting){
			dialog=ContextUtils.buildConfirmDialog(false,this);
			Button posBtn=(Button)dialog.findViewById(R.dialog.pos);
			posBtn.setOnClickListener(this);
			// Changing the button's id lets onClick tell it apart from other dialogs' positive
			// buttons.
			posBtn.setId(R.dialog.goto_setting);
			((TextView)dialog.findViewById(R.dialog.msg)).setText(R.string.dialog_msg_goto_setting);
		}else{
			dialog=super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * 点击底部按钮时切换到对应的tab
	 *
	 */
	class ItemClickEvent implements AdapterView.OnItemClickListener{

		/**
		 * Grid positions map straight to tab ids because the buttons are laid out in tab order.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switchActivity(position);
		}

	}

	public interface BottomBarSwitcher{
		void show();
		void hidden();
	}
	
	/**
	 * Default switcher that toggles the whole tab bar; GONE also frees the bar's space for the tab
	 * content.
	 */
	BottomBarSwitcher switcher=new BottomBarSwitcher(){

		public void show() {
			tabBar.setVisibility(View.VISIBLE);
		}

		public void hidden() {
			tabBar.setVisibility(View.GONE);
		}
		
	};

	/**
	 * Callers can pass their own switcher, and the log records its class name.
	 */
	public synchronized void hiddenBottomBar(BottomBarSwitcher switcher){
		switcher.hidden();
		LogUtils.v(TAG, "hiddenBottomBar"+switcher.getClass().getName());
	}

	public synchronized void hiddenBottomBar(){
		this.hiddenBottomBar(switcher);
	}
	public synchronized void showBottomBar(BottomBarSwitcher switcher){
		switcher.show();
		LogUtils.v(TAG, "showBottomBar"+switcher.getClass().getName());
	}

	public synchronized void showBottomBar(){
		this.showBottomBar(switcher);
	}

}
