// Stand-in for com.tencent.tauth.TAuthView (QQ open API SDK), the QQ sign-in screen. Instead of
// QQ's web page it asks for the QQ number, requests a token from the graph server's
// /oauth2.0/authorize (implicit grant, plain http, see TencentOpenAPI) and reads the fragment of the
// redirect to the "callback" extra. Like the SDK it then broadcasts "com.tencent.auth.BROWSER"
// with raw, access_token, expires_in, error and error_description, and closes.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class TAuthView extends Activity {
	private EditText uinEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("QQ登录");
		uinEdit = new EditText(this);
		uinEdit.setHint("QQ号码");
		Button authorize = new Button(this);
		authorize.setText("授权并登录");
		authorize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authorize(uinEdit.getText().toString());
			}
		});
		layout.addView(title);
		layout.addView(uinEdit);
		layout.addView(authorize);
		setContentView(layout);
	}

	private void authorize(final String uin) {
		final Intent intent = getIntent();
		new Thread() {
			@Override
			public void run() {
				final Intent result = new Intent("com.tencent.auth.BROWSER");
				try {
					String callback = intent.getStringExtra("callback");
					HttpURLConnection conn = (HttpURLConnection) new URL(TencentOpenAPI.GRAPH_URL
							+ "/oauth2.0/authorize?response_type=token&client_id="
							+ URLEncoder.encode(intent.getStringExtra("client_id"), "UTF-8")
							+ "&scope=" + URLEncoder.encode(intent.getStringExtra("scope"), "UTF-8")
							+ "&redirect_uri=" + URLEncoder.encode(callback, "UTF-8")
							+ "&uin=" + URLEncoder.encode(uin, "UTF-8")).openConnection();
					conn.setInstanceFollowRedirects(false);
					String raw = conn.getHeaderField("Location");
					if (raw == null || !raw.startsWith(callback))
						throw new IOException("HTTP " + conn.getResponseCode());
					result.putExtra("raw", raw);
					// access_token, expires_in or error, error_description
					for (String pair : raw.substring(raw.indexOf('#') + 1).split("&")) {
						int i = pair.indexOf('=');
						if (i > 0)
							result.putExtra(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
					}
				} catch (Exception e) {
					result.putExtra("error", "network_error");
					result.putExtra("error_description", e.toString());
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(result);
						finish();
					}
				});
			}
		}.start();
	}
}
