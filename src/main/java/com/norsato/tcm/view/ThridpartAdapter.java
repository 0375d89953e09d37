/*
 * Supplies a GridView with one cell per CouponMerchant: an asynchronously loaded logo, a
 * coupon-type badge and a "new" marker. getView tags each logo ImageView with its URL, and the
 * loader callback finds its target again through the GridView by that tag, so a cell recycled for
 * another URL is not overwritten.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.CouponMerchant;
import com.norsato.tcm.domain.CouponMerchantType;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.LogUtils;
import com.norsato.tcm.util.UnviewedItemMarker;

import java.util.List;

public class ThridpartAdapter extends MyBaseAdapter {
	
	private static final String TAG = ThridpartAdapter.class.getSimpleName();
	
	/**
	 * The caller's own list, kept without copying; a null list makes the adapter report no items.
	 */
	private List<CouponMerchant>		merchants;
	private Context				mContext;
	private AsyncImageLoader	loader;
	private LayoutInflater		mInflater;
	private GridView			gridView;
	
	private class OnImageClickListener implements View.OnClickListener {
		
		private View	v;
		
		public OnImageClickListener(View v) {
			this.v = v;
		}
		
		@Override
		public void onClick(View v) {
				
		}
	}
	
	
	public ThridpartAdapter(List<CouponMerchant> merchants, Context mContext, GridView gridView) {
		super();
		this.merchants = merchants;
		this.mContext = mContext;
		this.gridView = gridView;
		loader = new AsyncImageLoader(mContext);
		mInflater = LayoutInflater.from(mContext);
	}
	
	
	@Override
	public int getCount() {
		int size = 0;
		if (null != merchants) {
			LogUtils.e(TAG, "merchants size : " + merchants.size());
			size = merchants.size();
		}
		return size;
	}
	
	@Override
	public Object getItem(int position) {
		CouponMerchant merchant = null;
		if (null != merchants) {
			merchant = merchants.get(position);
		}
		return merchant;
	}
	
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.thridpart_gridview_item, null);
			holder = new ViewHolder();
			holder.logoView = (ImageView) convertView.findViewById(R.discount.logo);
			holder.quanmaView = (ImageView) convertView.findViewById(R.discount.quama);
			holder.newView = (TextView) convertView.findViewById(R.discount.merchant_new);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// There is no null check here because positions only go below getCount, which is 0 for a
		// null list.
		CouponMerchant merchant = merchants.get(position);
		String url = merchant.getMerchantLogo();
		// tag lets the async callback find the view that still shows this url
		holder.logoView.setTag(url);
		
		Drawable image = loader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// Null once no cell carries this URL, for example after the cell was recycled for
				// another merchant; the drawable is then dropped.
				ImageView iv = (ImageView) gridView.findViewWithTag(imageUrl);
				if (null != iv) {
					iv.setImageDrawable(imageDrawable);
				}
			}
		});
		// Without a drawable at hand, the default coupon image shows; the callback may replace it
		// later.
		if (image == null) {
			holder.logoView.setImageResource(R.drawable.quan_default);
		} else {
			holder.logoView.setImageDrawable(image);
		}
		
		CouponMerchantType type = merchant.getMerchantDiscountType();
		// Type id "get" shows the quanma badge and "show" hides it; a null type or any other id
		// leaves the visibility the reused cell already had.
		if (type != null) {
			if ("get".equals(type.getId())) {// 领
				holder.quanmaView.setVisibility(View.VISIBLE);
			} else if ("show".equals(type.getId())) {// 出
				holder.quanmaView.setVisibility(View.GONE);
			}
		}
		
		// The badge is shown only for merchant ids in UnviewedItemMarker's set of new coupon
		// merchants, and hidden otherwise so reused cells lose it.
		if (UnviewedItemMarker.getNewCouponMerchantIds().contains(merchant.getCouponMerchantId())) {
			holder.newView.setVisibility(View.VISIBLE);
		} else {
			holder.newView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	
	class ViewHolder {
		ImageView	logoView;
		ImageView	quanmaView;
		TextView	newView;
	}


	/**
	 * Empties the list in place without notifying the grid, so a redraw still has to be requested
	 * for the change to show.
	 */
	public void clear() {
		this.merchants.clear();
	}
}
