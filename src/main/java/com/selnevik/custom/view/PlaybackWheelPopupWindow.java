/*
 * Builds three zero-padded wheels from share_wheel_popup. The year wheel spans the given year plus
 * or minus ten, months run 1-12 and days 1-31. One listener on the year and month wheels resizes
 * the day wheel to the chosen month's length. initWheel and pad are package-level so the hour and
 * minute popup can reuse them. OK reports the selection to the callback, and both buttons dismiss.
 */
package com.selnevik.custom.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;

import com.era.ip116plus.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Year, month and day wheels. OK answers onCalendarCallBack(yyyy, MM, dd); the tag tells the
 * caller which date the answer is for.
 */
public class PlaybackWheelPopupWindow extends HeldPopup implements OnClickListener {

	private IWheelCalendarCallback callback;
	private NumberPicker yearWheel, monthWheel, dayWheel;
	private int tag;

	public PlaybackWheelPopupWindow(Activity context, IWheelCalendarCallback callback, int year, int month, int day) {
		super(LayoutInflater.from(context).inflate(R.layout.share_wheel_popup, null));
		View view = window.getContentView();
		this.callback = callback;
		// The year range covers 21 values, centred on the given year.
		yearWheel = initWheel(view, R.id.wheel_first, year - 10, year + 10, year);
		monthWheel = initWheel(view, R.id.wheel_second, 1, 12, month);
		dayWheel = initWheel(view, R.id.wheel_third, 1, 31, day);
		NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The day wheel ends at the last day of the chosen month.
				dayWheel.setMaxValue(new GregorianCalendar(yearWheel.getValue(), monthWheel.getValue() - 1, 1)
						.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		yearWheel.setOnValueChangedListener(fitDays);
		monthWheel.setOnValueChangedListener(fitDays);
		// Runs the fit once so the starting month is respected. NumberPicker lowers the current
		// value when the maximum drops below it: day 31 with month 4 becomes 30, and February
		// gives 28 or 29 depending on the year wheel.
		fitDays.onValueChange(monthWheel, month, month);
		view.findViewById(R.id.wheel_ok_btn).setOnClickListener(this);
		view.findViewById(R.id.wheel_cancel_btn).setOnClickListener(this);
	}

	static NumberPicker initWheel(View view, int id, int min, int max, int value) {
		NumberPicker wheel = (NumberPicker) view.findViewById(id);
		wheel.setMinValue(min);
		wheel.setMaxValue(max);
		wheel.setValue(value);
		// Blocking descendant focus keeps the wheel's inner text field from taking focus, so
		// values are chosen by scrolling rather than typing.
		wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		wheel.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return pad(value);
			}
		});
		return wheel;
	}

	static String pad(int value) {
		// Adds one leading zero below 10: 7 gives "07" and 12 gives "12"; a negative value is not
		// padded.
		return value < 10 ? "0" + value : "" + value;
	}

	/**
	 * The tag is only stored for the caller; nothing in this class reads it.
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wheel_ok_btn) {
			// Unlike month and day, the year is passed without padding.
			callback.onCalendarCallBack("" + yearWheel.getValue(), pad(monthWheel.getValue()), pad(dayWheel.getValue()));
		}
		// Both OK and cancel reach this line, so either one closes the popup.
		window.dismiss();
	}
}
