/*
 * Groups stores by city for an expandable list. citys[i] heads group i and stores[i] holds that
 * city's stores, so both lists must be the same length and in the same order. Group rows are a
 * single TextView with the city name. Child rows use store_list_item, hiding the phone and dial
 * button when there is no phone and the address when it is missing. The bound phone is kept in the
 * row's holder so the dial click can build a tel: URI.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Store;

import java.util.List;

public class StoreAddressExpandableListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	private List<List<Store>> stores;
	private List<String> citys;
	private Context context;
	private LayoutInflater mInflater;

	public StoreAddressExpandableListAdapter(Context context,
			List<String> citys, List<List<Store>> stores) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.citys = citys;
		this.stores = stores;
	}

	@Override
	public int getGroupCount() {
		// The group count comes from citys alone. stores needs an entry for each city, or
		// getChildrenCount throws.
		return citys.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return stores.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return citys.get(groupPosition);
	}

	@Override
	public Store getChild(int groupPosition, int childPosition) {
		return stores.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are unique only within their group, which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			// The root of group_list_item must be a TextView for this cast.
			textView = (TextView) mInflater.inflate(R.layout.group_list_item,
					null);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText(citys.get(groupPosition));
		return textView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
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
		Store store = stores.get(groupPosition).get(childPosition);
		holder.shortName.setText(store.getShortName());
		String phone = store.getPhone();
		// Null and "" both hide the phone line and the dial button.
		if (phone == null || "".equals(phone)) {
			holder.phoneNumber.setVisibility(View.GONE);
			holder.dialButton.setVisibility(View.GONE);
		} else {
			holder.phoneNumber.setVisibility(View.VISIBLE);
			holder.dialButton.setVisibility(View.VISIBLE);
			holder.phoneNumber.setText(context.getString(R.string.store_phone, phone));
			holder.dialButton.setOnClickListener(this);
			// The phone is saved for onClick only when present. A recycled row with no phone keeps
			// the old value, but its dial button is hidden then, so that value cannot be dialled.
			holder.phone = phone;
		}
		if (store.getLocation() != null) {
			String address = store.getLocation().getName();
			// TextUtils.isEmpty covers both a null and an empty location name.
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

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows cannot be selected, but the dial button inside each row still takes its own clicks.
		return false;
	}

	private class ViewHolder {
		TextView shortName;
		TextView address;
		TextView phoneNumber;
		ImageView dialButton;
		String phone;
	}

	@Override
	public void onClick(View v) {
		 // The dial button's parent must be the row root that holds the ViewHolder tag.
		 ViewHolder holder = (ViewHolder)((View)v.getParent()).getTag();
		 Uri uri = Uri.parse("tel:" + holder.phone);
		 Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
		 context.startActivity(mIntent);
	}
}
