/*
 * Shows the current user's cards in a grid with a search box, and reloads them on refresh, on
 * search, and when a bind broadcast arrives. Each load goes through a dynamic proxy over an
 * offline and an online card service. Results reach the UI through the shared ProgressHandler,
 * which fills myCards and notifies the adapter. A second receiver can push a card list straight
 * into that same handler path, so broadcast data and loaded data update the screen the same way.
 * Tapping a card opens its detail screen inside the activity group.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.service.IMyCardService;
import com.norsato.tcm.service.impl.MyCardServiceImplOffline;
import com.norsato.tcm.service.impl.MyCardServiceImplOnline;
import com.norsato.tcm.service.impl.ServiceProxy;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.view.MyCardAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的卡
 */
public class MyCardsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Used as the log tag in refresh().
	 */
	protected static final String TAG = "AccountBalanceActivity";
	
	@Override
	public void setParameters(){
		// BaseActivity reads these flags; btn1 and btn2 are the top buttons that onClick matches
		// as R.top.btn1 (refresh) and R.top.btn2 (bind).
		inGroup = true;
		
		hasBtn2 = true;
		hasBottom=true;
		
		btn1Text=getString(R.string.refresh);
		btn2Text=getString(R.string.bind);
	}
	
	/** 数据 */
	private List<Card> myCards = new ArrayList<Card>();
	/** 组件 */
	private GridView cardBalanceGridView;
	private View root;
	private TextView emptyText;
	private EditText searchEdit;
	private Button searchBtn;
	/**我的卡卡号查询搜索栏*/
	private View headerView;
	private MyCardAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_cards);
		// Both receivers are registered here and unregistered in onDestroy; the two must stay
		// paired.
		registerReceiver(cardReceiver, new IntentFilter("action_norsato_refresh_card"));
		registerReceiver(bindReceiver, new IntentFilter("action_norsato_receiver_bind"));
		fillViews();
		// The first load passes null as the search content; later loads pass the edit box text,
		// which may be an empty string.
		load(null);
	}
	
	
	
	private void fillViews() {
		initTopBar(getString(R.string.app_pre,getString(R.string.my_cards)));
		cardBalanceGridView = (GridView) findViewById(R.account.gridview);
		cardBalanceGridView.setOnItemClickListener(this);
		adapter =  new MyCardAdapter(myCards, this,cardBalanceGridView);
		cardBalanceGridView.setAdapter(adapter);
		
		// The empty view is inflated on its own and added to the grid's parent, because
		// setEmptyView only toggles visibility and the view must already be in the hierarchy to
		// appear.
		emptyText=(TextView) LayoutInflater.from(this).inflate(R.layout.empty, null).findViewById(R.view.list_empty);
		
		emptyText.setVisibility(View.GONE);
		((ViewGroup) cardBalanceGridView.getParent()).addView(emptyText);
		cardBalanceGridView.setEmptyView(emptyText);
		
		
		headerView = findViewById(R.account.header);
		searchEdit = (EditText) headerView.findViewById(R.search.content);
		searchBtn = (Button) headerView.findViewById(R.search.btn);
		// The button shares the activity's onClick, which dispatches on R.search.btn.
		searchBtn.setOnClickListener(this);
		
		root = findViewById(R.account.card_balance_root);
		
	}



	private void load(final String content) {
		DataLoader loader=new DataLoader(handler){
			@Override
			public void load() throws Throwable{
				// ServiceProxy takes both service implementations and the handler, and Proxy
				// routes every IMyCardService call through it. A failure is read back from the
				// proxy afterwards instead of being thrown by getMyCards.
				ServiceProxy proxy = new ServiceProxy(new MyCardServiceImplOffline(MyCardsActivity.this),new MyCardServiceImplOnline(myApp), handler);
				IMyCardService service = (IMyCardService) Proxy.newProxyInstance(getClassLoader(), new Class[]{IMyCardService.class}, proxy);
				List<Card> cards=service.getMyCards(content);
				// The result is stored before the throwable check, so the value getMyCards
				// returned stays set even when the load then fails.
				setResult(cards);
				
				// Rethrowing lets DataLoader treat a failure recorded inside the proxy like any
				// other load error.
				if(proxy.getThrowable() != null) {
					throw proxy.getThrowable();
				}
			}
		};
		MyCardsActivity.this.loadingData(loader);
	}
	
	/**
	 * 子View的点击响应
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==R.top.btn1){
			refresh();
		}else if(v.getId()==R.top.btn2){
			Intent i=new Intent(this,BindActivity.class);
			getGroup().switchActivity("bind", i, this);
		}else if(R.dialog.pos==v.getId()){
			dismissDialog(R.dialog.confirm_no_nav);
		}else if(R.search.btn==v.getId()){
			load(getSearchContent());
		}else{
			super.onClick(v);
		}
	}

	/**
	 * 刷新
	 */
	private void refresh() {
		LogUtils.v(TAG, "refresh()");
		load(getSearchContent());
	}
	
	private String getSearchContent(){
		return searchEdit.getText().toString();
	}
	
	/**
	 * 响应item单击事件 ，进入中间页cardDetailActivity
	 * @param position 点击项位置
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 传递事件
		Intent intent =new Intent(this,CardDetailActivity.class);
		// The card is read from the adapter, so it is the same object shown at that position in
		// myCards.
		Card c=(Card) parent.getAdapter().getItem(position);
		intent.putExtra("card", c);
		getGroup().switchActivity("account_card_detail", intent, this);
	}
	
	/** 数据加载界面更新 */
	ProgressHandler handler=new ProgressHandler(){
		
		public void afterLoading(){//数据加载完毕需要执行的任务
			// The list is cleared before the new result is added, so a reload replaces cards and
			// never duplicates them.
			myCards.clear();
			//界面显示
			dismissProgressDialog();
			cardBalanceGridView.setVisibility(View.VISIBLE);
			headerView.setVisibility(View.VISIBLE);
			//数据填充
			myCards.addAll((List<Card>)getResult());
			adapter.notifyDataSetChanged();
			// The auto-bind notice appears after every successful fill while
			// MyApplication.isAutoBound stays set.
			if(MyApplication.isAutoBound){
				showDialog(R.dialog.confirm_no_nav);
			}
		}
		public void noData(){//无数据
			super.noData();
			myCards.clear();
			adapter.notifyDataSetChanged();
			// The empty text depends on the current search box content, not on the content the
			// load was started with.
			if(TextUtils.isEmpty(getSearchContent())){
				emptyText.setText(R.string.card_manage_no_cards);
			}else{
				emptyText.setText(R.string.no_data_search);
			}
			adapter.notifyDataSetChanged();
		}
		@Override
		public void handleMessage(Message msg){
			// Load completion goes through fetchSuc. A message whose arg1 is from_proxy carries
			// either a card List, which is treated as a fresh result, or another object whose text
			// is shown in the empty view.
			if(msg.what==R.msg.data_finished){
				if(fetchSuc()){
					afterLoading();
				}else{
					noData();
				}
			}else if(msg.arg1==R.msg.from_proxy){
				if(msg.obj != null && msg.obj instanceof List){
					setResult(msg.obj);
					afterLoading();
				}else{
					dismissProgressDialog();
					emptyText.setText(msg.obj.toString());
					adapter.notifyDataSetChanged();
				}
			}else {
				super.handleMessage(msg);
			}
			// root becomes visible after every message, whatever branch ran.
			root.setVisibility(View.VISIBLE);
		}
	};
	
	private BroadcastReceiver bindReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebinding reloads with whatever is in the search box at that moment.
			refresh();
		}
	};
	
	private BroadcastReceiver cardReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent==null){
				return;
			}
			List<Card> cards=(List<Card>)intent.getSerializableExtra("cards");
			// The broadcast is dropped unless someone is logged in and its user_id equals the
			// current user's id.
			if(!MyApplication.logined()||!MyApplication.user.getId().equals(intent.getStringExtra("user_id"))){
				return ;
			}
			// The search extra must equal the current box text exactly. For example, an empty box
			// matches only an empty string, and a missing extra never matches.
			if(!getSearchContent().equals(intent.getStringExtra("search"))){
				return ;
			}
			
			// The cards are fed in as a data_finished message, so they follow the same
			// fetchSuc/afterLoading path as a normal load.
			handler.setResult(cards);
			handler.sendEmptyMessage(R.msg.data_finished);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(cardReceiver);
		unregisterReceiver(bindReceiver);
	}


	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog d=super.onCreateDialog(id);
		// The positive button is wired to onClick, which dismisses this dialog; the user must
		// close it manually.
		if(id==R.dialog.confirm_no_nav){
			//自动绑定卡后弹出的提示框，由用户手动关闭
			TextView titleText=(TextView) d.findViewById(R.dialog.title);
			TextView msgText=(TextView) d.findViewById(R.dialog.msg);
			titleText.setText(R.string.app_name);
			msgText.setText(R.string.autobound);
			Button posBtn=(Button) d.findViewById(R.dialog.pos);
			posBtn.setOnClickListener(this);
		}
		return d;
	}
}
