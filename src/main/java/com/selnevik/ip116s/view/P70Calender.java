/*
 * Builds a popup holding two DatePickers and a range checkbox from its layout, seeds the pickers
 * from the constructor values and reports the choice through ICalenderCallback when OK is pressed.
 * The checkbox decides both whether the end picker is visible and whether its date is used. Either
 * button closes the popup.
 */
package com.selnevik.ip116s.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;

import com.era.ip116plus.R;
import com.selnevik.custom.view.HeldPopup;

/**
 * Date-range popup: a begin date and, when the range box is ticked, an end date. OK calls back
 * with 1-based months; a single day comes back with the end equal to the begin.
 * A value of -1 leaves that picker on today.
 */
public class P70Calender extends HeldPopup implements View.OnClickListener {
	private ICalenderCallback mCallback;
	private DatePicker beginPicker;
	private DatePicker endPicker;
	private CheckBox rangeBox;

	public P70Calender(Activity context, ICalenderCallback callback, int bDay, int bMonth, int bYear, int eDay, int eMonth, int eYear) {
		super(LayoutInflater.from(context).inflate(R.layout.ip116s_pop_calender, null));
		mCallback = callback;
		View view = window.getContentView();
		beginPicker = (DatePicker) view.findViewById(R.id.hist_cal_begin_dp);
		endPicker = (DatePicker) view.findViewById(R.id.hist_cal_end_dp);
		rangeBox = (CheckBox) view.findViewById(R.id.hist_cal_range_cb);
		// Set before the setChecked call below, so seeding an end date also shows the end picker.
		rangeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				endPicker.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		// All three parts must be given; a single -1 leaves the picker on today. DatePicker months
		// are 0-based, so bMonth 1 becomes 0.
		if (bDay != -1 && bMonth != -1 && bYear != -1) {
			beginPicker.updateDate(bYear, bMonth - 1, bDay);
		}
		if (eDay != -1 && eMonth != -1 && eYear != -1) {
			endPicker.updateDate(eYear, eMonth - 1, eDay);
			// The range is ticked only when a full end date was passed.
			rangeBox.setChecked(true);
		}
		view.findViewById(R.id.hist_cal_ok_btn).setOnClickListener(this);
		view.findViewById(R.id.hist_cal_cancel_btn).setOnClickListener(this);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	@Override
	public void onClick(View v) {
		// Dismissed first for both buttons; cancel does nothing more.
		window.dismiss();
		if (v.getId() == R.id.hist_cal_ok_btn) {
			// With the box unticked the begin picker stands in for the end, so begin and end come
			// back equal.
			DatePicker end = rangeBox.isChecked() ? endPicker : beginPicker;
			// getMonth() is 0-based; the +1 turns 0 into 1 for the callback.
			mCallback.onBirthCallBack(beginPicker.getDayOfMonth(), end.getDayOfMonth(),
					beginPicker.getMonth() + 1, end.getMonth() + 1, beginPicker.getYear(), end.getYear());
		}
	}
}
