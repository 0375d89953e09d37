/*
 * Loads one advertisement by the "advertisment_Id" extra and shows its description and detail
 * image. onCreate only sets the layout and starts the loader. The handler stores the result and
 * only then calls fillViews, so the top bar, text and image are all set up after the data arrives.
 * The image is fetched asynchronously and set when its callback fires.
 */
package com.norsato.tcm.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IHomeService;
import com.norsato.tcm.service.impl.HomeServiceImplOnline;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.VersionException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 会员福利以及手机支付福利的介绍界面
 */
public class MerchantAndMemberBenefitsActivity extends BaseActivity {
	private Advertisment show_detail;
	private String advertismentId;
	private View root;// 根布局
	private ImageView image;// 介绍的图片
	private TextView text; // 介绍内容

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_introduction);
		advertismentId = getIntent().getStringExtra("advertisment_Id");
		loadingData(loader);
	}

	@Override
	public void setParameters() {
		inGroup = true;
	}

	private void fillViews() {
		initTopBar(R.string.marketing);
		root = findViewById(R.home.introduction_root);
		root.setVisibility(View.VISIBLE);
		image = (ImageView) findViewById(R.home.merchant_introduction_img);
		text = (TextView) findViewById(R.home.merchant_introduction_detail);
		// show_detail is assigned in afterLoading just before fillViews is called.
		text.setText(show_detail.getListDescription());
		String url = show_detail.getDetailImage();
		// No image request is made for a null or empty URL, so the image view keeps its layout
		// content.
		if (!TextUtils.isEmpty(url)) {
			// This local loader shadows the DataLoader field of the same name.
			AsyncImageLoader loader = new AsyncImageLoader(this);
			loader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					image.setImageDrawable(imageDrawable);
				}
			});
		}
	}

	private ProgressHandler handler = new ProgressHandler() {
		@Override
		protected void afterLoading() {
			show_detail = (Advertisment) getResult();
			fillViews();
		}
	};
	/**
	 * Relies on handler being initialized above, since field initializers run in textual order.
	 */
	private DataLoader loader = new DataLoader(handler) {
		@Override
		public synchronized void load() throws ClientProtocolException,
				IOException, XmlPullParserException, ServerExeption,
				VersionException, JSONException {
			IHomeService service;
			service = new HomeServiceImplOnline(myApp);
			setResult(service.getAdvertismentDetail(advertismentId));
		}

	};
}
