/*
 * Converts between Date values and several timestamp string layouts, for chat display and for
 * building query time ranges. The friendly formatters parse a string, render it with the
 * minute-precision dash pattern, then trim and relabel it by comparing year, month and day with
 * the device's current time, using the YESTERDAY marker that the Context-taking methods replace
 * with a localized resource string. The range builders return two-element lists of start and end,
 * shift them by PrefUtils.getTimeOffset, and use isSecondTime to choose between the seconds and
 * milliseconds layouts. All formatter fields are static and shared by every call.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {

	private static final String TAG = DateUtils.class.getSimpleName();

	/**
	 * Marker placed in formatted output. getFriendlyTimeStampByDate and
	 * getFriendlyTimeStringByDate search for this exact text and substitute
	 * R.string.yesterday_text.
	 */
	public static final String YESTERDAY = "yesterday";

	private static DateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Every friendly formatter renders through this pattern. The later substring calls rely on its
	 * shape "2013-11-22 11:22": the first '-' ends the year and the single space separates date
	 * from time.
	 */
	private static DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

	private static DateFormat dateFormat3 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	
	/**
	 * Used by the range builders and getUTCDateString to read stored timestamps that carry
	 * milliseconds after a colon.
	 */
	private static DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);

	private static DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
	
	/**
	 * 返回当前系统时间
	 * @return
	 */
	public static String getCurDateString() {
		return dateFormat1.format(new Date());
	}

	public static String getDateString(Date date) {
		return dateFormat1.format(date);
	}

	/**
	 * 将时间转化为指定格式
	 * 
	 * @param dateStr
	 *            字符串格式时间，如：2013-11-22 11：22
	 * @return 比如上面的例子 结果应该是 yesterday 11:22
	 */
	public static String getFriendlyFormatTimeByDate(String dateStr) {
		// The dash minute layout is tried first, then the slash seconds layout. If both fail,
		// targetDate stays null and the Date overload returns "". DateFormat.parse(String) does
		// not need the whole string to match, so trailing seconds after a dash-layout value are
		// ignored.
		if (TextUtils.isEmpty(dateStr)) {
			return "";
		}
		Date targetDate = null;
		try {
			targetDate = dateFormat2.parse(dateStr);
		} catch (ParseException e3) {
			JeLog.e(TAG, "It's not China format, try English format.");
			try {
				targetDate = dateFormat1.parse(dateStr);
			} catch (ParseException e2) {
				JeLog.e(TAG, "Parse failed, your string is illegal!");
			}
		}
		return getFriendlyFormatTimeByDate(targetDate);
	}

	/**
	 * 获取format之后的时间
	 * 
	 * @param targetDate
	 * @return
	 */
	public static String getFriendlyFormatTimeByDate(Date targetDate) {
		if (null == targetDate) {
			return "";
		}
		// Example: today is 2013-11-23 and the target is 2013-11-22 11:22. ret starts as
		// "2013-11-22 11:22", loses its year to become "11-22 11:22", and the same-month branch
		// turns it into "yesterday 11:22".
		String ret = dateFormat2.format(targetDate);
		Calendar targetCal = Calendar.getInstance();
		targetCal.setTime(targetDate);

		Calendar today = Calendar.getInstance();
		int now_year = today.get(Calendar.YEAR);
		int targetYear = targetCal.get(Calendar.YEAR);
		// 如果年份相同
		if (now_year == targetYear) {
			// 去掉年份字段
			ret = ret.substring(ret.indexOf("-") + 1);
			ret = operateOnSameYear(targetDate, today, targetCal, ret);
		} else {
			// 年份不相同时
			ret = operateOnDifferentYear(today, targetCal, ret);
		}
		return ret;
	}

	/**
	 * 当年份不相同时处理逻辑
	 * 
	 * @param today
	 * @param targetCal
	 * @param ret
	 * @return
	 */
	private static String operateOnDifferentYear(Calendar today,
			Calendar targetCal, String ret) {
		// 如果年份相差1年
		if (today.get(Calendar.YEAR) - 1 == targetCal.get(Calendar.YEAR)) {
			// 需要月份在为11月，且当前月为1月时
			if (targetCal.get(Calendar.MONTH) == 11
					&& today.get(Calendar.MONTH) == 0) {
				// 当且仅当一年中的那一天相等且分别为1，最大值时，才属于昨天；否则直接输出日期+时间
				if (today.get(Calendar.DAY_OF_MONTH) == 1
						&& targetCal.get(Calendar.DAY_OF_MONTH) == targetCal
								.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					ret = YESTERDAY
							+ ret.substring(ret.indexOf(" "));
				}
			}
		}
		return ret;
	}

	/**
	 * 当年份相同时处理逻辑
	 * 
	 * @param targetDate
	 * @param today
	 * @param targetCal
	 * @param ret
	 * @return
	 */
	private static String operateOnSameYear(Date targetDate, Calendar today,
			Calendar targetCal, String ret) {
		// 如果月份相同
		if (today.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH)) {
			// Same month is decided by day numbers. A different month only becomes yesterday
			// across a month boundary.
			ret = operateOnSameMonth(targetCal, today, ret);
		} else {
			ret = operateOnDifferentMonth(targetDate, today, targetCal, ret);
		}
		return ret;
	}

	/**
	 * 当月份不相同时处理逻辑
	 * 
	 * @param targetDate
	 * @param today
	 * @param targetCal
	 * @param ret
	 * @return
	 */
	private static String operateOnDifferentMonth(Date targetDate,
			Calendar today, Calendar targetCal, String ret) {
		// 如果当前月份比目标月份大1
		if (today.get(Calendar.MONTH) - 1 == targetCal.get(Calendar.MONTH)) {
			// 如果当前日期分别为月份中的第1天，且目标日期为月份中的最后一天时
			if (today.get(Calendar.DAY_OF_MONTH) == 1
					&& targetCal.get(Calendar.DAY_OF_MONTH) == targetCal
							.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				ret = YESTERDAY
						+ ret.substring(ret.indexOf(" "));
			}
		}
		return ret;
	}

	/**
	 * 当年份相等，月份相等且当前天和目标天相同时处理逻辑
	 * 
	 * @param today
	 * @param targetCal
	 * @param ret
	 * @return
	 */
	private static String operateOnSameDay(Calendar today, Calendar targetCal,
			String ret) {
		// Only reached from operateOnSameMonth when the days are equal, so this strips "MM-dd "
		// and leaves "HH:mm".
		if (today.get(Calendar.DAY_OF_MONTH) == targetCal
				.get(Calendar.DAY_OF_MONTH)) {
			ret = ret.substring(ret.indexOf(" ") + 1);
		} else if (today.get(Calendar.DAY_OF_MONTH) - 1 == targetCal
				.get(Calendar.DAY_OF_MONTH)) {
			ret = YESTERDAY
					+ ret.substring(ret.indexOf(" "));
		}
		return ret;
	}

	/**
	 * 当年份相等，月份相等时处理逻辑
	 * 
	 * @param today
	 * @param targetCal
	 * @param ret
	 * @return
	 */
	private static String operateOnSameMonth(Calendar targetCal, Calendar today,
			String ret) {
		// 如果日期相等
		if (today.get(Calendar.DAY_OF_MONTH) == targetCal
				.get(Calendar.DAY_OF_MONTH)) {
			ret = operateOnSameDay(today, targetCal, ret);
		} else if (today.get(Calendar.DAY_OF_MONTH) - 1 == targetCal
				.get(Calendar.DAY_OF_MONTH)) {
			ret = YESTERDAY
					+ ret.substring(ret.indexOf(" "));
		}
		return ret;
	}
	
	/**
	 * 将时间转化为指定格式
	 * 
	 * @param dateStr
	 *            字符串格式时间，如：2013-11-22 11：22
	 * @return 比如上面的例子 结果应该是 yesterday
	 */
	public static String getNewFriendlyFormatTimeByDate(String dateStr) {
		if (TextUtils.isEmpty(dateStr)) {
			return "";
		}
		Date targetDate = null;
		try {
			// Unlike the other String overload, this one tries the slash seconds layout first and
			// the dash layout second.
			targetDate = dateFormat1.parse(dateStr);
		} catch (ParseException e2) {
			JeLog.d(TAG, "getNewFriendlyFormatTimeByDate ParseException1\n" + Log.getStackTraceString(e2));
			try {
			    targetDate = dateFormat2.parse(dateStr);
			} catch (ParseException e3) {
				JeLog.d(TAG, "getNewFriendlyFormatTimeByDate ParseException2\n" + Log.getStackTraceString(e3));
			}
		}
		if (null == targetDate) {
			return "";
		}
		String ret = dateFormat2.format(targetDate);
		Calendar targetCal = Calendar.getInstance();
		targetCal.setTime(targetDate);

		Calendar today = Calendar.getInstance();
		int now_year = today.get(Calendar.YEAR);
		int targetYear = targetCal.get(Calendar.YEAR);
		// 如果年份相同
		if (now_year == targetYear) {
			// 去掉年份字段
			ret = ret.substring(ret.indexOf("-") + 1);
			// 如果月份相同
			if (today.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH)) {
				// 如果日期相等
				if (today.get(Calendar.DAY_OF_MONTH) == targetCal
						.get(Calendar.DAY_OF_MONTH)) {
					// ret is "11-22 11:22" here, so this returns "11:22".
					return ret.substring(ret.indexOf(" ") + 1);
				} else if (today.get(Calendar.DAY_OF_MONTH) - 1 == targetCal
						.get(Calendar.DAY_OF_MONTH)) {
					// 如果两个时间相差一天
					return YESTERDAY;
				}
			} else {
				// 如果当前月份比目标月份大1
				if (today.get(Calendar.MONTH) - 1 == targetCal
						.get(Calendar.MONTH)) {
					// 如果当前日期为月份中的第1天，且目标日期为月份中的最后一天时
					if (today.get(Calendar.DAY_OF_MONTH) == 1
							&& targetCal.get(Calendar.DAY_OF_MONTH) == targetCal
									.getActualMaximum(Calendar.DAY_OF_MONTH)) {
						return YESTERDAY;
					}
				}
			}
		} else {
			// 年份不相同时
			// 如果年份相差1年
			if (today.get(Calendar.YEAR) - 1 == targetCal.get(Calendar.YEAR)) {
				// 需要月份在为11月，且当前月为1月时
				if (targetCal.get(Calendar.MONTH) == 11
						&& today.get(Calendar.MONTH) == 0) {
					// 当且仅当一年中的那一天相等且分别为1，最大值时，才属于昨天；否则直接输出日期
					if (today.get(Calendar.DAY_OF_MONTH) == 1
							&& targetCal.get(Calendar.DAY_OF_MONTH) == targetCal
									.getActualMaximum(Calendar.DAY_OF_MONTH)) {
						return YESTERDAY;
					}
				}
			}
		}
		// Drops the time portion. Example: "05-03 10:00" becomes "05-03" in the current year, and
		// "2012-05-03 10:00" becomes "2012-05-03" for other years.
		return ret.substring(0, ret.lastIndexOf(" "));
	}
	

    public static String getFriendlyTimeStampByDate(Context context, Date targetDate) {
        // A null date yields "". Example: "yesterday 11:22" becomes the localized word followed by
        // " 11:22", and other results pass through unchanged.
        String time = getFriendlyFormatTimeByDate(targetDate);
        time = time.replace(YESTERDAY, context.getResources().getString(R.string.yesterday_text));
        return time;
    }
	
	/**
	 * 获取聊天消息条目的时间显示文字
	 * 
	 * @param context
	 *            Context
	 * @param targetDate
	 *            目标时间
	 * @return 时间描述文字
	 */
	public static String getFriendlyTimeStringByDate(Context context,
			Date targetDate) {
		if (targetDate == null)
			return "";

		String timeString = getFriendlyFormatTimeByDate(targetDate);
		// Yesterday gives the localized word alone. Today's "HH:mm" has no space, so it gives "".
		// Otherwise the first token is returned, "11-22" or "2013-11-22".
		if (timeString.contains(YESTERDAY)) {
			return context.getResources().getString(R.string.yesterday_text);
		} else if (!timeString.contains(" ")) {
			return "";
		} else {
			return timeString.split(" ")[0];
		}
	}

	/**
	 * 将字符串解析转换成原始的日期类型
	 * 
	 * @param englishDateStr
	 * @return
	 */
	public static Date parseEnglishDateToRawDate(String englishDateStr) {
		Date targetDate = null;
		// Returns null for empty input or for text that does not start with the slash seconds
		// layout.
		if (!TextUtils.isEmpty(englishDateStr)) {
			try {
				targetDate = dateFormat1.parse(englishDateStr);
			} catch (ParseException e) {

			}
		}
		return targetDate;
	}

	/**
	 * 比较相差天数
	 * 
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static int compareDate(Date d1, Date d2) {
		// One day is 86,400,000 ms. Epoch millis are shifted by the device zone offset before
		// dividing, so whole local days are counted and local 07:00 and 09:00 of the same date give
		// the same day number. The result is positive when d2 is later.
		int one_day_millis = 24 * 3600 * 1000;
		TimeZone tz = TimeZone.getDefault();
		long d1_days = (d1.getTime() + tz.getOffset(d1.getTime())) / one_day_millis;
		long d2_days = (d2.getTime() + tz.getOffset(d2.getTime())) / one_day_millis;
		return (int) (d2_days - d1_days);
	}

	/**
	 * 是否是同一天
	 * 
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static boolean isTheSameDay(Date d1, Date d2) {
		// This is true only when the local day numbers are equal.
		if (Math.abs(compareDate(d1, d2)) < 1) {
			// The difference in local day numbers is an int, so the only value with an absolute
			// value below 1 is zero.
			return true;
		}
		return false;
	}

	/**
	 * 返回n天前的一个时刻
	 * 
	 * @param d
	 * @param day
	 * @return
	 */
	public static Date getDateBefore(Date d, int day) {
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// Calendar is lenient by default, so a DATE below 1 rolls back into earlier months and the
		// clock time is kept. Example: March 3 minus 5 days gives February 26 in a non-leap year.
		now.set(Calendar.DATE, now.get(Calendar.DATE) - day);
		return now.getTime();
	}

	/**
	 * 返回n天后的一个时刻
	 * 
	 * @param d
	 * @param day
	 * @return
	 */
	public static Date getDateAfter(Date d, int day) {
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// Overflow rolls forward the same way. Example: January 30 plus 3 days gives February 2.
		now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
		return now.getTime();
	}

	/**
	 * 返回n分钟前
	 * @param d
	 * @param minute
	 * @return
	 */
	public static Date getMinuteBefore(Date d, int minute) {
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// MINUTE rolls over hours and days. Example: 10:02 minus 5 gives 09:57.
		now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) - minute);
		return now.getTime();
	}

	/**
	 * 返回n分钟后
	 * 
	 * @param d
	 * @param minute
	 * @return
	 */
	public static Date getMinuteAfter(Date d, int minute) {
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) + minute);
		return now.getTime();
	}

	public static Date getSecondBefore(Date date, int second) {
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		// add() normalizes at once. A negative second value moves the time forward instead.
		now.add(Calendar.SECOND, -second);
		return now.getTime();
	}

	public static long dateTime2Millisecond(String timeStamp) {
		long millionSeconds = 0;
		if (timeStamp != null) {
			// A null input returns 0. If no layout matches or parsing fails, the result is 240000
			// (4 * 60 * 1000). Otherwise it is epoch milliseconds read in the default time zone.
			SimpleDateFormat sdf = getDateFormat(timeStamp);
			if (sdf != null) {
				try {
					millionSeconds = sdf.parse(timeStamp).getTime();// 毫秒
				} catch (ParseException e) {
					e.printStackTrace();
					millionSeconds = 4 * 60 * 1000;
				}
			} else {
				millionSeconds = 4 * 60 * 1000;
			}


		}
		return millionSeconds;
	}
	
	public static String dateTime2Millisecond2(String timeStamp) {
		
		// The input must be non-null with at least 14 characters, or substring throws. Characters
		// after the 14th are ignored, so "20131122113045" is read as 2013-11-22 11:30:45.
		timeStamp = timeStamp.substring(0, 8)
				+ timeStamp.substring(8, 12)
				+ timeStamp.substring(12, 14);
		long millionSeconds = 0;
		if (TextUtils.isEmpty(timeStamp)) {
			return String.valueOf(millionSeconds);
		}
		
		// Parses with the default locale and time zone and returns the epoch milliseconds as
		// decimal text. A parse failure gives "240000".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			millionSeconds = sdf.parse(timeStamp).getTime();// 毫秒
		} catch (ParseException e) {
			e.printStackTrace();
			millionSeconds = 4 * 60 * 1000;
		}

		return String.valueOf(millionSeconds);
	}
	public static long dateTime2Millisecond3(String timeStamp) {
		long millionSeconds=0;
		if (timeStamp != null) {
			// Expects "yyyy-MM-dd HH:mm:ss". Input without a space or with fewer fields throws
			// ArrayIndexOutOfBoundsException. Example: "2013-11-22 11:30:45" becomes
			// "20131122113045", and extra time fields after seconds are dropped.
			String[] times = timeStamp.split(" ");
			String[] ymdm = times[0].split("-");
			times = times[1].split(":");
			timeStamp =  ymdm[0] + ymdm[1] + ymdm[2] + times[0] + times[1] + times[2];
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				millionSeconds = sdf.parse(timeStamp).getTime();// 毫秒
			} catch (ParseException e) {
				e.printStackTrace();
				millionSeconds = 4 * 60 * 1000;
			}
		}
		return millionSeconds;
	}
	
	
	public static boolean isSecondTime(String timeStamp) {
		// matches() requires the entire string to fit, and \s+ allows one or more whitespace
		// characters. "2013/11/22 11:30:45" is true, but adding ":123" makes it false.
		// Pattern.matcher throws NullPointerException on null.
		String pattern = "[0-9]{4}\\/[0-9]{2}\\/[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(timeStamp);
		return m.matches();
	}

	public static boolean isSecondTime2(String timeStamp) {
		// Same test as isSecondTime but with '-' separators in the date.
		String pattern = "[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(timeStamp);
		return m.matches();
	}
	
	public static SimpleDateFormat getDateFormat(String timeStamp) {
		
		// Layouts are tested in order: slash with seconds, slash with milliseconds, dash with
		// seconds, dash with milliseconds. Each match returns a new formatter, and null means none
		// matched, which dateTime2Millisecond treats as failure.
		String pattern = "[0-9]{4}\\/[0-9]{2}\\/[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(timeStamp);
		if (m.matches()) {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}
		pattern = "[0-9]{4}\\/[0-9]{2}\\/[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}:[0-9]{3}";
		p = Pattern.compile(pattern);
		m = p.matcher(timeStamp);
		if (m.matches()) {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
		}
		
		pattern = "[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}";
		p = Pattern.compile(pattern);
		m = p.matcher(timeStamp);
		if (m.matches()) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		
		pattern = "[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}:[0-9]{3}";
		p = Pattern.compile(pattern);
		m = p.matcher(timeStamp);
		if (m.matches()) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		}
		return null;
	}
	

    public static String getWeekOfDate(Context context, Date dt) {  
        String[] weekDays = context.getResources().getStringArray(R.array.week_string);
        Calendar cal = Calendar.getInstance();  
        cal.setTime(dt);  
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so w is 0 to 6. R.array.week_string
        // must start with Sunday and hold at least seven entries.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;  
        if (w < 0)  
            w = 0;  
  
        return weekDays[w];  
    }
    
    public static String getAMPM(Context context, Date dt) {
    	String time;
    	Calendar calendar = new GregorianCalendar();
    	calendar.setTime(dt);
    	// AM_PM is 0 before noon. The time is always 24-hour "HH:mm": 14:05 fills am_pm_string
    	// with the pm label and "14:05".
    	if (calendar.get(Calendar.AM_PM) == 0) {
    		String formatString = context.getResources().getString(R.string.am_pm_string);
    		time = String.format(formatString, context.getResources().getString(R.string.am), dateFormat3.format(dt));
    	} else {
    		String formatString = context.getResources().getString(R.string.am_pm_string);
    		time = String.format(formatString, context.getResources().getString(R.string.pm), dateFormat3.format(dt));
    	}
    	return time;
    }
    

    public static List<Date> getArchiveMsgDates(Context context, String lastMsgTimeStamp, int type) {
    	List<Date> dates = new ArrayList<Date>();
    	Date startDate = null, endDate;
    	// Type 5 looks back 30 days, type 2 looks back 7 days and type 1 looks back 3650 days. Any
    	// other type with no stored stamp looks back 3 days. Each of these ends at now plus the
    	// offset plus 5 minutes.
    	if (type == 5) {
    		Date d = getDateBefore(new Date(), 30);
    		startDate = new Date(d.getTime() + PrefUtils.getTimeOffset(context));
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    		endDate = getMinuteAfter(endDate, 5);
    	} else if (type == 2) {
    		Date d = getDateBefore(new Date(), 7);
    		startDate = new Date(d.getTime() + PrefUtils.getTimeOffset(context));
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    		endDate = getMinuteAfter(endDate, 5);
    	} else if (type == 1) {
    		Date d = getDateBefore(new Date(), 365 * 10);
    		startDate = new Date(d.getTime() + PrefUtils.getTimeOffset(context));
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    		endDate = getMinuteAfter(endDate, 5);
    	} else if (TextUtils.isEmpty(lastMsgTimeStamp)) {
    		Date d = getDateBefore(new Date(), 3);
    		startDate = new Date(d.getTime() + PrefUtils.getTimeOffset(context));
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    		endDate = getMinuteAfter(endDate, 5);
    	} else {
    		// A stored stamp is used as the start without the offset, and the end is moved 3 days
    		// past now plus the offset. A parse failure leaves the start null, and the list still
    		// holds two entries with null first.
    		try {
    			if (isSecondTime(lastMsgTimeStamp)) {
    				startDate = mSecondFormat.parse(lastMsgTimeStamp);
    			} else {
    				startDate = mMilliSecondFormat.parse(lastMsgTimeStamp);
    			}
				
    		} catch (ParseException e) {
				e.printStackTrace();
			}
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    		endDate = getDateAfter(endDate, 3);
    	}
    	dates.add(startDate);
    	dates.add(endDate);
		return dates;
    }

    public static List<Date> getNoticationMsgDates(Context context, String lastMsgTimeStamp) {
    	List<Date> dates = new ArrayList<Date>();
    	Date startDate = null, endDate;
    	// With no stored stamp the window covers the last 30 days and ends 5 minutes past now plus
    	// the offset. With a stamp the end is simply now plus the offset.
    	if (TextUtils.isEmpty(lastMsgTimeStamp)) {
    		Date d = getDateBefore(new Date(), 30);
    		startDate = new Date(d.getTime() + PrefUtils.getTimeOffset(context));
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    		endDate = getMinuteAfter(endDate, 5);
    	} else {
    		try {
    			// A string that is not in the seconds layout is parsed as milliseconds. If that
    			// fails, the start entry is null.
    			if (isSecondTime(lastMsgTimeStamp)) {
    				startDate = mSecondFormat.parse(lastMsgTimeStamp);
    			} else {
    				startDate = mMilliSecondFormat.parse(lastMsgTimeStamp);
    			}
				
    		} catch (ParseException e) {
				e.printStackTrace();
			}
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    	}
    	dates.add(startDate);
    	dates.add(endDate);
		return dates;
    }
    
    public static List<Date> getChangedVCardsDates(Context context, String lastTimeStamp) {
    	List<Date> dates = new ArrayList<Date>();
    	Date startDate = null, endDate;
    	// Built the same way as getNoticationMsgDates: 30 days back when no stamp is stored,
    	// otherwise from the parsed stamp to now plus the offset.
    	if (TextUtils.isEmpty(lastTimeStamp)) {
    		Date d = getDateBefore(new Date(), 30);
    		startDate = new Date(d.getTime() + PrefUtils.getTimeOffset(context));
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    		endDate = getMinuteAfter(endDate, 5);
    	} else {
    		try {
    			if (isSecondTime(lastTimeStamp)) {
    				startDate = mSecondFormat.parse(lastTimeStamp);
    			} else {
    				startDate = mMilliSecondFormat.parse(lastTimeStamp);
    			}
				
    		} catch (ParseException e) {
				e.printStackTrace();
			}
    		endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
    	}
    	dates.add(startDate);
    	dates.add(endDate);
		return dates;
    }
    
    public static String getUTCDateString(Context context, String lastTimeStamp) {
    	String timeStamp = "";
    	// Empty input returns "".
    	if (TextUtils.isEmpty(lastTimeStamp)) {
    		
    	} else {
    		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    		df.setTimeZone(TimeZone.getTimeZone("UTC"));
    		try {
				// Only the milliseconds layout is accepted here. A seconds-only stamp throws
				// ParseException, and the method returns "". Example with the device in UTC+8 and
				// an offset of 0: "2013/11/22 11:30:45:000" becomes "2013-11-22T03:30:45.000Z".
				long dateTime = mMilliSecondFormat.parse(lastTimeStamp).getTime();
				JeLog.d(TAG, "getUTCDateString lastTimeStamp " + lastTimeStamp + " timeOffset "
						+ PrefUtils.getTimeOffset(context) + " lastTime " + dateTime);
				timeStamp = df.format(new Date(dateTime + PrefUtils.getTimeOffset(context)));
			} catch (ParseException e) {
				e.printStackTrace();
				JeLog.d(TAG, "getUTCDateString ParseException\n" + Log.getStackTraceString(e));
			}
    		
    	}
    	
    	return timeStamp;
    }
}
