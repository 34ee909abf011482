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
		String times = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sDateFormat = new SimpleDateFormat(times);
		String misssecond = sDateFormat.format(new java.util.Date(time));
		return formatTime(misssecond, isDateOnly);
	}

	public static String formatTime(String time, boolean isDateOnly) {

		// 将字符串转为时间对象.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// 获取currentTime

		String currentTime = sdf.format(new Date(System.currentTimeMillis()));
		// 将日期转为天数间隔.
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		Date t1 = null;// 传入的时间.
		try {
			t1 = sdf2.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		Date t2 = null; // 现在的时间.
		try {
			t2 = sdf2.parse(currentTime);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		long cha = (t2.getTime() - t1.getTime()) / 24 / 60 / 60 / 1000;

		GregorianCalendar cal1 = new GregorianCalendar();

		cal1.setTime(date);// getMonth返回的月份要加1才是当前月份值
		String timeStr = "";
		if (cha == -2) {
			timeStr = "";

		} else if (cha == -1) {
			timeStr = "";

		} else if (cha == 0) {
			timeStr = "";

		} else if (cha == 1) {
			timeStr = "";
		} else if (cha == 2) {
			timeStr = "";

		} else {
			if (date.getYear() == t2.getYear()) {
				timeStr = (date.getMonth() + 1) + ""
						+ (date.getDate() + "");
			} else {
				timeStr = cal1.get(Calendar.YEAR) + ""
						+ (date.getMonth() + 1) + "" + date.getDate() + "";
			}
		}
		if (isDateOnly) {
			return timeStr;
		} else {
			String hour=Integer.toString(date.getHours());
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
