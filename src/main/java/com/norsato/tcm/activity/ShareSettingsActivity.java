/*
 * Shows four checkboxes that mirror whether each weibo service is bound. initLoader asks every
 * service hasBound into the four flags, and initHandler then copies the flags onto the boxes.
 * Touching an unchecked box starts that service's bind flow: it fetches a bind URL and switches to
 * BindWeiboActivity. Touching a checked box unbinds the service and reloads. A bind broadcast
 * triggers the same reload, so the boxes change only through checkBox after a load.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.norsato.tcm.R;
import com.norsato.tcm.factory.WeiboServiceFatory;
import com.norsato.tcm.service.IWeiboService;
import com.norsato.tcm.service.impl.KaixinServiceImpl;
import com.norsato.tcm.service.impl.QWeiboServiceImpl;
import com.norsato.tcm.service.impl.RenrenServiceImpl;
import com.norsato.tcm.service.impl.SinaServiceImpl;

public class ShareSettingsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	
	private CheckBox qqBox, sinaBox, kaixinBox, renrenBox;
	
	/**
	 * Label for the back button, taken from the caller's from extra; it may be null when the extra
	 * is missing.
	 */
	private String from;
	
	private IWeiboService qqService;
	private IWeiboService kaixinService;
	private IWeiboService renrenService;
	private IWeiboService sinaService;
	private IWeiboService service;
	
	private BroadcastReceiver receiver;
	
	private boolean qBound = false;
	private boolean sBound = false;
	private boolean kBound = false;
	private boolean rBount = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		from = getIntent().getStringExtra("from");
		// Each service is built by the factory from the implementation's class name.
		qqService = WeiboServiceFatory.newInstance(getMyApplication()).newWeiboService(QWeiboServiceImpl.class.getName());
        sinaService = WeiboServiceFatory.newInstance(getMyApplication()).newWeiboService(SinaServiceImpl.class.getName());
        kaixinService = WeiboServiceFatory.newInstance(getMyApplication()).newWeiboService(KaixinServiceImpl.class.getName());
        renrenService = WeiboServiceFatory.newInstance(getMyApplication()).newWeiboService(RenrenServiceImpl.class.getName());
		setContentView(R.layout.share_setting);
		fillViews();
		loadingData(initLoader);
		receiver = new OnBindWeiboReceiver();
		registerReceiver(receiver, new IntentFilter("action_norsato_bind_weibo"));
	}

	private void fillViews() {
		initTopBar(R.string.more_share_settings);
		backBtn.setText(from);
		sinaBox = (CheckBox) findViewById(R.share.sina);
		kaixinBox = (CheckBox) findViewById(R.share.kaixin);
		qqBox = (CheckBox) findViewById(R.share.qq);
		renrenBox = (CheckBox) findViewById(R.share.renren);
		// Touch listeners are used instead of click listeners so the box can be kept from toggling
		// itself.
		qqBox.setOnTouchListener(this);
		sinaBox.setOnTouchListener(this);
		kaixinBox.setOnTouchListener(this);
		renrenBox.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	@Override
	public void setParameters() {
		inGroup = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	private class OnBindWeiboReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadingData(initLoader);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Consuming ACTION_DOWN on a box keeps the tap from toggling it directly, and the shown
		// state waits for the next reload.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			if (v.getId() == R.share.qq) {
				if (!qqBox.isChecked()) {
					bind(qqService);
				} else {
					// Unbind runs directly on this thread; only the state refresh goes through the
					// loader.
					qqService.unbind();
					loadingData(initLoader);
				}
				return true;
			} else if (v.getId() == R.share.sina) {
				if (!sinaBox.isChecked()) {
					bind(sinaService);
				} else {
					sinaService.unbind();
					loadingData(initLoader);
				}
				return true;
			} else if (v.getId() == R.share.kaixin) {
				if (!kaixinBox.isChecked()) {
					bind(kaixinService);
				} else {
					kaixinService.unbind();
					loadingData(initLoader);
				}
				return true;
			} else if (v.getId() == R.share.renren) {
				if (!renrenBox.isChecked()) {
					bind(renrenService);
				} else {
					renrenService.unbind();
					loadingData(initLoader);
				}
				return true;
			}
		} 
		return false;
	}
	
	private void checkQq() {
		if (qBound) {
			qqBox.setChecked(true);
		} else {
			qqBox.setChecked(false);
		}
	}
	private void checkSina() {
		if (sBound) {
			sinaBox.setChecked(true);
		} else {
			sinaBox.setChecked(false);
		}
	}
	private void checkBox() {
		checkQq();
		checkSina();
		checkKaixin();
		checkRenren();
	}
	private void checkRenren() {
		if (rBount) {
			renrenBox.setChecked(true);
		} else {
			renrenBox.setChecked(false);
		}
	}
	
	/**
	 * Runs inside initLoader.load and writes the flags that checkBox reads in afterLoading, so it
	 * must finish before the boxes are updated.
	 */
	private void checkBound() {
		kBound = kaixinService.hasBound();
		qBound = qqService.hasBound();
		sBound = sinaService.hasBound();
		rBount = renrenService.hasBound();
	}
	private void checkKaixin() {
		if (kBound) {
			kaixinBox.setChecked(true);
		} else {
			kaixinBox.setChecked(false);
		}
	}
	
	private boolean fromRaffle() {
		// True only when the comming extra equals trans_raffle; a missing extra gives false.
		return getIntent().getStringExtra("comming") != null
			&& getIntent().getStringExtra("comming").equals("trans_raffle");
	}
	
	private boolean fromGrade() {
		return getIntent().getStringExtra("comming") != null
			&& getIntent().getStringExtra("comming").equals("trans_grade");
	}
	
	ProgressHandler initHandler = new ProgressHandler() {
		@Override
		public boolean fetchSuc() {
			return obj != null;
		}

		@Override
		public void afterLoading() {
			checkBox();
			obj = null;
		}
	};
	
	DataLoader initLoader = new DataLoader(initHandler) {
		@Override
		public void load() {
			checkBound();
			// Any non-null value lets fetchSuc pass; afterLoading resets it to null for the next
			// reload.
			obj = true;
		}
	};
	
	/**
	 * Same bind flow as the share screen: the service's bind URL and class name go to
	 * BindWeiboActivity, and a null URL stops before switching.
	 */
	public void bind(IWeiboService service) {
		final IWeiboService s = service;
		ProgressHandler bindHandler = new ProgressHandler() {
			@Override
			public boolean fetchSuc() {
				return obj != null;
			}
			@Override
			public void afterLoading() {
				Intent intent = new Intent(ShareSettingsActivity.this,
						BindWeiboActivity.class);
				intent.putExtra("class", s.getClass().getName());
				intent.putExtra("url", (String) obj);
				intent.putExtra("login", false);
				getGroup().switchActivity("more_share_bind", intent,
						ShareSettingsActivity.this);
			}
		};
		DataLoader bindLoader = new DataLoader(bindHandler) {
			@Override
			public void load() {
				obj = s.bind();
			}
		};
		loadingData(bindLoader);
	}
}
