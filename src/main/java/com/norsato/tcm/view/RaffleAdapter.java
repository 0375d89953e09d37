/*
 * Supplies a fixed board of nine text cells for a raffle. The cell at selPosition shows the
 * raffle_on background and the msg text. Every other cell shows raffle_off with no text. Callers
 * set the position and the message, then have the board redrawn.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.util.ContextUtils;

public class RaffleAdapter extends BaseAdapter {

	private static final String TAG = "Raff/leAdapter";
	
	private static final int SUM = 9;//一共有9个位置
	public static final int PRIZE_SIZE=3;//一共有3个不同的奖品
	// 当前选中的position,如果不选中传-1
	private int selPosition = -1;
	private String msg;
	private Context context;

	public RaffleAdapter(Context context) {
		this.context = context ;
	}

	@Override
	public int getCount() {
		return SUM;
	}

	@Override
	public Object getItem(int position) {
		// Cells carry no data object; the cell's position is its only identity.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getSelPosition() {
		return selPosition;
	}

	/**
	 * This setter does not call notifyDataSetChanged, so the board changes only on its next
	 * redraw. Positions run 0 to 8, so -1 leaves every cell unselected.
	 */
	public void setSelPosition(int selPosition) {
		this.selPosition = selPosition;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * The text appears only in the selected cell.
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only newly created cells are sized and centred, at 76 by 60 dp converted to pixels.
		// Recycled cells keep those settings.
		if (convertView == null) {
			TextView tv = new TextView(context);
			convertView = tv;
			convertView.setLayoutParams(new AbsListView.LayoutParams(ContextUtils.dip2px(context, 76),ContextUtils.dip2px(context, 60)));
			tv.setGravity(Gravity.CENTER);
			
		} 

		// Both branches set the background and the text, because a recycled cell may have been the
		// selected one.
		if (selPosition == position) {
			convertView.setBackgroundResource(R.drawable.raffle_on);
			((TextView)convertView).setText(msg);
		} else {
			convertView.setBackgroundResource(R.drawable.raffle_off);
			((TextView)convertView).setText(null);
		}

		return convertView;
	}

	
	private class ViewHolder{
		public View layout;
		public TextView msgText;
	}
	
}
