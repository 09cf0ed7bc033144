package com.selnevik.custom.view;

/**
 * Answer of the wheel popups: the week popup gives an hour and a minute, the date popup a year,
 * a month (1-12) and a day. All values are zero-padded strings.
 */
public interface IWheelCalendarCallback {

	void onCalendarCallBack(String year, String month, String day);

	void onBirthCallBackWeek(String hour, String minute);
}
