/*
 * Checks how DateUtils2.formatTime renders an earlier date with and without the clock, today's
 * time, and a string it cannot parse.
 */
package com.tortelix.douyue.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test {

	@Test
	public void formatsOlderTimesByDateAndRecentOnesByClock() {
		Calendar old = Calendar.getInstance();
		old.set(2019, Calendar.MARCH, 7, 9, 5, 0);
		// A date in an earlier year gives the date followed by the clock.
		assertEquals("201937 09:05", DateUtils2.formatTime(old.getTimeInMillis()));
		// Passing true leaves the clock off.
		assertEquals("201937", DateUtils2.formatTime(old.getTimeInMillis(), true));
		// For today the result is only the clock, after a space.
		assertEquals(" 08:04", DateUtils2.formatTime(todayAt(8, 4), false));
		assertEquals("", DateUtils2.formatTime("not a time", false));
	}

	/**
	 * Seconds and milliseconds stay as they are now, since the format shows only hours and
	 * minutes.
	 */
	private static Long todayAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTimeInMillis();
	}
}
