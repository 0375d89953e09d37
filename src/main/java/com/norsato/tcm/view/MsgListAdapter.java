/*
 * Binds a list of Message to rows inflated from a layout id the caller chooses. That layout must
 * contain the item_store, item_content and item_time views. Views are reused through a ViewHolder,
 * and all three texts are reset on every bind, so recycled rows never show stale values.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Message;

import java.util.List;

/**
 * List adapter for messages: each row shows the merchant, the content and the time.
 */
public class MsgListAdapter extends BaseAdapter {

	private List<Message> data;
	/**
	 * Any layout works if it has the three R.msg ids; a missing id makes findViewById return null,
	 * and the setText call then throws.
	 */
	private int resource;
	private LayoutInflater mInflater;

	public MsgListAdapter(Context context, List<Message> data, int resource) {
		this.data = data;
		this.resource = resource;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Has no null check, unlike getCount, so it throws when data is null.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.storeTv = (TextView) convertView.findViewById(R.msg.item_store);
			holder.contentTv = (TextView) convertView.findViewById(R.msg.item_content);
			holder.timeTv = (TextView) convertView.findViewById(R.msg.item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Message msg = data.get(position);
		// Each message must carry a merchant; a null merchant throws here.
		holder.storeTv.setText(msg.getMerchant().getName());
		holder.contentTv.setText(msg.getContent());
		holder.timeTv.setText(msg.getTime());
		return convertView;
	}

	private class ViewHolder {
		TextView storeTv;
		TextView contentTv;
		TextView timeTv;
	}
}
