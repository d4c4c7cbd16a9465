package app.aitime;

import app.report.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间处理工具类
 * 提供日期格式化、时间范围判断等常用操作
 */
public class DateUtil {
	/** 日志标签 */
	private static final String TAG = "DateUtil";

	/**
	 * 格式化日期为 yyyy-MM-dd 格式
	 * @param time 时间戳
	 * @return 格式化后的日期字符串
	 */
	public static String formatDate(long time) {
		// Uses the default time zone, as do all the methods here.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * 格式化为12小时制时间 (h:mm)
	 * @param time 时间戳
	 * @return 格式化后的时间字符串，时间无效时返回空字符串
	 */
	public static String formatTime12h(long time) {
		// Zero or negative input gives an empty string, so a -1 alarm logs as empty.
		if (time <= 0) {
			return "";
		}
		Date date = new Date(time);
		return new SimpleDateFormat("h:mm").format(date);
	}

	/**
	 * 格式化为24小时制时间 (HH:mm)
	 * @param time 时间戳
	 * @return 格式化后的时间字符串，时间无效时返回空字符串
	 */
	public static String formatHourMinute(long time) {
		if (time <= 0) {
			return "";
		}
		Date date =new Date(time);
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/**
	 * 获取指定时间戳的小时数 (0-23)
	 * @param time 时间戳
	 * @return 小时数 (0-23)
	 */
	public static int getHourOfDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * 获取当前日期并格式化为 yyyy-MM-dd
	 * @return 当前日期
	 */
	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * 判断指定时间是否在给定的时间段内
	 * @param time 要判断的时间戳
	 * @param strDateBegin 开始时间 (格式: yyyy-MM-dd HH:mm:ss)
	 * @param strDateEnd 结束时间 (格式: yyyy-MM-dd HH:mm:ss)
	 * @return 即果在时间段内返回true，否则返回false
	 */
	public static boolean isInRange(long time, String strDateBegin, String strDateEnd) {
		// A non-positive time with a non-null begin is still checked, so -1 reads as a 1970 time
		// and falls outside later ranges.
		if (strDateBegin == null || strDateEnd == null) {
			return false;
		}
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting and re-parsing drops the milliseconds, so the comparison works in whole
		// seconds.
		String strDate = sf.format(new Date(Long.parseLong(String.valueOf(time))));
		// 转化字符串为date类型
		Date dateBegin = null;
		Date dateEnd = null;
		Date date = null;
		try {
			date = sf.parse(strDate);
			dateBegin = sf.parse(strDateBegin);
			dateEnd = sf.parse(strDateEnd);
		} catch (ParseException e) {
			// 日期解析异常，记录错误日志
			Logger.e(TAG, e.getMessage());
		}
		Logger.d(TAG,"start "+strDateBegin+", end "+strDateEnd+", preparedTime "+strDate);
		// Any parse failure returns false.
		if (dateBegin == null || dateEnd == null) {
			return false;
		}
		// Both bounds are inclusive here.
		return (date != null && date.getTime() >= dateBegin.getTime())
				&& (date.getTime() <= dateEnd.getTime());
	}

	/**
	 * 判断当前时间是否在给定的时间段内
	 * @param strDateBegin 开始时间 (格式: yyyy-MM-dd HH:mm:ss)
	 * @param strDateEnd 结束时间 (格式: yyyy-MM-dd HH:mm:ss)
	 * @return 即果当前时间在时间段内返回true，否则返回false
	 */
	public static boolean isNowInRange(String strDateBegin, String strDateEnd) {
		if (strDateBegin == null || strDateEnd == null) {
			return false;
		}
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 转化字符串为date类型
		Date dateBegin = null;
		Date dateEnd = null;
		Date date = new Date(System.currentTimeMillis());
		try {
			dateBegin = sf.parse(strDateBegin);
			dateEnd = sf.parse(strDateEnd);
		} catch (ParseException e) {
			Logger.e(TAG, e.getMessage());
		}
		Logger.d(TAG,"start "+strDateBegin+", end "+strDateEnd+", now "+sf.format(date));
		if (dateBegin == null || dateEnd == null) {
			return false;
		}
		// The end is exclusive, unlike isInRange. An end of 23:59:59 excludes the last second of
		// the day.
		return (date.getTime() >= dateBegin.getTime())
				&& (date.getTime() < dateEnd.getTime());

	}

	/**
	 * 获取明天的日期并格式化为 yyyy-MM-dd
	 * @return 明天的日期
	 */
	public static String tomorrow() {
		Date date = new Date ();
		Calendar calendar = Calendar.getInstance ();
		calendar.setTime (date);
		// Calendar handles month and year rollover.
		calendar.add(Calendar.DATE, 1);
		date = calendar.getTime ();
		return new SimpleDateFormat("yyyy-MM-dd").format (date);
	}
}
