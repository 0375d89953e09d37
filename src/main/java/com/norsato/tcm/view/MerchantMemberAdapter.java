/*
 * Fills item_member rows from a list of TmpMerchant and reuses views through a ViewHolder. The
 * texts come from the merchant, the new mark follows UnviewedItemMarker's new card ids, and the
 * adopted mark follows the bound flag. Logos load through this adapter's AsyncImageLoader: a held
 * drawable shows at once, and otherwise the callback later finds the ImageView by its url tag in
 * the ListView. Changes to the list show only after notifyDataSetChanged.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.UnviewedItemMarker;

import java.util.List;

/**
 * List adapter for member-card merchants: logo, name, treatments, ways to get the card, and the
 * "new" and "adopted" marks.
 */
public class MerchantMemberAdapter extends BaseAdapter {

	/**
	 * The caller's own list, so changes made through either reference are seen here.
	 */
	private List<TmpMerchant> merchants;
	private LayoutInflater mInflater;
	private AsyncImageLoader loader;
	/**
	 * Searched by url tag when a logo arrives, so rows that now show another merchant are left
	 * alone.
	 */
	private ListView listView;

	public MerchantMemberAdapter(Context context, List<TmpMerchant> merchants, ListView listView) {
		this.merchants = merchants;
		this.listView = listView;
		mInflater = LayoutInflater.from(context);
		loader = new AsyncImageLoader(context);
	}

	@Override
	public int getCount() {
		return merchants == null ? 0 : merchants.size();
	}

	@Override
	public Object getItem(int position) {
		return merchants == null ? null : merchants.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the root layout params from item_member are not
			// applied.
			convertView = mInflater.inflate(R.layout.item_member, null);
			holder = new ViewHolder();
			holder.logo = (ImageView) convertView.findViewById(R.item.merchant_member_im);
			holder.titleText = (TextView) convertView.findViewById(R.item.merchant_member_title);
			holder.treatmentFirText = (TextView) convertView.findViewById(R.item.merchant_member_treatment_fir);
			holder.treatmentSecText = (TextView) convertView.findViewById(R.item.merchant_member_treatment_sec);
			holder.newGetText = (TextView) convertView.findViewById(R.item.merchant_member_new_get);
			holder.oldGetText = (TextView) convertView.findViewById(R.item.merchant_member_old_get);
			holder.newView = convertView.findViewById(R.item.merchant_member_new);
			holder.adoptedView = convertView.findViewById(R.item.merchant_member_adopted);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TmpMerchant merchant = merchants.get(position);
		// Every field is set on every bind, because a recycled row still holds the previous
		// merchant's values.
		holder.titleText.setText(merchant.getName());
		holder.treatmentFirText.setText(merchant.getFirstDescribe());
		holder.treatmentSecText.setText(merchant.getSecondDescribe());
		holder.newGetText.setText(merchant.getNewGet());
		// no old way: the crossed-out text is hidden
		if (merchant.getOldGet() != null) {
			holder.oldGetText.setVisibility(View.VISIBLE);
			holder.oldGetText.setText(merchant.getOldGet());
		} else {
			holder.oldGetText.setVisibility(View.GONE);
		}

		// set in both branches so a recycled row never keeps another merchant's marks
		if (UnviewedItemMarker.getNewCardIds().contains(merchant.getId())) {
			holder.newView.setVisibility(View.VISIBLE);
		} else {
			holder.newView.setVisibility(View.GONE);
		}
		holder.adoptedView.setVisibility(merchant.isBound() ? View.VISIBLE : View.GONE);

		String url = merchant.getThumbnailUrl();
		// Tagged before loading, so the callback, which may run much later, reaches this row only
		// while the row still shows this url.
		holder.logo.setTag(url);
		// A null or empty url returns null at once, with no thread and no callback.
		Drawable cache = loader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView iv = (ImageView) listView.findViewWithTag(imageUrl);
				if (iv != null) {
					iv.setImageDrawable(imageDrawable);
				}
			}
		});
		// A null cache clears a recycled row's old logo until the callback fills it.
		holder.logo.setImageDrawable(cache);
		return convertView;
	}

	/**
	 * This empties the list the caller passed in, since the adapter holds that same reference.
	 */
	public void clear() {
		// Throws UnsupportedOperationException if the caller's list does not support clear.
		// Callers still need notifyDataSetChanged for the view to update.
		merchants.clear();
	}

	private class ViewHolder {
		ImageView logo;
		TextView titleText;
		TextView treatmentFirText;
		TextView treatmentSecText;
		TextView newGetText;
		TextView oldGetText;
		View newView;
		View adoptedView;
	}
}
