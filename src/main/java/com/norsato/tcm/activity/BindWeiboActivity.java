/*
 * Hosts a WebView that loads an authorization URL taken from the intent and watches each
 * navigation for a verifier or an access token. A found value goes to the WeiboService chosen by
 * the "class" extra. In bind mode the token and binding are saved at once, a bind broadcast is
 * sent and the page goes back. In login mode WeiboLogin first logs in on the server with the
 * service's uid and then saves. The Boolean login result decides whether a raffle prompt dialog is
 * shown.
 */
package com.norsato.tcm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.factory.WeiboServiceFatory;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.service.impl.WeiboService;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.NorsaToConstant;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class BindWeiboActivity extends BaseActivity {

	protected static final String TAG = "BindWeiboActivity";

	/**
	 * Markers searched for in each navigated URL: "v=" and "oauth_verifier=" mean the callback
	 * carries a verifier, while "verify=" means the code is shown in the page body instead.
	 */
	private static final String OAUTH_VERIFIER_Q="v=";

	private static final String OAUTH_VERIFIER_K="verify=";
	
	private static final String OAUTH_VERIFIER="oauth_verifier=";

	private LinearLayout layout;

	private WebView webView; 

	private WeiboService service;

	private Intent intent;

	private String url;

	/**
	 * True when opened for logging in rather than binding; set once in onCreate and tested by the
	 * page callbacks, the receiver registration and onDestroy.
	 */
	private boolean isLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		fillViews();
		intent=getIntent();
		// The "class" extra selects the WeiboService the factory builds; every later token, uid
		// and save call goes to it.
		service=WeiboServiceFatory.newInstance(getMyApplication()).newWeiboService(intent.getStringExtra("class"));
		url=intent.getStringExtra("url");
		isLogin=intent.getBooleanExtra("login", false);
		LogUtils.v(TAG, url);
		webView.loadUrl(url);
		// Registered only in login mode; onDestroy unregisters under the same test, so both must
		// change together.
		if(isLogin){
			registerReceiver(receiver, new IntentFilter("action_norsato_bind_weibo"));
		}
	}

	private void fillViews() {
		initTopBar(R.string.more_share_bind);
		layout=(LinearLayout)findViewById(R.webview.layout);
		// Built with the group's context and added to the layout by hand so it fills it in both
		// directions.
		webView = new WebView(getGroup());
		ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(lp);
		layout.addView(webView);

		// JavaScript must stay on for the injected javascript: URL below, and the cache is off so
		// each page is fetched from the network.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebViewClient client = new WebViewClient() {  

			@Override  
			public void onPageStarted(WebView view, String url, Bitmap favicon) {  
				showProgressDialog();
				// The verifier test runs first: once it matches, the token is exchanged and the
				// page is left, so the later branches never see that URL.
				if (url.contains(OAUTH_VERIFIER)||url.contains(OAUTH_VERIFIER_Q)) {                    
					service.getToken(getVerifier(url));
					// Login mode leaves saving to WeiboLogin, which saves after the server login;
					// bind mode saves here straight away.
					if(isLogin){
						dismissProgressDialog();
						webView.destroy();
						WeiboLogin(intent.getIntExtra("type", 0));
					}else{
						service.saveToken();
						service.saveBinding();
						webView.destroy();
						dismissProgressDialog();
	        			sendBroadcast(new Intent("action_norsato_bind_weibo"));
	      				back();
						}
				}  else if(url.contains(OAUTH_VERIFIER_K)){
					// No verifier in the URL: run script in the page that passes its body HTML to
					// the getHTML method exposed as window.Methods.
					view.loadUrl("javascript:window.Methods.getHTML('<head>'+document.getElementsByTagName('body')[0].innerHTML+'</head>');");   
				}
				else {
					super.onPageStarted(view, url, favicon);
				}
			}  

			@Override  
			public void onPageFinished(WebView view, String url) {   
				dismissProgressDialog();
				view.requestFocus();
				// Token arriving in the URL itself; the same login/bind split as the verifier
				// branch in onPageStarted follows.
				if (url.indexOf("access_token") != -1) {  
					// The token runs from just past "token=" (6 characters) up to the next '&' or the end.
					// For example "...#access_token=ab%2Bc&expires_in=3600" decodes to "ab+c".
					final int startPos = url.indexOf("token=") + 6;  
					final int nextParam = url.indexOf('&', startPos);
					final int endPos = nextParam != -1 ? nextParam : url.length();
					final String accessToken = URLDecoder.decode(url.substring(startPos, endPos));
					service.getToken(accessToken);
					if(isLogin){
						webView.destroy();
						dismissProgressDialog();
						WeiboLogin(intent.getIntExtra("type", 0));
					}else{
						service.saveToken();
						service.saveBinding();
						webView.destroy();
						dismissProgressDialog();
						LogUtils.d(TAG, "accessToken received");
						sendBroadcast(new Intent("action_norsato_bind_weibo"));
						back();
					}
				}
			}   

			// the verifier is the value after the last '=' in the callback url
			private String getVerifier(String url){
				// For "...&oauth_verifier=8f2k" the last '=' gives "8f2k"; callers only pass URLs
				// that contain '='.
				final int index=url.lastIndexOf("=");
				final String verifier=url.substring(index+1);
				LogUtils.v(TAG,"getVerifier");
				return verifier;
			}
		};  
		webView.setWebViewClient(client);        
	}  

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
		if(isLogin){
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void setParameters() {
		inGroup=true;
	}

	BroadcastReceiver receiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// WeiboLogin goes back itself; another back() here would meet a one-page group and ask to exit.
		}
	};

	/**
	 * Logs in on the app server with the service's uid for the given provider type, then saves the
	 * token and binding; the Boolean result says whether a raffle is offered.
	 */
	private void WeiboLogin(final int type){
		ProgressHandler bindHandler=new ProgressHandler() {

			@Override
			protected boolean fetchSuc() {
				return getResult()!=null;
			}

			@Override
			public void afterLoading() {
				// True means the server allows a raffle, so the prompt dialog is shown instead of
				// leaving the page.
				if((Boolean)getResult()){
					showDialog(R.dialog.confirm_no_nav);
				}else{
					myApp.sendLoginBroadcast();
      				sendBroadcast(new Intent("action_norsato_bind_weibo"));
      				// the login call's own broadcast may already have closed this page
      				if (!isFinishing()) {
      					back();
      				}
				}
			}
		};

		DataLoader bindLoader=new DataLoader(bindHandler) {

			@Override
			public void load() throws ClientProtocolException, IOException,
			JSONException, ServerExeption {
				String uid=service.getUid();
				boolean canRaffle=false;
				IUserService userService = new UserServiceImpl(myApp);
				// An unmatched type skips the login call, leaving canRaffle false while the token
				// and binding are still saved.
				switch (type) {
				case NorsaToConstant.LoginConstant.SINA:
					canRaffle=userService.login(uid,"sina");
					break;
				case NorsaToConstant.LoginConstant.RENREN:
					canRaffle=userService.login(uid,"renren");
					break;
				case NorsaToConstant.LoginConstant.KAIXIN:
					canRaffle=userService.login(uid,"kaixin");
					break;
				}
				service.saveToken();
				service.saveBinding();
				sendBroadcast(new Intent("action_norsato_bind_weibo"));
				setResult(canRaffle);

			}
		};
		loadingData(bindLoader);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only the raffle prompt is customised: its message is set and its positive button is
		// routed to onClick here.
		if(id==R.dialog.confirm_no_nav){
			dialog = super.onCreateDialog(id);
			((TextView)dialog.findViewById(R.dialog.msg)).setText(R.string.prompt_raffle);
			dialog.findViewById(R.dialog.pos).setOnClickListener(this);
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void onClick(View v) {
		// The raffle prompt's positive button opens RaffleActivity inside the same activity group.
		if(v.getId()==R.dialog.pos){
			Intent intent=new Intent(this, RaffleActivity.class);
			getGroup().switchActivity("trans_raffle", intent, this);
		}else{
			super.onClick(v);
		}
	}

	class JavaScriptInterface {
		private static final String TAG = "MainActivity";
		@SuppressWarnings("unused")
		public void getHTML(final String html) {
			LogUtils.i(TAG, html);
			String verifier=getVerifier(html);
			if(!TextUtils.isEmpty(verifier)){
				LogUtils.i(TAG, "getHTML_verifier:"+ verifier);
			}
		}


		/**
		 * Finds the label followed by six digits and drops the four label characters, returning
		 * just the digits, or "" when nothing matches.
		 */
		public String getVerifier(String s){
			String ret = "";
			String regEx = "授权码：[0-9]{6}";
			Pattern p = Pattern.compile (regEx);  
			Matcher m = p.matcher (s);
			boolean result = m.find();  
			if(result)
			{
				ret = m.group(0).substring(4);
			}		
			return ret;
		}
	}
}
