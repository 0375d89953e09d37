/*
 * Lists saved search-history strings followed by one extra row that acts as a clear button, so the
 * last position always holds the button. The filter narrows the shown strings against a snapshot,
 * mOriginalValues, taken the first time filtering runs. publishResults then replaces contents with
 * the matches. Clicking the button erases the stored history and empties both the shown list and
 * the snapshot.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tcm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 折扣搜索界面的Listview adapter逻辑 什么结构都没有，只有一个TextView，显示历史搜索记录的结果，最后一项为清空记录的按钮
 */
public class SearchDiscountAdapter extends BaseAdapter implements View.OnClickListener, Filterable {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_BUTTON = 1;

	private LayoutInflater mInflater;
	private Context mContext;

	private List<String> contents;

	public SearchDiscountAdapter(Context context, List<String> contents) {
		this.contents = contents;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The extra row is the button. For example, 3 strings give 4 rows, with the button at
		// position 3. Null contents gives 0 rows, so no button is shown either.
		return contents != null ? contents.size() + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		// The button row has no backing string, so it yields null.
		switch (getItemViewType(position)) {
		case TYPE_BUTTON:
			break;
		case TYPE_ITEM:
			return contents != null ? contents.get(position) : null;

		default:
			break;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getViewTypeCount returns 2, so the list hands back only a view of the same type for
		// reuse. That keeps the tag casts below matched to the right holder class.
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case TYPE_BUTTON:
				convertView = mInflater.inflate(R.layout.item_search_discount_btn, null);
				BtnHolder btnHolder = new BtnHolder();
				btnHolder.btn = (TextView) convertView.findViewById(R.item.discount_search_btn);
				btnHolder.btn.setOnClickListener(this);
				convertView.setTag(btnHolder);
				break;
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.item_search_discount, null);
				ItemHolder itemHolder = new ItemHolder();
				itemHolder.tv = (TextView) convertView.findViewById(R.item.discount_search_tx);
				itemHolder.tv.setText(contents.get(position));
				convertView.setTag(itemHolder);
				break;

			default:
				break;
			}
		} else {
			switch (getItemViewType(position)) {
			case TYPE_BUTTON:
				BtnHolder btnHolder = (BtnHolder) convertView.getTag();
				btnHolder.btn.setOnClickListener(this);
				break;
			case TYPE_ITEM:
				ItemHolder itemHolder = (ItemHolder) convertView.getTag();
				itemHolder.tv.setText(contents.get(position));
				break;

			default:
				break;
			}
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// With 4 rows, only position 3 (count - 1) is TYPE_BUTTON.
		return position == getCount() - 1 ? TYPE_BUTTON : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * TextView 显示搜索结果 由item_search_discount.xml定义
	 * 
	 */
	private class ItemHolder {
		TextView tv;
	}

	/**
	 * 清除记录的按钮 由item_search_discount_btn.xml定义
	 * 
	 */
	private class BtnHolder {
		TextView btn;
	}

	@Override
	public void onClick(View v) {
		// Clearing wipes the whole search_history preference file. It then drops the shown list and
		// empties the filter snapshot, so the count becomes 0.
		SharedPreferences sp = mContext.getSharedPreferences(String.valueOf(R.config.search_history),
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// commit writes the cleared file synchronously before the list is updated.
		editor.clear().commit();
		contents = null;
		mOriginalValues = new ArrayList<String>();
		notifyDataSetChanged();
		Toast.makeText(mContext, R.string.clear_success, Toast.LENGTH_SHORT).show();
	}

	private Filter mFilter;

	@Override
	public Filter getFilter() {
		// One filter is created lazily and reused for every later call.
		if (mFilter == null) {
			mFilter = new MyFilter();
		}
		return mFilter;
	}

	private Object mLock = new Object();
	private ArrayList<String> mOriginalValues;

	private class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The snapshot is copied from contents only once. Later filters always match against
			// it, not against the already narrowed contents. After a clear it is an empty list, so
			// filtering finds nothing.
			if (mOriginalValues == null) {
				synchronized (mLock) {
					mOriginalValues = new ArrayList<String>(contents);
				}
			}

			// An empty or null prefix restores the whole snapshot.
			if (prefix == null || prefix.length() == 0) {
				synchronized (mLock) {
					ArrayList<String> list = mOriginalValues;
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Both sides are lowercased, so matching ignores case.
				String prefixString = prefix.toString().toLowerCase();

				final List<String> values = mOriginalValues;
				final int count = values.size();

				final List<String> newValues = new ArrayList<String>();

				for (int i = 0; i < count; i++) {
					final String value = values.get(i);
					final String valueText = value.toString().toLowerCase();

					// First match against the whole, non-splitted value
					if (value != null) {
						// Example: prefix "co" matches "Coffee" as a whole, and matches "big coat"
						// through its second word. "taco" does not match, since no word starts
						// with "co".
						if (valueText.startsWith(prefixString)) {
							newValues.add(value);
						} else {
							// Splitting on a single space gives empty words for repeated spaces.
							// Those never start with a non-empty prefix, so they add no false
							// matches.
							final String[] words = valueText.split(" ");
							final int wordCount = words.length;

							// Start at index 0, in case valueText starts with
							// space(s)
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Even with zero matches, contents becomes an empty list rather than null, so getCount
			// still returns 1 and only the button row shows.
			contents = (List<String>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
