/*
 * Runs a raffle in two service calls that share one RaffleBean. onCreate calls getPrize to learn
 * the grade, stored in prize, and if it is above zero it shows a TransRaffleAdapter grid. The user
 * then taps three distinct cells. The third tap sets step to 2, calls getPrize again to claim the
 * award, shows it in a non-cancelable dialog and starts sharing on a background thread. The dialog
 * button and the back key then route to the card screens or a login broadcast, depending on the
 * raffle type and the comming extra.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.GradeRaffle;
import com.norsato.tcm.domain.Raffle;
import com.norsato.tcm.domain.RaffleBean;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ITransactionService;
import com.norsato.tcm.service.impl.TransactionServiceImpl;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.view.TransRaffleAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 抽奖页面
 */
public class RaffleActivity extends AbstractShareActivity implements View.OnClickListener{
	private static final String TAG = "RaffleActivity";
	private RaffleBean rBean;
	/**中奖*/
	private Raffle raffle;
	/**奖项，几等奖*/
	private int prize;
	/**用于显示所有可能的奖项*/
	private GridView gridView;
	/**被点击项*/
	private List<Integer> clickedItem ; 
	private ITransactionService service;
	private View root;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if("home_marketing_raffle".equals(getIntent().getStringExtra("from"))){
			// The dialog theme is applied before setContentView, so the layout inflates with it.
			setTheme(android.R.style.Theme_Dialog);
		}
		setContentView(R.layout.raffle);
        rBean=(RaffleBean) getIntent().getSerializableExtra("raffle_bean");
        
        service = new TransactionServiceImpl(myApp);
		fillViews();
		
		clickedItem = new ArrayList<Integer>();//被点击项,存放至集合中，用于交互时判断item是否可点击
		
		DataLoader loader=new DataLoader(handler){
			@Override
			public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
				service.getPrize(rBean);//点击抽奖
				// prize takes rBean.grade as filled in by getPrize. If it is 0 or less, fetchSuc
				// fails and the grid is never shown.
				prize=rBean.grade;
			}
		};
		RaffleActivity.this.loadingData(new PrepareToLoad(){
			@Override
			public void prepare() {
				// root stays hidden until afterLoading reveals it with the grid.
				root.setVisibility(View.GONE);
			}
		},loader);
		
	}

	private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Repeat taps and taps after the third are ignored. For example, taps on 5, 2, 5, 7
			// give 5 prizes[0], give 2 prizes[1], skip the second tap on 5, and give 7 prizes[2],
			// which starts the claim.
			if(!clickedItem.contains(position)&&clickedItem.size()<3){
				TransRaffleAdapter adapter=(TransRaffleAdapter)parent.getAdapter();
				clickedItem.add(position);
				// raffle ends up as the third-tapped item, and its toString and award appear in
				// the dialog.
				raffle=(Raffle)parent.getAdapter().getItem(position);
				raffle.setBg(adapter.prizes[clickedItem.size()-1]);
				
				adapter.setSelPosition(clickedItem);
				adapter.notifyDataSetInvalidated();
				// A handler and a loader are built on every accepted tap, but only the third tap
				// runs them.
				ProgressHandler handler=new ProgressHandler(){
					@Override
					public void afterLoading(){
						raffle.setAward(((RaffleBean)getResult()).award);
						showDialog(R.dialog.confirm_no_nav);
						// Sharing runs on its own thread so afterLoading returns without waiting
						// for it.
						new Thread(){
							@Override
							public void run(){
								shareToWeiboOrNot(((RaffleBean)getResult()).shares);
							}
						}.start();
					}
				};
				DataLoader loader=new DataLoader(handler){
					@Override
					public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption{
						// step is written into the shared rBean, so any later use of rBean sees
						// step 2.
						rBean.step=2;//领奖s=2 
						service.getPrize(rBean);
						setResult(rBean);
					}
				};
				if(clickedItem.size()==3){
					RaffleActivity.this.loadingData(loader);
				}
			}
		}
	};
	
	private void fillViews() {
		initTopBar(R.string.raffle);
		gridView=(GridView) findViewById(R.trans.raffle_gv);
		root=findViewById(R.raffle.root);
		gridView.setOnItemClickListener(listener);
		from=getString(R.string.raffle);
		initCheck();
	}

	ProgressHandler handler=new ProgressHandler(R.string.prompt_no_data){
		@Override
		public boolean fetchSuc(){
			return prize>0;
		}
		@Override
		public void afterLoading(){
			root.setVisibility(View.VISIBLE);
			gridView.setAdapter(new TransRaffleAdapter(RaffleActivity.this,prize));
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog=null;
		if (id==R.dialog.confirm_no_nav){
			// Only the positive button is visible, and the dialog cannot be cancelled, so onClick
			// is the only way out.
			dialog=ContextUtils.buildConfirmDialog(inGroup,this);
			TextView msgTv=(TextView) dialog.findViewById(R.dialog.msg);
			msgTv.setText(buildAwardStr());
			Button navBtn=(Button) dialog.findViewById(R.dialog.nav);
			Button posBtn=(Button) dialog.findViewById(R.dialog.pos);
			navBtn.setVisibility(View.GONE);
			posBtn.setOnClickListener(this);
			dialog.setCancelable(false);
		}else{
			dialog=super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public void onClick(View v){
		if(v.getId()==R.dialog.pos){
			dismissDialog(R.dialog.confirm_no_nav);
			if(rBean instanceof GradeRaffle){//抽奖送积分
				// With no current card the user goes to the card list; otherwise to that card's
				// detail. The current card is then cleared so it is not reused.
				if(myApp.getCurCard()==null){
					Intent i=new Intent(this,MyCardsActivity.class);
					getGroup().switchActivity("account_balance", i, R.anim.push_right_in, R.anim.push_right_out, true, this);
				}else{
					Intent i=new Intent(this,CardDetailActivity.class);
					i.putExtra("card", myApp.getCurCard());
					getGroup().popSome("account_card_detail");
					getGroup().switchActivity("account_card_detail", i, R.anim.push_right_in, R.anim.push_right_out, true, this);
					myApp.setCurCard(null);
				}
				
			}else{//登陆，注册送抽奖
				myApp.sendLoginBroadcast();
			}
		}
	}
	
	private String buildAwardStr() {
		StringBuilder builder = new StringBuilder();
		builder.append(ContextUtils.getString(this, R.string.trans_grade_raffle_award_pre));
		builder.append(getString(R.string.prize, prize))
		.append(":")
		.append(raffle.toString());
		if(getIntent().getSerializableExtra("comming")!="regist"){
			builder.append(ContextUtils.getString(this, R.string.trans_grade_raffle_award_ext));
		}
		return builder.toString();
	}

	@Override
	public void setParameters() {
		inGroup = true;
		
		// Both top buttons are turned off.
		hasBtn2 = false;
		hasBtn1 = false;
	}
	
	@Override
	protected void back(){
		// With no comming extra, back goes to the card list or the current card's detail, like the
		// dialog button for graded raffles.
		if(getIntent().getSerializableExtra("comming")==null){
			if(myApp.getCurCard()==null){
				Intent i=new Intent(this,MyCardsActivity.class);
				getGroup().popSome("account_balance");
				getGroup().switchActivity("account_balance", i, R.anim.push_right_in, R.anim.push_right_out, true, this);
			}else{
				Intent i=new Intent(this,CardDetailActivity.class);
				i.putExtra("card", myApp.getCurCard());
				getGroup().popSome("account_card_detail");
				getGroup().switchActivity("account_card_detail", i, R.anim.push_right_in, R.anim.push_right_out, true, this);
				myApp.setCurCard(null);
			}
		}else if(getIntent().getSerializableExtra("comming")=="regist"){
			myApp.sendLoginBroadcast();
		}else{
			super.back();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume;
		// The back key is always consumed here and routed through back().
		if(keyCode==KeyEvent.KEYCODE_BACK){
			back();
			consume=true;
		}else{
			consume=super.onKeyDown(keyCode, event);
		}
		return consume;
	}

}
