/*
 * Shows a raffle-type marketing campaign, refreshes its details from the server and runs the draw
 * in a timed pop-up grid. onCreate takes the MarketRaffle from the launching intent and starts a
 * detail fetch whose handler fills the views from the fresh result. It also registers two
 * receivers that live until onDestroy. Pressing the main button joins the campaign or routes to
 * login or card activation, and the award broadcast then shows either a plain message or the
 * raffle grid. Picking a grid cell starts a ten-second countdown that posts ticks through the same
 * handler and closes the dialog at zero.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.MarketRaffle;
import com.norsato.tcm.domain.Marketing;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMarketingService;
import com.norsato.tcm.service.impl.MarketingServiceImpl;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.VersionException;
import com.norsato.tcm.view.RaffleAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class MarketRaffleActivity extends BaseActivity {

	protected static final String TAG = "MarketingActivity";

	/**
	 * On a login broadcast, pops the "home_marketing_raffle" entry and relaunches this page with
	 * the same raffle, so it reloads in the logged-in state; abortBroadcast keeps an ordered
	 * broadcast from going further.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.v(TAG, "receivered");
			getGroup().popSome("home_marketing_raffle");
			Intent it = new Intent(MarketRaffleActivity.this,
					MarketRaffleActivity.class);
			it.putExtra("raffle", raffle);
			getGroup().switchActivity("home_marketing_raffle", it,
					R.anim.push_right_in, R.anim.push_right_out, true,
					MarketRaffleActivity.this);
			abortBroadcast();
		}
	};

	/**
	 * Both bound flags are set, so a later press of the main button joins directly instead of
	 * opening card activation. Campaigns without automatic lottery show the result text in a
	 * confirm dialog; otherwise the text is kept in award for the raffle grid to reveal.
	 */
	private BroadcastReceiver awardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("result");
			marketing.setBund(true);
			marketing.setHasBound(true);
			if (!raffle.isAutoLotto()) {
				dialogMsg = result;
				showDialog(R.dialog.confirm_no_nav);
			} else {
				award = result;
				showDialog(R.dialog.raffle);
			}
		}
	};

	private Marketing marketing;

	private View root;
	private TextView remainText;
	private Button operBtn;
	private TextView desText;
	private View ruleView;
	private View merchantView;
	private ImageView imageView;
	private View displayView;

	private Button closeBtn;
	private TextView closeText;
	private TimerDialog raffleDialog;
	private RaffleAdapter adapter;

	/**
	 * Set by awardReceiver before the raffle dialog is shown, then handed to the adapter when a
	 * grid cell is picked.
	 */
	private String award;
	private String dialogMsg;

	/**
	 * Starts as the intent extra and is replaced by the server copy in handler.afterLoading;
	 * marketing is taken from it at both points.
	 */
	private MarketRaffle raffle;

	@Override
	public void setParameters() {
		inGroup = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketing);
		// Must run before loadingData, because the loader reads marketing.getId().
		setDataSource();

		IntentFilter filter = new IntentFilter("action_norsato_login");
		LogUtils.v(TAG, "receive regist ");
		registerReceiver(loginReceiver, filter);
		registerReceiver(awardReceiver, new IntentFilter(
				"action_norsato_market_raffle"));
		// The group's own receiver stays off while this page exists; onDestroy turns it back on.
		TabHomeGroup group = (TabHomeGroup) getGroup();
		group.unregisterReceiver();

		loadingData(loader);
	}

	private void setDataSource() {
		raffle = (MarketRaffle) getIntent()
				.getSerializableExtra("raffle");
		if (raffle != null) {
			marketing = raffle.getMarketing();
		}
	}

	/**
	 * Called only from the detail fetch's afterLoading, so every value shown comes from the
	 * refreshed marketing; optional sections stay as the layout sets them unless their data is
	 * present.
	 */
	private void fillViews() {
		initTopBar(R.string.marketing);
		root = findViewById(R.home.marketing_root);
		remainText = (TextView) findViewById(R.home.marketing_remain);
		operBtn = (Button) findViewById(R.home.marketing_oper);
		desText = (TextView) findViewById(R.home.marketing_detail);
		ruleView = findViewById(R.home.marketing_rule);
		merchantView = findViewById(R.home.marketing_merchant);
		imageView = (ImageView) findViewById(R.home.marketing_img);
		displayView = findViewById(R.home.marketing_display_layout);
		merchantView.setOnClickListener(this);
		ruleView.setOnClickListener(this);
		operBtn.setOnClickListener(this);
		root.setVisibility(View.VISIBLE);
		desText.setText(marketing.getDetail());
		remainText.setText(marketing.getSurplus().toString());
		String url = marketing.getImg();
		if (marketing.getMerchant() != null) {
			merchantView.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(marketing.getRule())) {
			ruleView.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(url)) {
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this);
			asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {

				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					imageView.setImageDrawable(imageDrawable);
				}
			});
		}
		operBtn.setText(R.string.raffle);
		if (marketing.isDisplay()) {
			displayView.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("unused")
	private void disableOper() {
		operBtn.setText(R.string.partake_already);
		operBtn.setEnabled(false);
		operBtn.setTextColor(Color.BLACK);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.home.marketing_oper) {
			// checkLogin returns true when the user is not logged in and has already opened the
			// login page, so nothing else happens in that case.
			if (!checkLogin()) {
				boolean isBound = marketing.isBund();
				boolean isHasBound = marketing.isHasBound();
				if (isBound || isHasBound) {// 要是绑定了，则直接去加入活动
					ProgressHandler handler = new ProgressHandler() {

						@Override
						protected void afterLoading() {

						}
					};
					// Joins with the campaign id, the merchant id, "yes" or "no" from the bound
					// flag, and the "lotto" type; the handler's afterLoading is empty, so this
					// page changes nothing itself when the call returns.
					DataLoader loader = new DataLoader(handler) {
						@Override
						public synchronized void load()
								throws ClientProtocolException, InterruptedIOException,
								IOException, JSONException, ServerExeption {
							IMarketingService service = new MarketingServiceImpl(
									MarketRaffleActivity.this);
							setResult(service.joinMarketing(
									marketing.getId(), marketing.getMerchant()
											.getId(), marketing.isBund() ? "yes"
											: "no", "lotto"));
						}
					};
					loadingData(loader);
				} else {// 否则去广发卡激活页面
					Intent it = new Intent(this, AdoptCardActivity.class);
					it.putExtra("from", "home_marketing_raffle");
					if (marketing.getMerchant() != null) {
						it.putExtra("merchant_id", marketing
								.getMerchant().getId());
						it.putExtra("marketing_id",
								marketing.getId());
					}
					getGroup().switchActivity("home_marketing_adopt",
							it, this);
				}
			}
		} else if (v.getId() == R.home.marketing_rule) {
			Intent it = new Intent(this, MarketingRuleActivity.class);
			it.putExtra("rule", marketing.getRule());
			getGroup().switchActivity("home_marketing_rule", it, this);
		} else if (v.getId() == R.home.marketing_merchant) {
			Intent it = new Intent(this, MarketingMerchantActivity.class);
			it.putExtra("des", marketing.getMerchant()
					.getDescription());
			it.putExtra("treatment", marketing.getMerchant().getTreatment());
			getGroup().switchActivity("home_marketing_merchant", it,
					this);
		} else if (v.getId() == R.dialog.pos) {
			dismissDialog(R.dialog.confirm_no_nav);
			back();
		} else if (R.raffle.close == v.getId()) {
			dismissRaffleDialog();
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Dialog that owns a Timer thread; task must be assigned, as onPrepareDialog does, before
	 * countDown or stopCountDown is called.
	 */
	private class TimerDialog extends Dialog {
		public TimerTask task;
		private Timer timer = new Timer();

		public TimerDialog(Context context, int theme) {
			super(context, theme);
		}

		public void countDown() {
			// Runs the task at once and then every second, on the Timer's thread rather than the
			// UI thread.
			timer.schedule(task, 0, 1000);
		}

		public void stopCountDown() {
			task.cancel();
		}
	}

	/**
	 * Returns true when the user is not logged in, after opening the unlogin page with btn1 set;
	 * callers go on only when it returns false.
	 */
	private boolean checkLogin() {
		boolean log = !MyApplication.logined();
		if (log) {
			Intent it = new Intent(this, UnloginActivity.class);
			it.putExtra("btn1", true);
			getGroup().switchActivity("account_unlogin", it, this);
		}
		return log;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
		unregisterReceiver(awardReceiver);
		// Stops the timer thread so no ticks reach the handler after the page is gone.
		if (raffleDialog != null) {
			raffleDialog.timer.cancel();
		}
		TabHomeGroup group = (TabHomeGroup) getGroup();
		group.registerReceiver();
		LogUtils.v(TAG, "unregister receiver");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == R.dialog.confirm_no_nav) {
			dialog = super.onCreateDialog(id);
			dialog.findViewById(R.dialog.pos).setOnClickListener(this);
		}  else if (id == R.dialog.raffle) {
			// Built on the parent activity's context and not cancelable, so only the close button
			// or the end of the countdown closes it.
			raffleDialog = new TimerDialog(getParent(), R.style.MyRaffleDialog);
			raffleDialog.setContentView(R.layout.dialog_raffle);
			raffleDialog.setCancelable(false);

			closeText = (TextView) raffleDialog.findViewById(R.raffle.close_tx);
			closeBtn = (Button) raffleDialog.findViewById(R.raffle.close);
			closeBtn.setOnClickListener(this);
			dialog = raffleDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs every time a dialog is shown, so each showing of the raffle grid gets a new adapter, a
	 * new ten-tick task and hidden close controls.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == R.dialog.confirm_no_nav) {
			TextView tx = (TextView) dialog.findViewById(R.dialog.msg);
			tx.setText(dialogMsg);
		} else if (id == R.dialog.raffle) {
			final GridView gv = (GridView) dialog.findViewById(R.trans.raffle_gv);
			adapter = new RaffleAdapter(this);
			gv.setAdapter(adapter);
			raffleDialog.task = new TimerTask() {

				// Counts down from 10: run sends the current value before decrementing, so
				// messages carry 10, 9 and so on down to 0, eleven ticks over ten seconds, and the
				// task cancels itself right after sending 0.
				private int i = 10;

				@Override
				public void run() {
					handler.sendMessage(handler.obtainMessage(R.msg.close_dialog,
							i));
					if (i-- == 0) {
						cancel();
					}
				}
			};

			closeBtn.setVisibility(View.GONE);
			closeText.setVisibility(View.GONE);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long itemId) {
					raffleDialog.countDown();
					closeText.setVisibility(View.VISIBLE);
					adapter.setMsg(award);
					adapter.setSelPosition(position);
					adapter.notifyDataSetChanged();
					// Removing the listener limits each showing to one pick, so the countdown is
					// scheduled only once.
					gv.setOnItemClickListener(null);
				}
			});
		}
		super.onPrepareDialog(id, dialog);
	}

	private void dismissRaffleDialog() {
		if (raffleDialog != null && raffleDialog.isShowing()) {
			raffleDialog.dismiss();
		}
		raffleDialog.stopCountDown();
	}

	/**
	 * Has two jobs: afterLoading handles the detail fetch result, and handleMessage receives the
	 * countdown ticks that the Timer thread posts onto the UI thread.
	 */
	private ProgressHandler handler = new ProgressHandler() {

		@Override
		protected void afterLoading() {
			raffle = (MarketRaffle) getResult();
			marketing = raffle.getMarketing();
			fillViews();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.msg.close_dialog) {
				closeText.setText(getString(R.string.auto_close, msg.obj));
				// msg.obj is a boxed Integer, so equals(10) matches the first tick, which reveals
				// the close controls, and equals(0) matches the last tick, which closes the
				// dialog.
				if (msg.obj.equals(10)) {
					closeBtn.setVisibility(View.VISIBLE);
					closeText.setVisibility(View.VISIBLE);
				}
				if (msg.obj.equals(0)) {
					dismissRaffleDialog();
				}
			} else {
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Fetches the raffle detail for the current campaign id; handler.afterLoading reads the result
	 * back with getResult.
	 */
	private DataLoader loader = new DataLoader(handler) {

		@Override
		public synchronized void load() throws ClientProtocolException,
				IOException, XmlPullParserException, ServerExeption,
				VersionException, JSONException, Throwable {
			IMarketingService service = new MarketingServiceImpl(
					MarketRaffleActivity.this);
			setResult(service.getRaffleDetail(marketing.getId()));
		}
	};
}
