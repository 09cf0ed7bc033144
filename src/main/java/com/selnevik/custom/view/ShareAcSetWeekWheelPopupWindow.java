/*
 * Reuses the date popup's layout and its initWheel and pad helpers for a time picker. The third
 * wheel is hidden, the first holds hours 0-23 and the second minutes 0-59. Both values reach the
 * callback zero-padded before the popup closes.
 */
package com.selnevik.custom.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;

import com.era.ip116plus.R;

/**
 * Hour and minute wheels for a share's daily hours. Starts at the given "HHmm"; OK answers
 * onBirthCallBackWeek(HH, mm).
 */
public class ShareAcSetWeekWheelPopupWindow extends HeldPopup implements OnClickListener {

	private IWheelCalendarCallback callback;
	private NumberPicker hourWheel, minuteWheel;

	public ShareAcSetWeekWheelPopupWindow(Activity context, IWheelCalendarCallback callback, String time) {
		super(LayoutInflater.from(context).inflate(R.layout.share_wheel_popup, null));
		View view = window.getContentView();
		this.callback = callback;
		// The first two characters of time are the hour and the rest the minute, so "0930" starts
		// at 9 and 30. A shorter or non-numeric string throws here.
		hourWheel = PlaybackWheelPopupWindow.initWheel(view, R.id.wheel_first, 0, 23, Integer.parseInt(time.substring(0, 2)));
		minuteWheel = PlaybackWheelPopupWindow.initWheel(view, R.id.wheel_second, 0, 59, Integer.parseInt(time.substring(2)));
		// GONE also removes the day wheel's space from the layout.
		view.findViewById(R.id.wheel_third).setVisibility(View.GONE);
		view.findViewById(R.id.wheel_ok_btn).setOnClickListener(this);
		view.findViewById(R.id.wheel_cancel_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wheel_ok_btn) {
			callback.onBirthCallBackWeek(PlaybackWheelPopupWindow.pad(hourWheel.getValue()),
					PlaybackWheelPopupWindow.pad(minuteWheel.getValue()));
		}
		// Cancel skips the callback but still closes the popup.
		window.dismiss();
	}
}
