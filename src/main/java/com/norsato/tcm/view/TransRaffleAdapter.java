/*
 * Backs a raffle grid of SUM (24) cells and draws PRIZE_SIZE (3) prize fruits at random when
 * built. Each position is shown as a locked cell with its 1-based number unless it is in
 * selPosition; in that case it is a plain LinearLayout whose background comes from that position's
 * Raffle. getItemViewType and getViewTypeCount declare the two cell kinds so the list only hands
 * back views of the matching kind for reuse.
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
import com.norsato.tcm.domain.Raffle;
import com.norsato.tcm.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class TransRaffleAdapter extends BaseAdapter {

	private static final String TAG = "Raff/leAdapter";

	private static final int TYPE_LOCKED = 0;
	private static final int TYPE_UNLOCKED = 1;

	public Integer[] fruitsArray = { R.drawable.li, R.drawable.xiangjiao,
			R.drawable.xigua, R.drawable.lizi, R.drawable.taozi,
			R.drawable.mihoutao, R.drawable.boluo, R.drawable.mangguo,
			R.drawable.juzi, };
	public List<Integer> fruits;
	/**
	 * Number of distinct fruits among the three prizes; setPrizes indexes prizes with it, so a
	 * value from 1 to PRIZE_SIZE fills every slot.
	 */
	public int prize;
	private static final int SUM = 24;
	public  static final int PRIZE_SIZE = 3;
	private Context context;
	private List<Raffle> raffles;
	private LayoutInflater mInflater;
	public int[] prizes;
	/**
	 * Positions drawn as unlocked; setSelPosition swaps in the caller's list itself.
	 */
	private List<Integer> selPosition;

	/**
	 * @param context
	 * @param prize
	 *            number of distinct fruits picked for the prizes
	 */
	public TransRaffleAdapter(Context context, int prize) {
		super();
		this.context = context;
		raffles = new ArrayList<Raffle>();
		for (int j = 0; j < SUM; j++) {
			Raffle raffle = new Raffle();
			raffles.add(raffle);
		}
		this.prize = prize;
		mInflater = LayoutInflater.from(context);
		prizes = new int[PRIZE_SIZE];
		setPrizes();
		selPosition = new ArrayList<Integer>();
	}

	private void setPrizes() {
		// A fresh copy each time, so removing picked fruits leaves fruitsArray whole.
		fruits = new  ArrayList<Integer> (Arrays.asList(fruitsArray));
		Random r = new Random();
		int[] temp = new int[prize];
		// pick distinct fruits first
		for (int i = 0; i < this.prize; i++) {
			temp[i] = fruits.get(r.nextInt(fruits.size()));
			// Cast to Integer so List.remove removes that value instead of the element at that
			// index.
			fruits.remove((Integer)temp[i]);
			prizes[i] = temp[i];
		}
		// fill remaining slots with repeats of the picked fruits
		 for (int i = PRIZE_SIZE - 1; i - prize >= 0; i--) {
			 // With prize 1, i runs 2 then 1, so prizes[1] and prizes[2] repeat temp[0]; with
			 // prize 2 only prizes[2] is drawn from the two picks; with prize 3 nothing is added.
			 prizes[i] = temp[r.nextInt(temp.length)];
		 }
	}

	@Override
	public int getCount() {

		return raffles.size();
	}

	@Override
	public Object getItem(int position) {

		return raffles.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LockedHolder holder = null;
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case TYPE_LOCKED:
				holder = new LockedHolder();
				convertView = mInflater.inflate(R.layout.item_raffle_locked,
						null);
				holder.indexText = (TextView) convertView
						.findViewById(R.trans.item_raffle_num);
				convertView.setTag(holder);
				break;
			case TYPE_UNLOCKED:
				convertView = new LinearLayout(context);
				break;
			}
		} else {
			switch (getItemViewType(position)) {
			case TYPE_LOCKED:
				holder = (LockedHolder) convertView.getTag();
				break;
			}
		}
		switch (getItemViewType(position)) {
		case TYPE_LOCKED:
			// Locked cells show position + 1, so numbering runs from 1 to 24.
			holder.indexText.setText(String.valueOf(position + 1));
			break;
		case TYPE_UNLOCKED:
			LogUtils.e(TAG, "" + position);
			convertView.setBackgroundResource(raffles.get(position).getBg());
			break;
		}

		return convertView;
	}

	private class LockedHolder {
		TextView indexText;
	}

	@Override
	public int getItemViewType(int position) {
		return selPosition.contains(position) ? TYPE_UNLOCKED : TYPE_LOCKED;

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public List<Integer> getSelPosition() {
		return selPosition;
	}

	public void setSelPosition(List<Integer> selPosition) {
		this.selPosition = selPosition;
	}

}
