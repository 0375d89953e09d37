/*
 * Lists every transaction for the card id passed as "card_id" and opens a tapped one in
 * TransDetailActivity. onCreate binds the list and starts a single load, and the loader puts the
 * fetched list into the handler's obj. The handler copies a non-empty result into the list it
 * shares with the adapter. For a null or empty result it clears that list and shows an empty
 * message. On success it also clears the app's new-transaction flag and sends a broadcast.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ITransactionService;
import com.norsato.tcm.service.impl.TransactionServiceImpl;
import com.norsato.tcm.view.TransListAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 
 * 交易列表
 */
public class TransListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

	private static final String TAG = "TransListActivity";
	
	private TextView emptyText;
	private ListView transList;
	/**
	 * The adapter holds this same list, so it is always updated in place and never reassigned.
	 */
	private List<TransFeature> trans = new ArrayList<TransFeature>();
	private TransListAdapter adapter;
	private String cardId;
	private ProgressHandler handler = new ProgressHandler(R.string.prompt_no_data){
		@Override
		public boolean fetchSuc() {
			return obj != null && ((List)obj).size() > 0;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void afterLoading() {
			trans.clear();
			trans.addAll((List<TransFeature>)obj);
			adapter.notifyDataSetChanged();
			
			myApp.setNewTrans(false);//可以清除红点，此页面所有交易都已经读取
			sendBroadcast(new Intent("action_norsato_receiver_bill"));//告知RECEIVER刷新按钮图片
			
		}
		
		@Override
		protected void noData() {
			super.noData();
			if(obj == null)
				obj = new ArrayList<TransFeature>();
			trans.clear();
			emptyText.setText(R.string.trans_empty);
			adapter.notifyDataSetChanged();
		}
	};
	
	

	DataLoader loader = new DataLoader(handler){
			@Override
			public void load() throws ClientProtocolException,
					InterruptedIOException, IOException, JSONException,
					ServerExeption {
				ITransactionService service = new TransactionServiceImpl(myApp);
				// A new service is created for each load, and the fetched list goes straight into
				// the handler's obj.
				obj = service.getAllTransByCardId(cardId);
			}
		};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.trans_manage);
		cardId = getIntent().getStringExtra("card_id");
		fillViews();
		// This class starts loading only from onCreate, not from onStart, so coming back from the
		// detail screen does not refetch here.
		loadingData(loader);
	}
	
	
	private void fillViews() {
		initTopBar(R.string.mycard_card_trans);
		// The empty-view TextView is inflated on its own, added to the ListView's parent and
		// registered with setEmptyView. The ListView then shows it whenever the adapter has no
		// items, and it starts hidden.
		View v = LayoutInflater.from(this).inflate(R.layout.empty, null);
		emptyText = (TextView) v.findViewById(R.view.list_empty);
		transList = (ListView) findViewById(R.trans.listview);
		transList.setOnItemClickListener(this);
		adapter = new TransListAdapter(this, trans, R.layout.item_tras,(BaseGroup)getParent());

		transList.setAdapter(adapter);
		
		emptyText.setVisibility(View.GONE);
		((ViewGroup)transList.getParent()).addView(emptyText);
		transList.setEmptyView(emptyText);
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped item is passed whole as the serializable "trans" extra that
		// TransDetailActivity reads in onCreate. The detail screen is opened through the parent
		// BaseGroup.
		TransFeature trans = (TransFeature) parent.getItemAtPosition(position);
		trans.getType();
		Intent intent = new Intent(this,TransDetailActivity.class);
		intent.putExtra("trans", trans);
			((BaseGroup)getParent()).switchActivity("trans_deposit_detail", intent,this);
		
		
	}
	

	@Override
	public void setParameters() {
		inGroup = true;
	}

}
