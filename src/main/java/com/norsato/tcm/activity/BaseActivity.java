/*
 * Base class for the app's screens. It builds a top bar whose first button and the back key both
 * go through back(), tracks whether the screen is in front, and shows or hides the parent group's
 * bottom bar on resume. loadingData runs a DataLoader on a background thread, turns each exception
 * type into a message code, and posts the code to the loader's ProgressHandler. That handler then
 * dismisses the progress dialog and calls afterLoading, noData or OnError. onCreate calls
 * setParameters before it reads inGroup, and initTopBar must run only after the button flags and
 * texts are set.
 */
package com.norsato.tcm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.exception.NoDataExeption;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.VersionException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseActivity extends Activity implements View.OnClickListener{
	
	private static final String TAG = "BaseActivity";
	
	/**
	 * Static list shared by every instance; only screens outside a group are added in onCreate and
	 * removed in onDestroy.
	 */
	protected static List<Activity> activities = new ArrayList<Activity>();
	
	/**
	 * Decides whether back(), the dialogs and the bottom bar go through the parent BaseGroup; the
	 * "test" intent extra turns it off in onCreate.
	 */
	protected boolean inGroup = true;//是否在group中
	
	private Thread loadThread;
	/**
	 * The load thread reads this after load() returns and sends its value with data_finished;
	 * onDestroy clears it.
	 */
	public Object obj;
	
	protected Button backBtn;
	protected Button forwardBtn;
	
	/**
	 * Read in onResume to decide whether the group's bottom bar is shown or hidden.
	 */
	protected boolean hasBottom;
	
	protected boolean hasBtn1 = true;// 默认有btn1
	protected boolean hasBtn2 = false;// 默认无btn2
	protected String btn1Text;
	protected String btn2Text;
	protected MyApplication myApp;
	protected TextView topView;
	/**
	 * Set by showProgressDialog; dismissProgressDialog and loadFail only act while it is true, so
	 * a second dismiss does nothing.
	 */
	private boolean showDialog;
	/**
	 * 是否可见
	 */
	protected boolean infront;
	
	public boolean isInGroup() {
		return inGroup;
	}
	
  protected boolean backWithInvalidate;
	/**
	 * 头部导航条初始化
	 * title
	 * 是否需要btn1,btn2，button text 设置之后才能初始化，所以应该在作相应
	 * 设置之后执行initTopBar方法
	 */
	protected void initTopBar(int title){
		String titleStr = getString(title);
		initTopBar(titleStr);
		
	}
	/**
	 * A button's visibility changes only when its flag is true. Both buttons get this activity as
	 * their click listener, but onClick here reacts only to btn1.
	 */
	protected void initTopBar(String title){
		topView = (TextView) findViewById(R.top.tx);
		backBtn = (Button) findViewById(R.top.btn1);
		forwardBtn = (Button) findViewById(R.top.btn2);
		if(hasBtn1){
			backBtn.setVisibility(View.VISIBLE);
			if(btn1Text != null){
				backBtn.setText(btn1Text);
			}
		}
		backBtn.setOnClickListener(this);
		if(hasBtn2){
			forwardBtn.setVisibility(View.VISIBLE);
			forwardBtn.setText(btn2Text);
		}
		if(title != null){
			topView.setText(title);
		}
		forwardBtn.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		if(v.getId() == R.top.btn1){
			back();
		}
		
	}
	
	/**
	 * Hides the soft keyboard first. In a group with more than one stacked screen it pops the
	 * group, passing backWithInvalidate; with one left it asks to exit the app; outside a group it
	 * just finishes.
	 */
	protected void back(){
	    closeInput();
		if(inGroup){
			if(getGroup().stack.size() > 1)
				getGroup().back(backWithInvalidate);
			else{
				showExitAppDialog();//退出
			}
		}else{
			finish();
		}
	}
	
	/**
	 * 拦截返回键，执行back()
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish never runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 重写系统搜索
	 */
	@Override
	public boolean onSearchRequested() {
		
		// Returns true without starting a search, so the search key does nothing.
		return true;
	}
	/**
	 * oncreate ,首先设置一些必要的公共参数，例如
	 * myApp
	 * hasbottom 是否有底部导航
	 * inGroup 是否group子 activity
	 * showDialog 默认不显示
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setParameters runs before the intent check, so the "test" extra overrides any inGroup a
		// subclass sets.
		setParameters();
		
		Intent i = getIntent();
		
		if(i.getBooleanExtra("test", false)){
		    this.inGroup = false;
		    }
		myApp = getMyApplication();
		// Registered with the application here and removed again in onDestroy.
		myApp.getActivities().add(this);
		if(!inGroup){
			activities.add(this);
		}
		
	}
	
	/**
	 * 设置初始化参数，比较重要一般会设置以下参数
	 * 顶部导航是否显示btn1
	 * 顶部导航是否显示bton2
	 * 顶部导航btn1显示内容及btn2显示内容
	 * 底部导航条是否显示
	 * 是否Group子
	 */
	public abstract void setParameters();

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		myApp.setCurActivity(this);
		myApp.setOnFront(true);
		infront = true;
		LogUtils.v(TAG, this + "____ infront :" + infront);
		if(inGroup){
			if(hasBottom){
				// The bar is touched only when this screen's group index equals the main
				// activity's current group, so resuming a screen in another group leaves the bar
				// alone.
				if(currentGroupChecked()){
					myApp.getActivity().showBottomBar();
					LogUtils.v(TAG, "show : " + this);
				}
				
			}else{
				if(currentGroupChecked()){
					myApp.getActivity().hiddenBottomBar();
					LogUtils.v(TAG, "hide : " + this);
				}
			}
			
		}
		
	}
	private boolean currentGroupChecked() {
		// Returns false when the activity has no parent group.
		return getGroup() != null && getGroup().getIndex() == myApp.getActivity().getCurGroup();
	}
	/**
	 * prepare runs on the calling thread before the load thread starts. Each exception type maps
	 * to its own code. For example, an IOException sends error_net with the network error string,
	 * and a VersionException sends error_version with null data, so no toast appears.
	 */
	public void loadingData(final PrepareToLoad prepare,final DataLoader loader){
		if(prepare != null){
			prepare.prepare();
		}
		loadThread = new Thread(){
			public void run() {
				Object data = null;
				int wht = -1;
				try {
					loader.load();
					// The result sent is the outer field obj, not loader.result, so load() has to
					// put its data in obj.
					data = obj;
					wht = R.msg.data_finished;
				} catch (IOException e) {
					wht = R.msg.error_net;
					data = getString(R.string.exception_net);
					LogUtils.e(TAG, e);
				} catch (XmlPullParserException e) {
					wht = R.msg.error_xml;
					data = getString(R.string.exception_xml);
					LogUtils.e(TAG, e);
				} catch (ServerExeption e) {
					wht = R.msg.error_server;
					data = e.getMessage();
					LogUtils.e(TAG, e);
				} catch (VersionException e){
					wht = R.msg.error_version;
					LogUtils.e(TAG, e);
					}
     catch (JSONException e) {
       wht=R.msg.error_xml;
       data = getString(R.string.exception_xml);
       LogUtils.e(TAG, e);         
       
      }catch (NoDataExeption em) {
	  // Sent with null data; the handler only calls noData, which dismisses the dialog through
	  // loadFail.
	  wht = R.msg.no_data_in_local;
        } catch (Throwable t) {
					if(t != null && t.getCause() instanceof InvocationTargetException){
					}
					// Any other throwable still ends the load as an error, with no text to show.
					wht = R.msg.error_server;
					LogUtils.e(TAG, t);
				}finally{
					if(wht != -1){
						// Message.obtain targets loader.handler, so the reply is handled on the
						// thread that owns that handler.
						Message msg = Message.obtain(loader.handler, wht, data);
						loader.handler.sendMessage(msg);
					}
				}
			};
		};
		loadThread.start();
	}
	
	/**
	 * The dialog appears only if showDialog is requested, the screen is in a group and its group
	 * is current; a screen outside a group never gets one this way.
	 */
	public void loadingData(final DataLoader loader,final boolean showDialog){
		PrepareToLoad prepare = new PrepareToLoad() {
			@Override
			public void prepare() {
				if(showDialog && inGroup && currentGroupChecked()){
					showProgressDialog();
					BaseActivity.this.showDialog = showDialog;
				}
			}
		};
		loadingData(prepare,loader);
	}
	public void loadingData(final DataLoader loader){
		loadingData(loader,true);
	}
	/**
	 * The constructor links the handler back to this loader, so the handler's getResult and
	 * setResult read and write this loader's result. The default load() does nothing, and obj is
	 * then sent unchanged.
	 */
	public abstract class DataLoader{

		public Object result;
		public ProgressHandler handler;
		
		public DataLoader(ProgressHandler handler) {
			super();
			this.handler = handler;
			handler.setLoader(this);
		}
		public Object getResult() {
			return result;
		}

		public void setResult(Object result) {
			this.result = result;
		}

		synchronized public void load() throws ClientProtocolException, IOException, XmlPullParserException, ServerExeption, VersionException, JSONException,Throwable{};
	}
	
	public interface PrepareToLoad{
		public void prepare();
	}
	/**
	 * prompt, when not null, is shown as a toast if data_finished arrives but fetchSuc fails while
	 * the screen is in front. The String constructor stores nothing.
	 */
	public abstract class ProgressHandler extends Handler{
		Integer prompt ;
		
		private DataLoader loader;
		public ProgressHandler() {
			super();
		}
		
		public Object getResult() {
			return loader != null ? loader.getResult() : null;
		}
		public void setResult(Object result)  throws IllegalStateException{
			if(loader != null){
				loader.setResult(result);
			}else{
				throw new IllegalStateException("loader is null ?");
			}
		}
		
		public ProgressHandler(Integer promt) {
			this.prompt = promt;
		}
		
		public ProgressHandler(String promtStr) {
		}
		
		public DataLoader getLoader() {
			return loader;
		}

		public void setLoader(DataLoader loader) {
			this.loader = loader;
		}

		@Override
		public void handleMessage(Message msg) {
			LogUtils.v(TAG, "hand msg : " + this + "____ infront :" + infront);
			// Success is judged by the loader's result through fetchSuc, not by msg.obj.
			if(msg.what == R.msg.data_finished ){
			    
				dismissProgressDialog();
				if(!fetchSuc())
				{
					if(prompt != null && infront){
                        Toast.makeText(BaseActivity.this, prompt, Toast.LENGTH_SHORT).show(); 
					    
					}
					noData();
				}
				else{
					afterLoading();
				}
			}
			else if(msg.what == R.msg.no_data_in_local)
                {
                    
                    noData();
                }
			
			else if(msg.what != R.msg.from_proxy){
				dismissProgressDialog();
				OnError(msg);
				if(msg.what == R.msg.error_net){
					onIOError();
				}
			}
		}

		public void onIOError() {
			
		}
		public void OnError(Message msg) {
			showPrompt(msg);
		}
		
		private void showPrompt(Message msg) {
			if (infront &&msg.obj != null) {
				Toast.makeText(BaseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show(); 
			}
		}
		/**
		 * 数据是否加载成功
		 */
		protected boolean fetchSuc(){
			// null gives false; a Boolean gives its own value; a Collection succeeds only if
			// non-empty; any other object counts as success. For example, an empty list gives
			// false and leads to noData.
			return getResult() == null 
									?  
									false 
									: 
										getResult() instanceof Boolean 
										?
										  ((Boolean)getResult()).booleanValue() 
										  : 
										   		(getResult() instanceof Collection) 
												?
												((Collection<?>) getResult()).size() > 0 
												:
												true;
		}
		protected abstract void afterLoading();
		protected void loadFail(){
			if(showDialog){
				dismissProgressDialog();
			}
		}
		protected void noData() {
			loadFail();
		}
	}
	
	public BaseGroup getGroup(){
	    
	    // Returns null when there is no parent; a parent that is not a BaseGroup throws
	    // ClassCastException.
	    return    (BaseGroup) getParent();
	}
	
	protected void showProgressDialog(){
		if(inGroup){
			getGroup().showDialog(R.dialog.progress);
		}else{
			showDialog(R.dialog.progress);
		}
		showDialog = true;
	}
	
	/**
	 * Dismiss failures are logged and swallowed, and the flag is cleared either way.
	 */
	protected void dismissProgressDialog(){
		if(inGroup){
			if(showDialog){
				try{getGroup().dismissDialog(R.dialog.progress);}catch(Exception e){LogUtils.e(TAG, e);}
				showDialog = false;
			}
		}else{
			if(showDialog){
				try{dismissDialog(R.dialog.progress);}catch(Exception e){LogUtils.e(TAG, e);}
				showDialog = false;
			}
		}
		
	}
	/**
	 * 创建弹出框
	 */
	public void showExitAppDialog(){
		showDialog(R.dialog.exit_app);
	}
	public void dismissExitAppDialog(){
		dismissDialog(R.dialog.exit_app);
	}
	
	public	MyApplication getMyApplication(){
		return (MyApplication) getApplication();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load thread that is still running is interrupted and its reference dropped.
		if(loadThread != null && loadThread.isAlive()){
			loadThread.interrupt();
			loadThread = null;
		}
		getMyApplication().getActivities().remove(this);
		obj = null;
		if(!inGroup){
			activities.remove(this);
		}
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id == R.dialog.exit_app){
			dialog = ContextUtils.buildExitDialog(inGroup,this);
		}else if(id == R.dialog.progress){
			dialog = ContextUtils.buildMyProgressDialog(this,inGroup);
		}else if(id == R.dialog.confirm){
			dialog = ContextUtils.buildConfirmDialog(inGroup, this);
		}else if(id == R.dialog.confirm_no_nav){
			dialog = ContextUtils.buildConfirmDialog(inGroup, this);
			dialog.findViewById(R.dialog.nav).setVisibility(View.GONE);
		}else if(id == R.dialog.checkout_back){
			dialog = ContextUtils.buildConfirmDialog(inGroup, this);
			dialog.findViewById(R.dialog.nav).setVisibility(View.GONE);
			dialog.findViewById(R.dialog.pos).setId(R.dialog.checkout_back);
		}else if(id == R.dialog.input){
			dialog = ContextUtils.buidInputDialog(this);
		}else if(id == R.dialog.with_close){
			dialog = ContextUtils.buidDialogWithClose(this);
		}else if(id == R.dialog.unbind_prompt){
			dialog = ContextUtils.buildUnbindDialog(inGroup,this);
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	 private void closeInput() {
	        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
	        // Without a focused view there is no window token to hide the keyboard from.
	        if (getCurrentFocus()== null)
	        {
	            
	            return;
	        }
	        if (imm.isActive()) {
	            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	        }
	        
	    }
	@Override
	protected void onPause() {
		super.onPause();
		// With infront false, the handler shows no toasts while the screen is paused.
		infront = false;
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
}
