/*
 * Lists pushed messages ten per request, appending each page to one list that MsgListAdapter
 * shows. A DataLoader fetches page curPage from IPushService into obj. Its ProgressHandler appends
 * the rows, hides the loading views and removes the footer once the last page has arrived. The
 * next page comes from tapping the footer text, or from onScroll tapping it when few rows remain
 * below view. obj is reset to null after every handled load.
 */
package com.norsato.tcm.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.MsgQueryResult;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IPushService;
import com.norsato.tcm.service.impl.MessageServiceImpl;
import com.norsato.tcm.view.MsgListAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MsgListActivity extends BaseActivity implements AbsListView.OnScrollListener {
	private static final String TAG = "MsgListActivity";

	private ListView listView;

	private View footer;
	private LinearLayout loadingFooter, loadingHeader;

	private TextView moreText;

	/**
	 * Page numbers start at 1, and onClick increments this before each further request.
	 */
	private int curPage = 1;
	private List<com.norsato.tcm.domain.Message> data = new ArrayList<com.norsato.tcm.domain.Message>();
	private MsgListAdapter adapter;

	/**
	 * This is the most rows that may remain below the visible ones before onScroll asks for the
	 * next page.
	 */
	private static final int MIN_RESERVED = 5;
	private TextView emptyText;

	private IPushService service;

	ProgressHandler handler = new ProgressHandler(R.string.prompt_no_msg) {

		@Override
		public boolean fetchSuc() {
			// A page with no messages counts as a failed fetch, so it goes through noData instead
			// of afterLoading.
			return obj != null && ((MsgQueryResult) obj).getMsgList().size() > 0;
		}

		@Override
		public void afterLoading() {
			moreText.setVisibility(View.VISIBLE);
			loadingFooter.setVisibility(View.GONE);
			loadingHeader.setVisibility(View.GONE);
			data.addAll(((MsgQueryResult) obj).getMsgList());
			adapter.notifyDataSetChanged();
			// The footer goes away once the page just appended is the last one. For example, with
			// a total of 3, loading page 3 removes it and stops further requests.
			if (((MsgQueryResult) obj).getTotalPage() == curPage) {
				footer.setVisibility(View.GONE);
				listView.removeFooterView(footer);
			}
			// Resetting obj means a later fetch is judged only by its own result, and noData's
			// null test reflects the latest load.
			obj = null;
		};

		protected void noData() {
			super.noData();
			// A load that produced no result clears the list; a load that returned an empty page
			// keeps the messages already listed.
			if (obj == null) {//first loading, init array
				data.clear();
			}
			emptyText.setText(R.string.msg_empty);
			adapter.notifyDataSetChanged();
			loadingFooter.setVisibility(View.GONE);
			loadingHeader.setVisibility(View.GONE);
			obj = null;
		}

		public void handleMessage(Message msg) {
			// Anything other than data_finished is a failure: the base loadFail runs, and a
			// non-null msg.obj is shown as the empty text.
			if (msg.what != R.msg.data_finished) {
				super.loadFail();
				if (msg.obj != null) {
					emptyText.setText(msg.obj.toString());
					adapter.notifyDataSetChanged();
				}
			} else {
				super.handleMessage(msg);
			}
		};
	};

	DataLoader loader = new DataLoader(handler) {
		@Override
		public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
			// curPage is read at load time, so the value onClick just incremented is the page
			// fetched.
			obj = service.getMsgs(curPage, 10, getMyApplication());
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		registReceiver();
		service = new MessageServiceImpl();
		fillViews();
		forwardBtn.setVisibility(View.INVISIBLE);
		curPage = 1;
		data.clear();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only while nothing is listed: coming back must not append the current page again.
		if (data.isEmpty()) {
			loadingData(loader);
		}
	}

	private void registReceiver() {
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("action_norsato_receiver_msg");
	}

	private void fillViews() {
		initTopBar(R.string.tab_msg);

		listView = (ListView) findViewById(R.msg.listview);
		LayoutInflater mInflater = LayoutInflater.from(this);
		// The empty text comes from its own layout and is later added to the list's parent,
		// because setEmptyView only toggles the visibility of a view that is already in the
		// hierarchy.
		emptyText = (TextView) mInflater.inflate(R.layout.empty, null).findViewById(R.view.list_empty);

		footer = mInflater.inflate(R.layout.list_footer, null);
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		listView.addFooterView(footer);
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		listView.setOnScrollListener(this);
		adapter = new MsgListAdapter(this, data, R.layout.item_msg);
		listView.setAdapter(adapter);

		moreText = (TextView) findViewById(R.view.list_footer_tv_msg);
		loadingFooter = (LinearLayout) findViewById(R.view.list_footer_loading);
		loadingHeader = (LinearLayout) findViewById(R.view.list_header_loading);
		moreText.setOnClickListener(this);
		loadingHeader.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);

		((ViewGroup) listView.getParent()).addView(emptyText);
		listView.setEmptyView(emptyText);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.view.list_footer_tv_msg) {
			// Hiding moreText keeps onScroll from tapping it again until afterLoading makes it
			// visible.
			curPage++;
			moreText.setVisibility(View.GONE);
			loadingFooter.setVisibility(View.VISIBLE);
			loadingData(loader, false);
		}else{
			super.onClick(v);
		}
	}

	@Override
	public void setParameters() {
		inGroup = true;
		btn2Text = getString(R.string.refresh);
		hasBtn2 = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 30 items, the first visible at 18 and 8 visible, 30-18-8 = 4 rows remain, and 4 ≤ 5
		// triggers the next page. moreText must be visible (no load running) and the footer
		// visible (more pages left).
		if (totalItemCount - firstVisibleItem - visibleItemCount <= MIN_RESERVED && moreText != null && moreText.getVisibility() == View.VISIBLE
				&& footer != null && footer.getVisibility() == View.VISIBLE) {
			moreText.performClick();
			;
		}
	}

	/**
	 * loader reads this field on every load, so a replacement service is used from the next page
	 * on.
	 */
	public void setService(IPushService service) {
		this.service = service;
	}

}
