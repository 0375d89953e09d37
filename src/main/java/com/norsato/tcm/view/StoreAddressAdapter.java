/*
 * Lists stores one per row, showing the short name, phone and address. The phone line and dial
 * button are hidden when the store has no phone. The address is hidden when there is no location
 * or its name is empty. The adapter handles every dial button click, opening a tel: URI for the
 * row's store.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Store;

import java.util.List;

public class StoreAddressAdapter extends BaseAdapter implements View.OnClickListener {
	private List<Store> stores;

	private Context context;

	private LayoutInflater mInflater;

	public StoreAddressAdapter(Context context, List<Store> stores) {
		this.stores = stores;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return stores != null ? stores.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// The size check keeps an empty list from being indexed.
		return stores != null && stores.size() > 0 ? stores.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.store_list_item,
					null);
			holder = new ViewHolder();
			holder.shortName = (TextView) convertView
					.findViewById(R.storelist.short_name);
			holder.phoneNumber = (TextView) convertView
					.findViewById(R.storelist.phone_number);
			holder.address = (TextView) convertView
					.findViewById(R.storelist.address);
			holder.dialButton = (ImageView) convertView
					.findViewById(R.storelist.dial);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Store store = stores.get(position);
		// The row's position is stored in the holder on every bind, because rows are recycled.
		// onClick reads it to find which store to dial.
		holder.positon = position;
		holder.shortName.setText(store.getShortName());
		String phone = store.getPhone();
		// Both null and "" hide the phone line and the dial button together.
		if (phone == null || "".equals(phone)) {
			holder.phoneNumber.setVisibility(View.GONE);
			holder.dialButton.setVisibility(View.GONE);
		} else {
			holder.phoneNumber.setVisibility(View.VISIBLE);
			holder.dialButton.setVisibility(View.VISIBLE);
			holder.phoneNumber.setText(context.getString(R.string.store_phone,
					phone));
			// One listener, this adapter, serves every row; the row is worked out from the clicked
			// view.
			holder.dialButton.setOnClickListener(this);
		}
		if (store.getLocation() != null) {
			String address = store.getLocation().getName();
			// TextUtils.isEmpty treats null and "" alike.
			if (TextUtils.isEmpty(address)) {
				holder.address.setVisibility(View.GONE);
			} else {
				holder.address.setVisibility(View.VISIBLE);
				holder.address.setText(context.getString(
						R.string.store_address, address));
			}
		} else {
			holder.address.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	class ViewHolder {
		TextView shortName;
		TextView address;
		TextView phoneNumber;
		ImageView dialButton;
		int positon;
	}

	@Override
	public void onClick(View v) {
        // The dial button's direct parent must be the row root that carries the ViewHolder tag.
        ViewHolder holder = (ViewHolder)((View)v.getParent()).getTag();
        String phoneNumber = stores.get(holder.positon).getPhone();
		// The stored phone is placed after "tel:" and handed to whatever activity views that URI.
		Uri uri = Uri.parse("tel:" + phoneNumber);
		Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(mIntent);
	}
}
