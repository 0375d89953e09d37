/*
 * Shows a web page of other apps in a WebView. A progress dialog stays up from page start to page
 * finish. If loading fails, the page is replaced by a network-error text. Every link the page
 * follows is handed to the system as a VIEW intent instead of loading inside the WebView.
 */
package com.norsato.tcm.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tcm.R;

public class MoreAppsActivity extends BaseActivity {
	private WebView mWebView;
	private TextView netView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreapps);
		fillViews();
		
	}

	private void fillViews() {
		initTopBar(R.string.more_apps);
		mWebView = (WebView) findViewById(R.apps.webview);
		netView = (TextView) findViewById(R.apps.net_exception);

		mWebView.loadUrl("http://mapi.vendor.example:80/tcm.php?mod=applications&ac=get_index&type=android");
		WebSettings wSet = mWebView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setCacheMode(WebSettings.LOAD_NORMAL);
		wSet.setDefaultTextEncodingName("UTF-8");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgressDialog();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Once an error arrives the WebView stays hidden, because nothing in this class
				// shows it again.
				netView.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
			}

			// Links open in an external viewer instead of this WebView
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				try {
					MoreAppsActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// the page's links are apps: with no market to open them, say so
					Toast.makeText(MoreAppsActivity.this, R.string.error_no_market, Toast.LENGTH_LONG).show();
				}
				// Returning true tells the WebView that the URL is handled, so it never navigates
				// by itself, even when no activity could take the intent.
				return true;
			}
		});
	}
	@Override
	public void setParameters() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after super.onDestroy, when the screen no longer uses it.
		mWebView.destroy();
	}
}
