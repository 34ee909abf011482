/*
 * Turns a timestamp into display text. The millisecond overload formats to "yyyy-MM-dd HH:mm:ss"
 * and goes through the String overload, which parses the text back. Both the given time and the
 * current time are parsed by day alone, so their difference counts whole calendar days.
 * Differences from -2 to 2 pick fixed labels; older or newer dates show month and day, plus the
 * year when it differs from this year. Unless only the date is wanted, a zero-padded hour and
 * minute are appended. Any parse failure returns an empty string.
 */
package com.tortelix.douyue.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils2 {

	public static String formatTime(Long time) {
		return formatTime(time, false);
	}

	public static String formatTime(Long time, boolean isDateOnly) {
		String pattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sDateFormat = new SimpleDateFormat(pattern);
		// The time is unboxed, so a null Long throws here; milliseconds are lost in the round trip
		// through text.
		String timeText = sDateFormat.format(new java.util.Date(time));
		return formatTime(timeText, isDateOnly);
	}

	public static String formatTime(String time, boolean isDateOnly) {

		// 将字符串转为时间对象.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = timeFormat.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// 获取currentTime

		String currentTime = timeFormat.format(new Date(System.currentTimeMillis()));
		// 将日期转为天数间隔.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date day = null;// 传入的时间.
		try {
			// SimpleDateFormat.parse reads only the leading "yyyy-MM-dd" part and ignores the
			// rest, so both values become local midnight of their day.
			day = dayFormat.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		Date today = null; // 现在的时间.
		try {
			today = dayFormat.parse(currentTime);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Because both values are midnights, a time late yesterday and one early today differ by
		// exactly one day regardless of clock time.
		long daysAgo = (today.getTime() - day.getTime()) / 24 / 60 / 60 / 1000;

		GregorianCalendar calendar = new GregorianCalendar();

		calendar.setTime(date);// getMonth返回的月份要加1才是当前月份值
		String timeStr = "";
		if (daysAgo == -2) {
			timeStr = "";

		} else if (daysAgo == -1) {
			timeStr = "";

		} else if (daysAgo == 0) {
			timeStr = "";

		} else if (daysAgo == 1) {
			timeStr = "";
		} else if (daysAgo == 2) {
			timeStr = "";

		} else {
			// today was parsed at midnight, so comparing its year with the input's year decides
			// whether the year is shown.
			if (date.getYear() == today.getYear()) {
				timeStr = (date.getMonth() + 1) + ""
						+ (date.getDate() + "");
			} else {
				timeStr = calendar.get(Calendar.YEAR) + ""
						+ (date.getMonth() + 1) + "" + date.getDate() + "";
			}
		}
		if (isDateOnly) {
			return timeStr;
		} else {
			String hour=Integer.toString(date.getHours());
			            // Single-digit hours and minutes get a leading zero; for example, 9:05
			            // gives "09:05".
			            if(date.getHours()<10){
			                hour="0"+date.getHours();
			            }
			String minute=Integer.toString(date.getMinutes());
			            if(date.getMinutes()<10){
			                minute="0"+date.getMinutes();
			            }
			timeStr = timeStr+" "+hour+":"+minute;
			return	 timeStr;
		}

	}

}
