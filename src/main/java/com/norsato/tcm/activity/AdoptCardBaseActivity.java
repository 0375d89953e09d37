/*
 * Shared setup for the adopt forms. onCreate creates the user service, calls the subclass
 * fillViews, then prefills name and sex from MyApplication.user and seeds the date fields from the
 * stored birthday or from year 1980. mYear, mMonth and mDay are shared by setDate, the date picker
 * listener and updateDisplay. A click on the birth text opens a date picker, and the with_close
 * dialog's buttons go to dialogClickLister.
 */
package com.norsato.tcm.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.IUserService;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.DateUtils;
import com.norsato.tcm.util.LogUtils;

import java.util.Calendar;

/**
 * 领养卡券和领养并领奖的公共父类。
 * 
 */
public abstract class AdoptCardBaseActivity extends BaseActivity {
	private static final String TAG = "AdoptCardBaseActivity";
	protected Button okBtn;
	protected EditText nameEdit;
	protected RadioGroup sexRadio;
	protected RadioButton manRadio;
	protected RadioButton womanRadio;
	protected RelativeLayout birthLayout;
	protected TextView birthText;
	protected TmpMerchant merchant;
	private int mYear;
	private int mMonth;
	private int mDay;
	protected View.OnClickListener dialogClickLister;
	protected IUserService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = new UserServiceImpl(myApp);
		fillViews();
		// 填写领取信息
		User user = MyApplication.user;
		// Defaults to male. A stored value that is neither "male" nor "female" leaves both buttons
		// unchecked.
		String sex = "male";

		if (user != null) {
			if (user.getSex() != null) {
				sex = user.getSex();
			}
			if (user.getName() != null) {
				nameEdit.setText(user.getName());
			}
		}

		if ("male".equals(sex)) {
			manRadio.setChecked(true);
		} else if ("female".equals(sex)) {
			womanRadio.setChecked(true);
		}

		// The date text is shown only when a birthday is known. Otherwise the fields hold today's
		// month and day in 1980, used only as the picker's start date.
		if (user != null && user.getBirthday() != null) {
			setDate(DateUtils.toCalendar(user.getBirthday()));
			updateDisplay();
		} else {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, 1980);
			setDate(c);
		}
		birthText.setOnClickListener(this);
	}

	/**
	 * 设置时间
	 */
	private void setDate(Calendar c) {
		mYear = c.get(Calendar.YEAR);
		// Calendar months are zero-based, so January is stored as 0.
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 更新出生日期的显示
	 */
	private void updateDisplay() {
		// Adds one to the month and pads month and day, so fields 1980, 0, 5 give "1980-01-05".
		StringBuilder s = new StringBuilder().append(mYear).append("-")
				.append(pad(mMonth + 1)).append("-").append(pad(mDay));
		LogUtils.i(TAG, s.toString());
		birthText.setText(s);
	}

	private static String pad(int c) {
		// Pads single digits, so 9 gives "09" while 10 stays "10".
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * 日期改变设置事件监听器。
	 * 
	 */
	private class DateSetListener implements DatePickerDialog.OnDateSetListener {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			// The picker reports a zero-based month, matching what setDate stores.
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	}

	/**
	 * 创建dialog。
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// 出生日期选择dialog
		if (id == R.dialog.data_picker) {

			// Built with the parent activity's context and started at the current fields.
			dialog = new DatePickerDialog(this.getParent(),
					new DateSetListener(), mYear, mMonth, mDay);
			// 验证信息点击成功。
		} else if (id == R.dialog.with_close) {
			dialog = super.onCreateDialog(id);
			View posBtn = dialog.findViewById(R.dialog.pos);
			posBtn.setOnClickListener(dialogClickLister);
			// The listener sees this id, not R.dialog.pos, when the positive button is clicked.
			posBtn.setId(R.dialog.with_close);
			dialog.findViewById(R.dialog.close).setOnClickListener(
					dialogClickLister);
			dialog.findViewById(R.dialog.nav).setVisibility(View.GONE);
			TextView successTextView = (TextView) dialog
					.findViewById(R.dialog.success);
			TextView msg = (TextView) dialog.findViewById(R.dialog.msg);
			// The title includes the merchant name only when a merchant is set.
			if (merchant != null) {
				successTextView.setText(getString(
						R.string.merchant_member_regist_title,
						merchant.getName()));
			}
			msg.setText(R.string.dialog_msg_member_regist_prompt);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Clicks on the birth text open the picker; any other view goes to the base handler.
		if (v.getId() == R.merchant.member_regist_birth) {
			showDialog(R.dialog.data_picker);
		} else {
			super.onClick(v);
		}
	}

	/**
	 * 初始化布局views
	 */
	protected abstract void fillViews();
}
