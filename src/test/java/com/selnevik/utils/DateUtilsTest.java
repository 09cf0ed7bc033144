package com.selnevik.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnevik.database.Account;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** When a time-limited share (auth 2) may be watched. */
public class DateUtilsTest {

	private static Account share(int auth, String period) {
		Account a = new Account();
		a.setAuth(auth);
		a.setmPeriod(period);
		return a;
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
	}

	@Test
	public void periodLimitsOnlyTimeLimitedShares() {
		String past = day(-10) + "-" + day(-1);
		assertFalse(DateUtils.myChecAuthDate(share(2, past)));
		assertTrue(DateUtils.myChecAuthDate(share(0, past)));
		assertTrue(DateUtils.myChecAuthDate(share(1, past)));
		assertTrue(DateUtils.myChecAuthDate(share(2, day(0) + "-" + day(0))));
		assertTrue(DateUtils.myChecAuthDate(share(2, "")));
	}

	@Test
	public void timeAndWeekdayBoundsAreInclusive() {
		Calendar wed = Calendar.getInstance();
		wed.set(2024, Calendar.MAY, 15, 18, 30); // a Wednesday (3)
		assertTrue(DateUtils.isAllowed(null, "0900-1830", "135", wed));
		assertFalse(DateUtils.isAllowed(null, "0900-1829", "", wed));
		assertFalse(DateUtils.isAllowed(null, "1831-2359", null, wed));
		assertFalse(DateUtils.isAllowed("", "", "12467", wed));
		assertTrue(DateUtils.isAllowed("20240515-20240601", null, "3", wed));
		assertFalse(DateUtils.isAllowed("20240516-20240601", null, "3", wed));

		Calendar sun = Calendar.getInstance();
		sun.set(2024, Calendar.MAY, 19, 0, 0);
		assertTrue(DateUtils.isAllowed(null, "0000-2359", "7", sun));
		assertFalse(DateUtils.isAllowed(null, null, "123456", sun));
	}
}
