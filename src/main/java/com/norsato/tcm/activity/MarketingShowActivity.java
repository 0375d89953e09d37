/*
 * Shows a campaign's web page and lets the user share its invite message. The message comes from
 * the "invitemsg" extra when the caller supplies it. Otherwise isMonkey stays true while the
 * loader fetches the campaign detail, and the handler then copies the detail's message and clears
 * the flag. Until that happens the invite button only shows a toast. The page address is built
 * from the campaign id and the current user's id, and its container stays hidden until the WebView
 * reports the page finished.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.Marketing;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IMarketingService;
import com.norsato.tcm.service.impl.MarketingServiceImpl;
import com.norsato.tcm.util.ContextUtils;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.VersionException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class MarketingShowActivity extends BaseActivity {

	protected static final String TAG = "MarketingShowActivity";
	
	private WebView mWebView;
	private View webViewLayout;
	private Button inviteBtn;
	
	private String marketingId;
	/**
	 * True while no invite message is available to share; onClick reads it to choose between the
	 * toast and sharing.
	 */
	private boolean isMonkey; 
	private String invitemsg;
	private Marketing marketing;
	
	@Override
	public void setParameters() {
		this.inGroup = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketingshow);		
		Intent intent = getIntent();
		marketingId = intent.getStringExtra("marketing_id");
		invitemsg = intent.getStringExtra("invitemsg");
		// The fetch starts only when no message was passed, so a caller that supplies one skips
		// the network call.
		if(invitemsg==null){
			isMonkey=true;
			loadingData(loader);
		}else{
			isMonkey=false;
		}
		fillViews();
	}

	private void fillViews() {
		initTopBar(R.string.marketing);
		
		inviteBtn = (Button) findViewById(R.home.marketing_invite);
		inviteBtn.setOnClickListener(this);
		
		mWebView = (WebView) findViewById(R.home.webview);
		// MyApplication.user must already be set when this screen opens; its id fills the mobile
		// parameter.
		mWebView.loadUrl(buildUrl(marketingId, MyApplication.user.getId()));
		
		webViewLayout = findViewById(R.home.marketing_invite_web_layout);
		// Kept hidden so a partly loaded page is not shown; onPageFinished makes it visible.
		webViewLayout.setVisibility(View.GONE);

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NORMAL);
		settings.setDefaultTextEncodingName("UTF-8");

		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgressDialog();
				webViewLayout.setVisibility(View.VISIBLE);
				
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// Pairs with dismissProgressDialog in onPageFinished.
				showProgressDialog();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the failed page in the same view with a centered network-error message.
				mWebView.loadData("<center>" + getString(R.string.exception_net)
						+ "</center>", "text/HTML", "UTF-8");
			}

			
		};

		mWebView.setWebViewClient(client);
	}

	/**
	 * Appends the campaign id and the mobile value as-is to a fixed address; for marketingId "7"
	 * and mobile "u1" the query is ?ac=html&mod=market&marketing_id=7&mobile=u1.
	 */
	private String buildUrl(String marketingId, String mobile) {

		final StringBuffer url = new StringBuffer();
		url.append("http://mapi.cardapp.example:80/tcm.php").append(
				"?ac=html&mod=market").append("&marketing_id=").append(marketingId).append("&mobile=").append(mobile);

		LogUtils.d(TAG, "WebView Url is:" + url.toString());
		return url.toString();
	}
	
	@Override
	public void onClick(View v){
		if (v.getId() == R.home.marketing_invite){
			if(isMonkey){
				Toast.makeText(this, R.string.get_share_msg,Toast.LENGTH_SHORT).show();				
			}else{
				ContextUtils.share(this, invitemsg, getString(R.string.marketing_invite));	
			}
		}else{
			super.onClick(v);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the WebView's resources once the activity is being destroyed.
		mWebView.destroy();
	}
	
	/**
	 * Declared before loader because field initializers run in textual order and loader takes this
	 * handler.
	 */
	private BaseActivity.ProgressHandler handler = new BaseActivity.ProgressHandler()
	{
		protected boolean fetchSuc() {
			return marketing!=null;
		}
		@Override
		protected void afterLoading()
		{
			// Once a message is stored, the invite button shares it instead of showing the toast.
			invitemsg=marketing.getMessage();
			isMonkey=false;
		}		
	};
		
	private BaseActivity.DataLoader loader = new BaseActivity.DataLoader(
			handler) {		
		public void load() throws ClientProtocolException, IOException,XmlPullParserException, ServerExeption, VersionException, JSONException 
		{
			IMarketingService service = new MarketingServiceImpl(myApp);
			marketing = service.getMarketingDetail(marketingId);
																
		}
	};
}
