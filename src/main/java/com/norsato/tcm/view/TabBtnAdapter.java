/*
 * Builds the cells of a tab bar. Each position shows picIds and txIds entries in a cell of the
 * given width and of the tab_sel_top image's height. SetFocus records the selected tab and
 * redraws. The selected cell gets tab_sel_top and the others tab_not_sel_top. Each cell's "new"
 * marker comes from server-update checks and flags on the application. Drawing the account balance
 * tab as selected also clears the new-transaction flag.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.util.NorsaToConstant.TabIds;
import com.norsato.tcm.util.UnviewedItemMarker;

public class TabBtnAdapter extends BaseAdapter {

	private static final String TAG = TabBtnAdapter.class.getSimpleName();
	
	/**
	 * Its length sets the tab count; picIds must be at least as long.
	 */
	private int[] txIds;
	/**
	 * Defaults to 0, so the first tab is drawn selected until SetFocus is called.
	 */
	private int selId;

	private LayoutInflater mInflater;
	private MyApplication myApp;
	
	private int width;
	private int height;
	
	private int[] picIds;

	public TabBtnAdapter(Context c,int[] picIds,int width,int[] textIds) {
		mInflater = LayoutInflater.from(c);
		myApp = (MyApplication)c.getApplicationContext();
		this.txIds = textIds;
		this.width = width;
		this.picIds = picIds;
		// 标签高度取自选中背景图的高度
		Bitmap b = BitmapFactory.decodeResource(c.getResources(), R.drawable.tab_sel_top);
		height = b.getHeight();
		b.recycle();
	}

	@Override
	public int getCount() {
		return txIds.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, boxed as an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void SetFocus(int index) {
		selId = index;
		// notifyDataSetChanged redraws every cell, so the old and new selection both update.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_tab_gridview, null);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.item.tab_tv);
			holder.iv = (ImageView) convertView.findViewById(R.item.tab_img);
			holder.viewNew = convertView.findViewById(R.item.tab_new);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set on every bind, so created and recycled cells get the same size.
		convertView.setLayoutParams(new AbsListView.LayoutParams(width, height));

		if (position == selId) {
			convertView.setBackgroundResource(R.drawable.tab_sel_top);
			// The member and discount markers follow the server checks whether or not the tab is
			// selected.
			if (position == TabIds.TAB_ID_MEMBER){
				if (UnviewedItemMarker.isCardUpdateOnServer(myApp))
					holder.viewNew.setVisibility(View.VISIBLE);
				else
					holder.viewNew.setVisibility(View.GONE);
			} else if (position == TabIds.TAB_ID_DISCOUNT) {
				if (UnviewedItemMarker.isCouponUpdateOnServer(myApp))
					holder.viewNew.setVisibility(View.VISIBLE);
				else
					holder.viewNew.setVisibility(View.GONE);
			} else if(position == TabIds.TAB_ID_ACCOUNT_BALANCE) {
				// Selecting this tab clears newTrans. Once it has been drawn selected, its marker
				// stays hidden in the unselected branch until the flag is set again.
				myApp.setNewTrans(false);
				holder.viewNew.setVisibility(View.GONE);
			} else if (position == TabIds.TAB_ID_MORE && myApp.isNewMsg()) {
				holder.viewNew.setVisibility(View.VISIBLE);
			} else {
				holder.viewNew.setVisibility(View.GONE);
			}
		} else {
			convertView
					.setBackgroundResource(R.drawable.tab_not_sel_top);
			if (position == TabIds.TAB_ID_MEMBER){
				if (UnviewedItemMarker.isCardUpdateOnServer(myApp))
					holder.viewNew.setVisibility(View.VISIBLE);
				else
					holder.viewNew.setVisibility(View.GONE);
			}else if (position == TabIds.TAB_ID_DISCOUNT) {
				if (UnviewedItemMarker.isCouponUpdateOnServer(myApp))
					holder.viewNew.setVisibility(View.VISIBLE);
				else
					holder.viewNew.setVisibility(View.GONE);
			} else if (position == TabIds.TAB_ID_ACCOUNT_BALANCE) {
				if (myApp.isNewTrans())
					holder.viewNew.setVisibility(View.VISIBLE);
				else
					holder.viewNew.setVisibility(View.GONE);
			} else if (position == TabIds.TAB_ID_MORE) {
				if (myApp.isNewMsg())
					holder.viewNew.setVisibility(View.VISIBLE);
				else
					holder.viewNew.setVisibility(View.GONE);
			} else {
				holder.viewNew.setVisibility(View.GONE);
			}
		}
		// Every bind sets the image and text, so recycled cells never show another tab's content.
		holder.iv.setImageResource(picIds[position]);
		holder.tv.setText(txIds[position]);
		return convertView;
	}

	private class ViewHolder {
		ImageView iv;
		TextView tv;
		View viewNew;
	}

}
