/*
 * Builds accounts with each kind of limit and asks DateUtils.myChecAuthDate; dates and times are
 * taken relative to now, so the checks hold on any day.
 */
package com.selnevik.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnevik.database.Account;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

/** When a time-limited share (auth 2) may be watched. */
public class DateUtilsTest {

	private static boolean allowed(int auth, String period, String time, String day) {
		Account a = new Account();
		a.setAuth(auth);
		a.setmPeriod(period);
		a.setmTime(time);
		a.setmDay(day);
		return DateUtils.myChecAuthDate(a);
	}

	private static String day(int offset) {
		// BASIC_ISO_DATE gives yyyyMMdd, the form each end of a period uses.
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@Test
	public void periodLimitsOnlyTimeLimitedShares() {
		String past = day(-10) + "-" + day(-1);
		assertFalse(allowed(2, past, "", ""));
		assertTrue(allowed(1, past, "", ""));
		// A period of only today is open, and null time and day add no limit.
		assertTrue(allowed(2, day(0) + "-" + day(0), null, null));
	}

	@Test
	public void timeAndWeekdayLimitToo() {
		// getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday.
		String today = "" + LocalDate.now().getDayOfWeek().getValue();
		assertTrue(allowed(2, "", "0000-2359", today));
		assertFalse(allowed(2, "", "", "1234567".replace(today, "")));
		// Picks a window that excludes the current hour: 23:00 to 23:59 before noon, 00:00 to
		// 01:00 after.
		assertFalse(allowed(2, "", LocalTime.now().getHour() < 12 ? "2300-2359" : "0000-0100", ""));
	}
}
