/*
 * Fills a list with one row per TransFeature, using a row layout id chosen by the caller. Each row
 * shows the store name, creation time and amount, labels the amount as a transaction or a deposit
 * amount by the item's class, and gets an operation TextView built by OperTextFactory from the
 * item and the BaseGroup.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.domain.Deposit;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.factory.OperTextFactory;

import java.util.List;

public class TransListAdapter extends BaseAdapter {
	
	private static final String	TAG	= "TransListAdapter";
	
	private Context				context;
	private View				root;
	private List<TransFeature>	data;
	private int					resource;
	private LayoutInflater		mInflater;
	/**
	 * Handed to OperTextFactory; inside getView it is reached as this.parent because the ViewGroup
	 * argument shares its name.
	 */
	private BaseGroup			parent;
	
	private class ViewHolder {
		TextView		storeTv;
		TextView		timeTv;
		TextView		amountLabel;
		TextView		amountTv;
		LinearLayout	operLayout;
	}
	
	public TransListAdapter(Context context, List<TransFeature> data, int resource, BaseGroup parent) {
		this.data = data;
		this.resource = resource;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.parent = parent;
	}
	
	
	@Override
	public int getCount() {
		
		return data.size();
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids do not tell items apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(resource, null);
			holder.storeTv = (TextView) convertView.findViewById(R.trans.item_store);
			holder.timeTv = (TextView) convertView.findViewById(R.trans.item_time);
			holder.amountLabel = (TextView) convertView.findViewById(R.trans.item_amount_pre);
			holder.amountTv = (TextView) convertView.findViewById(R.trans.item_amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		TransFeature trans = data.get(position);
		
		// Looked up on every call and emptied before use, so a reused row never keeps the
		// operation text of the item it showed before.
		holder.operLayout = (LinearLayout) convertView.findViewById(R.trans.oper);
		holder.operLayout.removeAllViews();
		
		TextView tv = OperTextFactory.getOperText(context, this.parent, trans);
		// The factory may return null, in which case the row has no operation text.
		if (tv != null) {
			tv.setTextSize(16);
			holder.operLayout.addView(tv);
		}
		
		// Only Transaction and Deposit set the label; any other TransFeature keeps the label text
		// the row already had.
		if(trans instanceof Transaction){
			holder.amountLabel.setText(R.string.label_amount);
		} else if(trans instanceof Deposit) {
			holder.amountLabel.setText(R.string.deposit_amount);
		}
		
		holder.storeTv.setText(trans.getStore().getName());
		holder.timeTv.setText(trans.getCreateTime());
		holder.amountTv.setText(trans.getAmount().toString());
		
		return convertView;
	}
}
