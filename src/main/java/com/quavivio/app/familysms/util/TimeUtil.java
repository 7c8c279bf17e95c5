/*
 * Formats points in time as strings, either with a fixed pattern or as a label relative to the
 * current clock. converTime picks its label from elapsed seconds alone, while getRelativeTime and
 * getRelativeTime2 combine elapsed hours with day-of-month checks to choose their day labels.
 * Every pattern gets a fresh SimpleDateFormat per call, so output follows the device's default
 * time zone and locale.
 */
package com.quavivio.app.familysms.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	private static final String TAG = "TimeUtil";
	public static final String FORMAT_DATE_TIME_DETAIL = "yyyy-MM-dd HH:mm:ss:SSS";
	public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_DATE = "yyyy-MM-dd";
	public static final String FORMAT_TIME = "HH:mm:ss";
	public static final String FORMAT_MONTH_DAY_TIME = "MM月dd日 HH:mm:ss";

	/**
	 * 转换时间字符串
	 */
	public static String converTime(Date d) {
		if (d == null) {
			return "未知";
		}
		long currentmillSeconds = System.currentTimeMillis();
		// Elapsed whole seconds. A future date gives a negative value and falls through to "刚刚".
		long interval = (currentmillSeconds - d.getTime()) / 1000;
		String ret;
		// The bounds are 365 days, 3 days, 2 days and 1 day in seconds, and the day labels come
		// from these spans, not from calendar dates. Example: 5000 seconds gives 5000 / 3600 = 1,
		// so "1小时前"; exactly 60 seconds gives "刚刚".
		if (interval > 31536000) {
			ret = getStandardTime(d, "yyyy-MM-dd HH:mm");
		} else if (interval > 259200) {
			ret = getStandardTime(d, "MM月dd日 HH:mm");
		} else if (interval > 172800) {
			// The Chinese characters pass through SimpleDateFormat as literal text, because only
			// ASCII letters are pattern letters.
			ret = getStandardTime(d, "前天 HH:mm");
		} else if (interval > 86400) {
			ret = getStandardTime(d, "昨天 HH:mm");
		} else if (interval > 3600) {
			ret = (interval / 3600) + "小时前";
		} else if (interval > 60) {
			ret = (interval / 60) + "分钟前";
		} else {
			ret = "刚刚";
		}
		return ret;
	}

	/**
	 * 转化为相对当前时间的描述
	 */
	public static String getRelativeTime2(long date) {
		Date now = new Date();
		long interval = (now.getTime() - date) / 1000;
		// Clamping keeps a future timestamp from yielding a negative count, so it reads as "0秒前".
		if (interval < 0) {
			interval = 0;
		}
		if (interval < 60) {
			return interval + "秒前";
		}
		interval = interval / 60;
		if (interval < 60) {
			return interval + "分钟前";
		}
		Calendar caldate = Calendar.getInstance();
		caldate.setTimeInMillis(date);
		Calendar calnow = Calendar.getInstance();
		// The date's day moved on a day at a time, so the day labels also hold across a month's end.
		Calendar calnext = (Calendar) caldate.clone();

		// From here on, interval counts whole hours.
		interval = interval / 60;

		// Day labels need both an hour bound and a matching day-of-month offset. Example: 30 hours
		// ago on the day before gives "昨天 HH:mm".
		if (interval < 24 && caldate.get(Calendar.DAY_OF_MONTH) == calnow.get(Calendar.DAY_OF_MONTH)) {
			return interval + "小时前";
		}
		calnext.add(Calendar.DAY_OF_MONTH, 1);
		// Example: 20 hours ago with the date on the previous day fails the first test on day of
		// month and passes this one, giving "昨天 HH:mm".
		if (interval < 24 * 2 && calnext.get(Calendar.DAY_OF_MONTH) == calnow.get(Calendar.DAY_OF_MONTH)) {
			return "昨天" + (new SimpleDateFormat(" HH:mm")).format(date);
		}
		calnext.add(Calendar.DAY_OF_MONTH, 1);
		if (interval < 24 * 3 && calnext.get(Calendar.DAY_OF_MONTH) == calnow.get(Calendar.DAY_OF_MONTH)) {
			return "前天" + (new SimpleDateFormat(" HH:mm")).format(date);
		}
		// Older dates in the current year drop the year; the pattern has two spaces before the
		// time.
		if (caldate.get(Calendar.YEAR) == calnow.get(Calendar.YEAR)) {
			return (new SimpleDateFormat("MM月dd日  HH:mm")).format(date);
		}
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(date);
	}

	/**
	 * 转化为相对当前时间的描述
	 */
	public static String getRelativeTime(long date) {
		// Uses the same day tests as getRelativeTime2 but has no seconds or minutes step, so
		// anything on today's date within 24 hours is "今天" with seconds shown. Example: 5 minutes
		// ago gives "今天" followed by the time.
		Date now = new Date();
		long interval = (now.getTime() - date) / 1000;
		if (interval < 0) {
			interval = 0;
		}

		Calendar caldate = Calendar.getInstance();
		caldate.setTimeInMillis(date);
		Calendar calnow = Calendar.getInstance();
		Calendar calnext = (Calendar) caldate.clone();

		// Whole hours since date, truncated.
		interval = interval / (60 * 60);

		if (interval < 24 && caldate.get(Calendar.DAY_OF_MONTH) == calnow.get(Calendar.DAY_OF_MONTH)) {
			return "今天" + (new SimpleDateFormat(" HH:mm:ss")).format(date);
		}
		calnext.add(Calendar.DAY_OF_MONTH, 1);
		if (interval < 24 * 2 && calnext.get(Calendar.DAY_OF_MONTH) == calnow.get(Calendar.DAY_OF_MONTH)) {
			return "昨天" + (new SimpleDateFormat(" HH:mm:ss")).format(date);
		}
		calnext.add(Calendar.DAY_OF_MONTH, 1);
		if (interval < 24 * 3 && calnext.get(Calendar.DAY_OF_MONTH) == calnow.get(Calendar.DAY_OF_MONTH)) {
			return "前天" + (new SimpleDateFormat(" HH:mm:ss")).format(date);
		}
		if (caldate.get(Calendar.YEAR) == calnow.get(Calendar.YEAR)) {
			return (new SimpleDateFormat("MM月dd日  HH:mm:ss")).format(date);
		}
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
	}

    /**
     * 得到时间
     */
    public static String getStandardTime(Date time) {
        // The pattern matches FORMAT_DATE_TIME_DETAIL, with milliseconds after a colon; unlike the
        // two-argument overload, this one has no null check.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        sdf.format(time);
        return sdf.format(time);
    }

	/**
	 * 得到时间
	 *
	 * @param format   如 yyyy-MM-dd
	 */
	public static String getStandardTime(Date time, String format) {
		// A null time gives an empty string. A pattern that SimpleDateFormat rejects throws
		// IllegalArgumentException.
		if (time == null) {
			return "";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.format(time);
			return sdf.format(time);
		}
	}

}
