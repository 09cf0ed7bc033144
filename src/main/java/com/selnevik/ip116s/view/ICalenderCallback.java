package com.selnevik.ip116s.view;

/**
 * Receives the dates picked in P70Calender. Months are 1-based.
 */
public interface ICalenderCallback {
	void onBirthCallBack(int beginDay, int endDay, int beginMonth, int endMonth, int beginYear, int endYear);
}
