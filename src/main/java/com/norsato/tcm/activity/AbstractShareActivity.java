/*
 * Base for screens that can post a message to bound microblog services. onCreate reads the "trans"
 * extra, builds four WeiboService instances from the factory and registers a receiver for
 * "action_norsato_bind_weibo" that reruns initCheck. initCheck sets the share checkbox from
 * whether any service is bound, then loads the supported server list in the background and fills
 * the grid adapter from it. Subclasses call shareToWeiboOrNot with messages keyed by server id,
 * and each checked server gets its message. onDestroy unregisters the receiver.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.GridView;

import com.tencent.tauth.http.AsyncHttpPostRunner;
import com.tencent.tauth.http.RequestListenerImpl.AddWeiBoListener;
import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.dao.impl.WeiboDaoImpl;
import com.norsato.tcm.domain.ImageFile;
import com.norsato.tcm.domain.QQLogin;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.domain.Weibo;
import com.norsato.tcm.domain.WeiboServer;
import com.norsato.tcm.factory.WeiboServiceFatory;
import com.norsato.tcm.service.impl.KaixinServiceImpl;
import com.norsato.tcm.service.impl.QWeiboServiceImpl;
import com.norsato.tcm.service.impl.RenrenServiceImpl;
import com.norsato.tcm.service.impl.SinaServiceImpl;
import com.norsato.tcm.service.impl.WeiboService;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.view.ShareCheckAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractShareActivity extends BaseActivity {
	private static final String TAG = "AbstractShareActivity";
	protected CheckBox shareCheck;
	protected WeiboService qService;
	protected WeiboService sinaService;
	protected WeiboService kaixinService;
	protected WeiboService renrenService;
	protected Transaction trans;
	protected ShareCheckAdapter adapter;
	/**
	 * Stays null until the loader fills it; fetchSuc, shareToWeiboOrNot and the adapter all depend
	 * on it.
	 */
	List<WeiboServer> servers;
	protected GridView gv;
	protected String from;

	private class OnBindWeiboReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Binding a service elsewhere triggers this broadcast, so the checkbox and grid are
			// rebuilt to match.
			initCheck();
		}
	}

	ProgressHandler handler = new ProgressHandler() {

		@Override
		public boolean fetchSuc() {
			return servers != null;
		}

		@Override
		public void afterLoading() {
			// The adapter owns the checked state of each server, which sendWeibo later reads
			// through server.isChecked().
			adapter = new ShareCheckAdapter(servers, AbstractShareActivity.this);
			adapter.setFrom(from);
			gv.setAdapter(adapter);
		}
	};

	DataLoader loader = new DataLoader(handler) {
		@Override
		public void load() {
			servers = qService.getSurpportedWeiboServer();
		}
	};

	/**
	 * Needs the subclass layout set and qService created, because it looks up views and starts the
	 * loader that calls qService.
	 */
	protected void initCheck() {
		shareCheck = (CheckBox) findViewById(R.common.share_check);
		gv = (GridView) findViewById(R.common.share_items);
		// The checkbox starts checked only when at least one of the four services reports a
		// binding.
		if (existsBind()) {
			shareCheck.setChecked(true);
		} else {
			shareCheck.setChecked(false);
		}
		loadingData(loader);
	}

	@Deprecated
	private CharSequence buildCheckText() {
		StringBuilder sb = new StringBuilder();
		for (WeiboService weiboService : services) {
			appendWeiboLabel(sb, weiboService);
		}
		if (existsBind()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	@Deprecated
	private void appendWeiboLabel(StringBuilder sb, WeiboService weiboService) {
		if (weiboService.hasBound()) {
			sb.append(weiboService.getLabel());
			sb.append("、");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trans = (Transaction) getIntent().getSerializableExtra("trans");
		qService = WeiboServiceFatory.newInstance(getMyApplication())
				.newWeiboService(QWeiboServiceImpl.class.getName());
		sinaService = WeiboServiceFatory.newInstance(getMyApplication())
				.newWeiboService(SinaServiceImpl.class.getName());
		kaixinService = WeiboServiceFatory.newInstance(getMyApplication())
				.newWeiboService(KaixinServiceImpl.class.getName());
		renrenService = WeiboServiceFatory.newInstance(getMyApplication())
				.newWeiboService(RenrenServiceImpl.class.getName());
		// The order here is the order existsBind checks the services in.
		services = new WeiboService[] { qService, sinaService, kaixinService,
				renrenService };

		receiver = new OnBindWeiboReceiver();
		registerReceiver(receiver, new IntentFilter(
				"action_norsato_bind_weibo"));
	}

	protected void shareToWeiboOrNot(Map<String, String> msgs, ImageFile img) {
		// A null or empty map means nothing to share, so no request is made.
		if (msgs == null || msgs.size() <= 0) {
			return;
		}
		Map<String, Weibo> weibos = buildShare(msgs, img);
		// shareCheck comes from initCheck, so that must have run first. With the box unchecked or
		// no servers loaded, nothing is sent; the per-server checked test is inside sendWeibo.
		if (shareCheck.isChecked() && servers != null && servers.size() > 0) {
			for (WeiboServer<Map<String, Weibo>> server : servers) {
				LogUtils.d(TAG, "shareToWeiboOrNot : " + server.isChecked());
				sendWeibo(server, weibos);
			}
		}
	}

	/**
	 * Same as the two-argument form but with no image attached.
	 */
	protected void shareToWeiboOrNot(Map<String, String> msgs) {
		if (msgs == null || msgs.size() <= 0) {
			return;
		}
		shareToWeiboOrNot(msgs, null);
	}

	private Map<String, Weibo> buildShare(Map<String, String> msgs,
			ImageFile img) {
		Map<String, Weibo> weibos = new HashMap<String, Weibo>();
		for (Map.Entry<String, String> en : msgs.entrySet()) {
			Weibo w = new Weibo(en.getValue());
			if (img != null) {
				w.setImg(img);
			}
			weibos.put(en.getKey(), w);
		}
		return weibos;
	}

	private void sendWeibo(WeiboServer<Map<String, Weibo>> server,
			Map<String, Weibo> weibos) {
		// Unchecked servers are skipped entirely.
		if(server.isChecked()){
			// This branch depends only on the logged-in user (uid set and type "qq"), not on which
			// server this is, so for such a user every checked server's message goes through this
			// direct post.
			if(MyApplication.user.getUid()!=null&&"qq".equals(MyApplication.user.getType())){
				WeiboDaoImpl dao = new WeiboDaoImpl(
						myApp, WeiboService.TYPE_QQ);
				// The stored QQ token is copied into the static QQLogin.ACCESSTOKEN before each
				// post.
				QQLogin.ACCESSTOKEN = dao.readToken().getToken();
				// Expects an entry in weibos under this server's id.
				Weibo w = weibos.get(server.getId());
				ImageFile img = w.getImg();
				// When the image has bytes, the picture endpoint is used and the bytes go in the
				// "pic" field; otherwise only text is posted.
				if(img!=null&&img.getBytes()!=null){
					String url = "https://graph.qq.com/t/add_pic_t";
					Bundle bundle = new Bundle();
					bundle.putString("access_token", QQLogin.ACCESSTOKEN);
					bundle.putString("oauth_consumer_key",
							"YOUR_QQ_APP_ID");
					bundle.putString("openid", MyApplication.user.getUid());
					bundle.putString("content", w.getContent());
					bundle.putString("syncflag", "1");
					bundle.putString("format", "json");
					bundle.putByteArray("pic", img.getBytes());
					AsyncHttpPostRunner async = new AsyncHttpPostRunner();
					// The post runs asynchronously; both outcomes are only logged, so a failed
					// post does not reach the user.
					async.request(url, bundle, new AddWeiBoListener(new com.tencent.tauth.http.Callback() {
						
						@Override
						public void onSuccess(Object arg0) {
							LogUtils.d(TAG, "send weibo Success");
						}
						
						@Override
						public void onFail(int arg0, String arg1) {
							LogUtils.d(TAG, "send weibo Fail");
						}
					}));
				} else {
					String url = "https://graph.qq.com/t/add_t";
					Bundle bundle = new Bundle();
					bundle.putString("access_token", QQLogin.ACCESSTOKEN);
					bundle.putString("oauth_consumer_key",
							"YOUR_QQ_APP_ID");
					bundle.putString("openid", MyApplication.user.getUid());
					bundle.putString("content", w.getContent());
					bundle.putString("syncflag", "1");
					bundle.putString("format", "json");
					AsyncHttpPostRunner async = new AsyncHttpPostRunner();
					async.request(url, bundle, new AddWeiBoListener(new com.tencent.tauth.http.Callback() {
						
						@Override
						public void onSuccess(Object arg0) {
							LogUtils.d(TAG, "send weibo Success");
						}
						
						@Override
						public void onFail(int arg0, String arg1) {
							LogUtils.d(TAG, "send weibo Fail");
						}
					}));
				}
			} else {
				// For any other user, sending is left to the server's own service.
				server.getService().sendWeibo(weibos.get(server.getId()));
			}
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setParameters() {
	}

	private WeiboService[] services;
	protected BroadcastReceiver receiver;

	/**
	 * Returns false when services is null, which is the case before onCreate has run; otherwise it
	 * stops at the first bound service.
	 */
	protected boolean existsBind() {
		boolean bound = false;
		if (services != null && services.length > 0) {
			for (WeiboService weiboService : services) {
				if (weiboService.hasBound()) {
					bound = true;
					break;
				}
			}
		}
		return bound;
	}

	protected boolean anyChecked() {
		// Returns false until the server list has loaded and the adapter exists.
		if (adapter != null) {
			return adapter.anyCheched();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}

}
