/*
 * Shows a paged, searchable list of merchant members inside a parent group. Each page loads on a
 * background thread, and the result is applied on the UI thread through a Handler. Plain listing
 * goes through a dynamic proxy over offline and online service implementations, while a non-empty
 * search calls the online service directly. Scrolling near the end, or tapping the footer text,
 * requests page curPage + 1; the locked flag and containedPages keep a page from being requested
 * or appended twice. Two broadcasts edit the shown data: one drops the last tapped row, the other
 * replaces the list with a fresh first page.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.PageInfo;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.TmpMerchantQueryResult;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ITmpService;
import com.norsato.tcm.service.impl.ServiceProxy;
import com.norsato.tcm.service.impl.TmpServiceImplOffline;
import com.norsato.tcm.service.impl.TmpServiceImplOnline;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.UnviewedItemMarker;
import com.norsato.tcm.view.MerchantMemberAdapter;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MerchantMemberList extends BaseActivity implements
		AbsListView.OnScrollListener, View.OnClickListener {
	/**
	 * Carried in Message.arg1 so the handler knows whether a reply belongs to a search or to the
	 * plain listing; a change between the two resets the list.
	 */
	private static final int RESULT_TYPE_SEARCH = 1;
	private static final int RESULT_TYPE_NO_SEARCH = 2;
	protected static final String TAG = "TmpMerchantList";
	private int curPage = 1;
	private int curPosition = 0;
	private LinearLayout loadingFooter;
	private TextView moreText;
	private ListView list;
	private List<TmpMerchant> data = new ArrayList<TmpMerchant>();
	private MerchantMemberAdapter adapter;
	/**
	 * Pages already appended to data, looked up with a PageInfo built from the page number alone
	 * before appending a reply.
	 */
	private List<PageInfo> containedPages = new ArrayList<PageInfo>();

	private boolean hasMore = true;
	private View footer;
	/**
	 * True from the start of loadData until the handler finishes applying a reply; while set,
	 * onScrollStateChanged starts no further load.
	 */
	private boolean locked = false;
	private int visibleItemCount;
	private int firstVisibleItem;
	private int totalItemCount;
	/**
	 * Rows left below the viewport that trigger the next page, e.g. total 20, first visible 14,
	 * visible 4 leaves 2, which is at most 3, so a load starts.
	 */
	private static final int MIN_RESERVED = 3;
	private Button searchBtn;
	private EditText searchEdit;
	/**
	 * Result type of the last reply applied, compared with each new reply's arg1.
	 */
	private int resultType = RESULT_TYPE_NO_SEARCH;
	private boolean isSearch = false;
	/**
	 * Search text the shown data belongs to; only the handler updates it, and the search button
	 * compares against it.
	 */
	private String preSearch = "";
	private TextView emptyText;
	private String type;
	ServiceProxy proxy;
	private ITmpService service;
	private TmpServiceImplOnline tmpServiceImplOnline;

	@Override
	public void setParameters() {
		hasBottom = true;
		inGroup = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_list);
		registerReceiver(bindReceiver, new IntentFilter(
				"action_norsato_receiver_bind_or_get"));
		registerReceiver(refreshReceiver, new IntentFilter(
				"action_norsato_refresh_merchant_members"));
		// Kept as a field because loadData reads proxy.getThrowable() after the call instead of
		// relying on a thrown exception.
		proxy = new ServiceProxy(new TmpServiceImplOffline(myApp), new TmpServiceImplOnline(myApp), errorhandler);
		service = (ITmpService) Proxy.newProxyInstance(getClassLoader(),
				new Class[] { ITmpService.class }, proxy);
		// Separate online instance used for searches; its calls skip the proxy, so their failures
		// arrive as exceptions.
		tmpServiceImplOnline = new TmpServiceImplOnline(myApp);
		type = getIntent().getStringExtra("type");
		fillViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, with a progress dialog, for the current curPage rather than page 1.
		loadData(true, curPage, type, RESULT_TYPE_NO_SEARCH, null);
	}

	private void fillViews() {
		footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		View empty = LayoutInflater.from(this).inflate(R.layout.empty, null);
		emptyText = (TextView) empty.findViewById(R.view.list_empty);
		footer.setBackgroundResource(R.drawable.list_bg);
		moreText = (TextView) footer.findViewById(R.view.list_footer_tv_msg);
		moreText.setOnClickListener(this);
		loadingFooter = (LinearLayout) footer
				.findViewById(R.view.list_footer_loading);
		list = (ListView) findViewById(R.discount.merchant_member_list);
		list.setOnScrollListener(this);
		// Guards against a second footer; the handler removes the footer on the last page and
		// re-adds it when the list is reset.
		if (list.getFooterViewsCount() == 0) {
			list.addFooterView(footer);
		}
		searchEdit = (EditText) findViewById(R.search.content);
		searchBtn = (Button) findViewById(R.search.btn);
		footer.setVisibility(View.GONE);
		adapter = new MerchantMemberAdapter(this, data, list);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				TmpMerchant item = (TmpMerchant) parent.getItemAtPosition(pos);
				// With no header views, the footer row's position equals adapter.getCount(), so
				// this range check keeps footer taps from opening a detail screen.
				if (pos < adapter.getCount() && pos >= 0) {
					UnviewedItemMarker.addCardIdClicked(item.getId(),
							MerchantMemberList.this);
					adapter.notifyDataSetChanged();
					// Remembered so bindReceiver can later remove this row.
					curPosition = pos;
					Intent intent = new Intent(MerchantMemberList.this,
							MerchantMemberDetailActivity.class);
					intent.putExtra("merchant", item);
					intent.putExtra("from", "member_list");
					((BaseGroup) getParent().getParent()).switchActivity(
							"discount_our_merchant_detail", intent,
							MerchantMemberList.this);
				}
			}
		});
		list.setFooterDividersEnabled(false);
		emptyText.setVisibility(View.GONE);
		((ViewGroup) list.getParent()).addView(emptyText);
		list.setEmptyView(emptyText);
		searchBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Footer tap asks for the next page, continuing the active search if there is one.
		if (v.getId() == R.view.list_footer_tv_msg) {
			moreText.setVisibility(View.GONE);
			loadingFooter.setVisibility(View.VISIBLE);
			if (isSearch) {
				loadData(false, curPage + 1, type, RESULT_TYPE_SEARCH,
						getSearchContent());
			} else {
				loadData(false, curPage + 1, type, RESULT_TYPE_NO_SEARCH, null);
			}
		} else if (v.getId() == R.search.btn) {
			// Nothing happens when the text equals preSearch; otherwise paging restarts at 1, and
			// empty text returns to the plain listing.
			if (!preSearch.equals(getSearchContent())) {
				curPage = 1;
				isSearch = !TextUtils.isEmpty(getSearchContent());
				if (isSearch) {
					loadData(false, curPage, type, RESULT_TYPE_SEARCH,
							getSearchContent());
				} else {
					loadData(false, curPage, type, RESULT_TYPE_NO_SEARCH, null);
				}
			}
		}
	}

	private String getSearchContent() {
		return searchEdit.getText().toString();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Auto-load only when scrolling stops, no load is running, the footer and its "more" text
		// are visible, and few rows remain; performClick routes through onClick.
		if (scrollState == SCROLL_STATE_IDLE) {
			if (data.size() > 0 && !locked && moreText != null
					&& moreText.getVisibility() == View.VISIBLE
					&& footer.getVisibility() == View.VISIBLE) {
				if (totalItemCount - firstVisibleItem - visibleItemCount <= MIN_RESERVED) {
					moreText.performClick();
				}
			}
		}

	}

	private void loadData(final boolean showDialog, final int page,
			final String type, final int resultType, final String search) {
		// Set before the thread starts so a scroll event arriving meanwhile cannot start a
		// duplicate load.
		locked = true;
		if (showDialog) {
			showProgressDialog();
		}
		new Thread() {
			public void run() {
				try {
					LogUtils.i(TAG, page + "<------");
					TmpMerchantQueryResult mqr = null;
					// An empty or null search uses the proxied service, which can fall back
					// between offline and online implementations.
					if (TextUtils.isEmpty(search)) {
						mqr = service.getMerchantMembers(page, type);
					} else {
						mqr = tmpServiceImplOnline
								.getMerchantMembers(page, type, search);
					}
					// When the proxy recorded a failure, it handles the failure with this handler,
					// and no data_finished message is sent.
					if (proxy.getThrowable() != null) {
						proxy.handleThrowable(proxy.getThrowable(), handler);
					} else {
						Message msg = handler
								.obtainMessage(R.msg.data_finished, mqr);
						msg.arg1 = resultType;
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					Message msg = handler.obtainMessage(R.msg.error_net,
							getString(R.string.exception_net));
					msg.arg1 = resultType;
					handler.sendMessage(msg);
					// Network failures on the plain listing also notify errorhandler, which turns
					// the footer back into tappable text showing the network error.
					if (TextUtils.isEmpty(search)) {
						errorhandler.sendEmptyMessage(R.msg.error_net);
					}
					LogUtils.e(TAG, e);
				} catch (ServerExeption e) {
					Message msg = handler.obtainMessage(R.msg.error_server,
							getString(R.string.exception_xml));
					msg.arg1 = resultType;
					handler.sendMessage(msg);
					LogUtils.e(TAG, e);
				} catch (JSONException e) {
					Message msg = handler.obtainMessage(R.msg.error_server,
							getString(R.string.exception_xml));
					msg.arg1 = resultType;
					handler.sendMessage(msg);
					LogUtils.e(TAG, e);
				}
			}
		}.start();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only caches positions; onScrollStateChanged reads them once scrolling goes idle.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	private Handler errorhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Restores the footer text in place of the loading indicator so the user can retry by
			// tapping it.
			moreText.setVisibility(View.VISIBLE);
			moreText.setText(R.string.exception_net);
			loadingFooter.setVisibility(View.GONE);
		}

	};
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Error replies put their message into the empty view; a failed search also clears
			// data so that message is what shows.
			if (msg.what != R.msg.data_finished) {
				emptyText.setText(msg.obj.toString());
				if (msg.arg1 == RESULT_TYPE_SEARCH) {
					data.clear();
				}
			} else {
				TmpMerchantQueryResult mqr = (TmpMerchantQueryResult) msg.obj;
				// A reply of a different type than the last one applied, or one arriving after the
				// search text changed, starts fresh. For example, with plain pages 1 to 3 shown, a
				// search reply has arg1 1 against resultType 2, so data and containedPages are
				// cleared before its page is added.
				if (msg.arg1 != resultType
						|| !preSearch.equals(getSearchContent())) {
					if (!preSearch.equals(getSearchContent())) {
						preSearch = getSearchContent();
					}
					data.clear();
					containedPages.clear();
					if (list.getFooterViewsCount() == 0) {
						list.addFooterView(footer);
					}
					// A fresh result with no items stops here, showing the empty message without
					// appending anything.
					if (mqr == null || mqr.getCurrent() == null
							|| mqr.getCurrent().size() == 0) {
						resultType = msg.arg1;
						setEmptyText();
						adapter.notifyDataSetChanged();
						locked = false;
						dismissProgressDialog();
						return;
					}
				}
				// Pages already in containedPages are skipped, so a repeated reply for the same
				// page adds no duplicate rows.
				if (mqr != null && mqr.getCurrent() != null
						&& !containedPages.contains(new PageInfo(mqr.getCurPage()))) {
					LogUtils.v(TAG, "afterLoading<---" + mqr.getCurPage());
					LogUtils.v(TAG, mqr.toString());
					data.addAll(mqr.getCurrent());
					moreText.setVisibility(View.VISIBLE);
					loadingFooter.setVisibility(View.GONE);
					// curPage still holds the previous page here, so a first load scrolls to the
					// top.
					if (curPage == 1) {
						list.setSelection(0);
					}
					// Removing the footer on the last page also stops auto-loading, since
					// onScrollStateChanged requires a visible footer.
					hasMore = mqr.isHasNext();
					if (hasMore) {
						footer.setVisibility(View.VISIBLE);
					} else {
						footer.setVisibility(View.GONE);
						list.removeFooterView(footer);
					}
					// curPage follows the page number the server reports, so the next request is
					// that page plus one.
					curPage = mqr.getCurPage();
					containedPages.add(new PageInfo(curPage, mqr
							.getCurrent() != null ? mqr.getCurrent().size() : 0));
				} else {
					setEmptyText();
				}
			}
			// Every path except the early return ends here, recording the type, refreshing,
			// unlocking and dismissing the dialog.
			resultType = msg.arg1;
			adapter.notifyDataSetChanged();
			locked = false;
			dismissProgressDialog();
		}

		private void setEmptyText() {
			if (TextUtils.isEmpty(getSearchContent())) {
				emptyText.setText(R.string.prompt_no_cards);
			} else {
				emptyText.setText(R.string.no_data_search);
			}
		}
	};
	private BroadcastReceiver bindReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Removes the row at the last tapped position, which assumes data has not been
			// reordered since that tap.
			data.remove(curPosition);
			adapter.notifyDataSetChanged();
		}

	};
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Only a non-empty first page replaces the shown rows; curPage and containedPages
				// keep their values.
				TmpMerchantQueryResult mqr = (TmpMerchantQueryResult) intent
						.getSerializableExtra("result");
				if (mqr.getCurrent() != null && mqr.getCurrent().size() > 0
						&& mqr.getCurPage() == 1) {
					data.clear();
					data.addAll(0, mqr.getCurrent());
					adapter.notifyDataSetChanged();
				}
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bindReceiver);
		unregisterReceiver(refreshReceiver);
	}

	/**
	 * Replaces only the service used for plain listing; searches still use tmpServiceImplOnline,
	 * and failures are still read from proxy.
	 */
	public void setService(ITmpService service) {
		this.service = service;
	}

	public void clearData() {
		adapter.clear();
	}

	@Override
	protected void showProgressDialog() {
		// Inside a group, dialogs belong to the grandparent activity.
		if (inGroup) {
			getParent().getParent().showDialog(R.dialog.progress);
		} else {
			showDialog(R.dialog.progress);
		}
	}

	@Override
	protected void dismissProgressDialog() {
		if (inGroup) {
			getParent().getParent()
					.dismissDialog(R.dialog.progress);
		} else {
			if (onCreateDialog(R.dialog.progress).isShowing()) {
				dismissDialog(R.dialog.progress);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // While the group's sort popup is open, the back key goes to the group so it closes the
	     // popup rather than leaving this screen.
	     if (keyCode == KeyEvent.KEYCODE_BACK && ((MerchantMemberListActivity) getGroup()).popWin.isShowing()) {
	    	 return getGroup().onKeyDown(keyCode, event);
	     } else {
	         return super.onKeyDown(keyCode, event);
	     }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The exit dialog is built with the grandparent activity as its context.
		if (id == R.dialog.exit_app) {
			return ContextUtils.buildInsureExitAppDialog(getParent().getParent());
		} else {
			return super.onCreateDialog(id);
		}
	}
}
