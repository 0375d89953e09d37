/*
 * Shows an "about" page inside a WebView that is built in code and added to the layout's
 * container. The page request carries the installed version name, and cached content is preferred
 * over the network. While a page loads, the client shows a progress dialog and then dismisses it.
 * On API 11 and later, "tel:" links open the dialer instead of loading in the view.
 */
package com.norsato.tcm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.norsato.tcm.R;
import com.norsato.tcm.util.VersionControllor;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		fillViews();
	}

	private void fillViews() {
		initTopBar(R.string.more_about);
		layout = (LinearLayout) findViewById(R.webview.layout);
		// The WebView is created with the group's context rather than this activity, and it fills
		// the container both ways.
		webView = new WebView(getGroup());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(lp);
		layout.addView(webView);
		WebSettings webSettings = webView.getSettings();
		// A cached copy is used even when it has expired; the network is used only when no cached
		// copy exists.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// The installed version name replaces the single %s, so the page can differ per app
		// version.
		webView.loadUrl(String
				.format("http://mapi.walletapp.example/tcm.php?mod=applications&ac=about&os=android&version=%s",
						VersionControllor.getVerName(this)));

		webView.setWebViewClient(client);
	}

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

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handle = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					// CLEAR_TOP applies to the dialer activity started here.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					handle = true;
				}
			}
			return handle;
		}
	};

	@Override
	public void setParameters() {
		inGroup = true;
		hasBottom = false;
	}

}
