/*
 * Binds Card items to item_mycard grid cells and reuses views through a ViewHolder. The merchant
 * name comes from the card. The logo comes from this adapter's AsyncImageLoader: card_default is
 * shown until the image arrives, and then the callback finds the ImageView by its url tag in the
 * GridView and swaps the drawable in.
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
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.util.AsyncImageLoader;

import java.util.List;

/**
 * Grid adapter for my cards: each cell shows the merchant logo and name. It holds the caller's
 * list, which the caller refills before notifyDataSetChanged.
 */
public class MyCardAdapter extends MyBaseAdapter {

	private List<Card> cards;
	private LayoutInflater mInflater;
	private AsyncImageLoader loader;
	private GridView gridView;

	public MyCardAdapter(List<Card> cards, Context context, GridView gridView) {
		this.cards = cards;
		this.gridView = gridView;
		mInflater = LayoutInflater.from(context);
		// The loader's memory map lives only as long as this adapter, so a new adapter loads its
		// logos again through the DAO.
		loader = new AsyncImageLoader(context);
	}

	@Override
	public int getCount() {
		return cards == null ? 0 : cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards == null ? null : cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_mycard, null);
			holder = new ViewHolder();
			holder.logoView = (ImageView) convertView.findViewById(R.item.account_logo);
			holder.merchantView = (TextView) convertView.findViewById(R.item.account_merchant);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Card card = cards.get(position);
		// Each card must carry a merchant; a null merchant throws here.
		holder.merchantView.setText(card.getMerchant().getName());

		String url = card.getThumbnail();
		// tag lets the async callback find the view that still shows this url
		holder.logoView.setTag(url);
		Drawable cache = loader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// Null once the cell has been rebound to another url; the drawable then waits in
				// the loader's map for the next bind.
				ImageView iv = (ImageView) gridView.findViewWithTag(imageUrl);
				if (iv != null) {
					iv.setImageDrawable(imageDrawable);
				}
			}
		});
		// A miss shows card_default. For an empty url no callback runs, so the default stays in
		// place.
		if (cache == null) {
			holder.logoView.setImageResource(R.drawable.card_default);
		} else {
			holder.logoView.setImageDrawable(cache);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView logoView;
		TextView merchantView;
	}
}
