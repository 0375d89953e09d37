/*
 * Shows the user agreement page in a WebView built at runtime inside the activity group, with a
 * progress dialog while the page loads.
 */
package com.norsato.tcm.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.norsato.tcm.R;

/**
 * 用户协议
 */
public class ContractActivity extends BaseActivity implements View.OnClickListener {

	private WebView webView;
	private LinearLayout layout;
	

		/**
		 * Shows the progress dialog when each page starts loading and dismisses it when loading
		 * finishes.
		 */
		private WebViewClient client = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showProgressDialog();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissProgressDialog();
			}

		};

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.web);
			fillViews();
		}

		private void fillViews() {
			initTopBar(R.string.contract);		
			layout = (LinearLayout) findViewById(R.webview.layout);
			// The WebView uses the group activity as its context rather than this activity, and it
			// is added to the layout container, filling it in both directions.
			webView = new WebView(getGroup());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(lp);
			layout.addView(webView);
			// Serves cached content when it is available and uses the network otherwise.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);		
			webView.loadUrl("http://www.membercard.example/agreement.html");
			webView.setWebViewClient(client);
		}

		@Override
		public void setParameters() {
			// 与主界面同步
			inGroup = true;
			hasBottom = false;
		}
}
