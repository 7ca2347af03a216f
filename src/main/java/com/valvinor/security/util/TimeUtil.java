/*
 * Static helpers that turn epoch-millisecond timestamps and second counts into display strings and
 * day counts, using the device's default locale and time zone. Several methods compare a timestamp
 * with System.currentTimeMillis(), so their results depend on when they are called. Calendar-day
 * differences come from getTimeDiffountedByHours, which daysOfDiff, getCustomTimeStr and
 * getTimeStampEqualToday build on, while daysBetween, getDiffDays and getDaysSince divide raw
 * milliseconds by ONE_DAY. getStyledDateString picks a relative label or a date pattern and can
 * append the HH:mm time from getStyledTimeString. Each formatter is created inside its method call
 * and is not kept in a field.
 */
package com.valvinor.security.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.StyleSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

	/**
	 * Durations in milliseconds; the int products all stay below Integer.MAX_VALUE (a week is
	 * 604,800,000) before being widened to long.
	 */
	public static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
	public static final long ONE_DAY = 24 * 60 * 60 * 1000;
	public static final long ONE_HOUR = 60 * 60 * 1000;
	public static final long ONE_MINUTE = 60 * 1000;
	public static final long ONE_SECOND = 1000;
	public static final long MILLIS_PER_MINUTE = 60 * 1000;
	public static final long MILLIS_PER_SECOND2 = 1000;
	/**
	 * Unit labels used by getStyledDurationString for Chinese locales: the TW set for country tw
	 * or hk, the CN set for language zh.
	 */
	public static final String MINUTE_CN = "分";
	public static final String MINUTE_TW = "分";
	public static final String HOUR_CN = "小时";
	public static final String HOUR_TW = "小時";
	public static final String SECOND_CN = "秒";
	public static final String SECOND_TW = "秒";

	/**
	 * Returns the number of calendar days (yyyy-MM-dd) from time1 to time2.
	 */
	public static int getTimeDiffountedByHours(long time1, long time2) {
		// Formatting each time to a day string and parsing it back drops the time of day in the
		// default zone, so only the dates are compared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String date1 = sdf.format(time1);
		String date2 = sdf.format(time2);
		int period = 0;
		try {
			Date dt1 = sdf.parse(date1);
			Date dt2 = sdf.parse(date2);
			// Rounding absorbs a daylight-saving day of 23 or 25 hours; e.g. 23:00 on one day to
			// 01:00 the next gives dates one day apart, so 1, and a time2 on an earlier date gives
			// a negative count.
			period = (int) Math.round((dt2.getTime() - dt1.getTime()) / (double) ONE_DAY);
		} catch (ParseException e) {
			// If parsing fails, period keeps its initial 0 and that is returned.
			e.printStackTrace();
		}
		return period;
	}
	
	/**
	 * Formats a second count as mm:ss, e.g. 125 gives 02:05; minutes are not capped at 59, so 3725
	 * gives 62:05, and zero or negative input gives 00:00.
	 */
	public static String getTimeFromInt(int seconds) {
		String result = "00:00";
		if (seconds <= 0) {
			return result;
		}

		int minute = seconds / 60;
		seconds = seconds % 60;
		String minuteStr = minute >= 10 ? String.valueOf(minute) : "0" + String.valueOf(minute);
		String secondStr = seconds >= 10 ? String.valueOf(seconds) : "0" + String.valueOf(seconds);

		return minuteStr + ":" + secondStr;
	}

	/**
	 * HH:mm today, MM-dd HH:mm this year, yyyy-MM-dd otherwise.
	 */
	public static String getCustomTimeStr(final long timestamp) {
		// Non-positive timestamps are treated as unset and yield null.
		if(timestamp <= 0){
			return null;
		}
		
		String date = null;
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(System.currentTimeMillis());
		Calendar timeStampCal = Calendar.getInstance();
		timeStampCal.setTimeInMillis(timestamp);
		int diff = nowCal.get(Calendar.YEAR) - timeStampCal.get(Calendar.YEAR);
		SimpleDateFormat sdf = null;
		// Same year and same calendar day shows only the time, same year on another day adds month
		// and day, and any other year shows only the date.
		if (diff == 0) {
			if (getTimeDiffountedByHours(timestamp, System.currentTimeMillis()) == 0) {
				sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			} else {
				sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
			}
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		}
		date = sdf.format(new Date(timestamp));
		return date;
	}

	/**
	 * Test if the two times fall on the same Julian day, using the default
	 * time zone offset at the first time.
	 */
	public static boolean isSameJulianDay(long time1, long time2) {
		// One offset, taken at time1, is applied to both times, so a daylight-saving change
		// between them can shift time2 by an hour.
		long offset = TimeZone.getDefault().getOffset(time1);
		int julianDay1 = Time.getJulianDay(time1, offset);
		int julianDay2 = Time.getJulianDay(time2, offset);
		return julianDay1 == julianDay2;
	}
	
	/**
	 * Compares year, month and day of month in the default calendar; negative stamps return false,
	 * while 0 (the epoch) is still checked.
	 */
	public static boolean isInToday(long timeStamp) {
		if (timeStamp < 0) {
			return false;
		}
		try{
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTimeInMillis(System.currentTimeMillis());
			Calendar timeStampCal = Calendar.getInstance();
			timeStampCal.setTimeInMillis(timeStamp);
			return nowCal.get(Calendar.YEAR) == timeStampCal.get(Calendar.YEAR)
					&& nowCal.get(Calendar.MONTH) == timeStampCal.get(Calendar.MONTH)
					&& nowCal.get(Calendar.DAY_OF_MONTH) == timeStampCal.get(Calendar.DAY_OF_MONTH);
		}catch(Exception e){
		}
		return false;
	}
	
	/**
	 * @param timeStamp yyyy-MM-dd HH:mm
	 * @return
	 */
	public static  String getTimeStr(final long timeStamp) {
		// The formatter is built before the check, but non-positive stamps still return null;
		// otherwise the result has minute precision in the default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		if(timeStamp <= 0){
			return null;
		}
		
		String date = sdf.format(new Date(timeStamp));
		return date;
	}
	
	/**
	 * @param timeStamp MMddHHmmss
	 * @return
	 */
	public static  String getTimeStrNoDivide(final long timeStamp) {
		// Ten digits with no year or separators: two each for month, day, hour, minute and second.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		if(timeStamp <= 0){
			return null;
		}
		
		String date = sdf.format(new Date(timeStamp));
		return date;
	}
	
	/**
	 * @param timeStamp yyyyMMdd
	 * @return
	 */
	public static  String getTimeStrYmd(final long timeStamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		if(timeStamp <= 0){
			return null;
		}
		
		String date = sdf.format(new Date(timeStamp));
		return date;
	}

	/**
	 * Unlike the null-returning formatters above, non-positive stamps give an empty string here.
	 */
	public static  String getFormatDate(long timestamp) {
		// MM/dd/yyyy
		if (timestamp <= 0) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		String date = sdf.format(timestamp);
		return date;
	}

	public static  String getHours(long timestamp) {
		if (timestamp <= 0) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String date = sdf.format(timestamp);
		return date;
	}

	/**
	 * Reads the current hour, 0 to 23, from a Calendar for the default zone.
	 */
	public static int getHourOfDay() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Given a start time and an end time, return the number of full 24-hour
	 * periods between the two times.
	 * @param startTime
	 *            A starting time in UTC milliseconds since the epoch.
	 * @param endTime
	 *            An ending time in UTC milliseconds since the epoch.
	 * @return the number of 24-hr periods between {@code startTime} and {@code endTime}.
	 */
	public static long daysBetween(long startTime, long endTime) {
		// Integer division truncates: 47 hours gives 1, and swapping the arguments gives the same
		// result.
		return Math.abs(endTime - startTime) / ONE_DAY;
	}
	
	/**
	 * Keeps the sign; Java division truncates toward zero, so -47 hours gives -1 and -23 hours
	 * gives 0.
	 */
	public static long daysBetweenNotAbs(long startTime, long endTime) {
		return (endTime - startTime) / ONE_DAY;
	}
	
	/**
	 * yyyyMMdd
	 *
	 */
	public static int daysOfDiff(final long startTime, final long endTime) {
	    // The result is the number of calendar days from the start date to the end date: the 31st
	    // to the 1st of the next month gives 1.
	    return getTimeDiffountedByHours(startTime, endTime);
	}

	/**
	 * Return the number of days between {@code now} and January 1, 1970 (aka the epoch).
	 * @param now Time in UTC milliseconds since the epoch.
	 */
	public static int getDaysSince(final long now) {
		// Truncating division by ONE_DAY, e.g. 1.5 days of millis gives 1; negative input rounds
		// toward zero, so anything within a day before the epoch gives 0.
		return (int) (now / ONE_DAY);
	}

	/**
	 * HH:mm
	 * @param context
	 * @param timeInMillis
	 * @return
	 */
	public static String getStyledTimeString(final Context context, final long timeInMillis) {
		// A null context yields an empty string; otherwise the context is not used and the time is
		// always 24-hour HH:mm.
		if (context == null) {
			return "";
		}
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(timeInMillis);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		Date date = new Date(timeInMillis);
		return format.format(date);

	}

	public static String getSystemStyledTimeString(final Context context, final long timeInMillis) {
		if (context == null) {
			return "";
		}
		SimpleDateFormat format;
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(timeInMillis);
		// Follows the device's 12/24-hour setting; the 12-hour pattern has no AM/PM marker, so
		// 14:30 shows as 02:30.
		boolean is24HourFormat = DateFormat.is24HourFormat(context);
		if (is24HourFormat) {
			format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		} else {
			format = new SimpleDateFormat("hh:mm", Locale.getDefault());
		}
		Date date = new Date(timeInMillis);
		return format.format(date);

	}

	/**
	 * Get the duration in the default style.
	 * @param duration Duration time in seconds.
	 * @return the string to be displayed with the specific style format.
	 */
	public static String getStyledDurationString(final long duration) {
		// Style 0 uses ' and " as minute and second marks, e.g. 200 seconds gives 3'20".
		return getStyledDurationString(duration, 0);
	}

	public static String getStyledDurationString(final long duration, final int style) {
		return getStyledDurationString(duration, style, null);
	}

	/**
	 * Get duration in String format The meaning of different styles in detail.
	 * 0: means at about regular;  such as 3'20"  4h 10'10"
	 * 1: means independent display;  such as 20s   1h 20m10s
	 * @param duration duration time in seconds.
	 * @param style The style of string.
	 * @param locale The locale of current language.
	 * @return String format of the duration.
	 */
	public static String getStyledDurationString(final long duration, final int style, final Locale locale) {
		boolean chinese = false;
		String durationStr = "";
		String hourStr = "h";
		String minuteStr = "'";
		String secondStr = "\"";

		if (style == 1) {
			minuteStr = "m";
			secondStr = "s";
		}
		// Country tw or hk is checked first, so a zh_TW locale gets the TW labels; any other zh
		// locale gets the CN labels, and both drop the space after the hour.
		if (locale != null
				&& ((locale.getCountry() != null && (locale.getCountry().toLowerCase().equals("tw") || locale
						.getCountry().toLowerCase().equals("hk"))))) {
			hourStr = HOUR_TW;
			minuteStr = MINUTE_TW;
			secondStr = SECOND_TW;
			chinese = true;
		} else if (locale != null
				&& ((locale.getLanguage() != null && (locale.getLanguage().toLowerCase().equals("zh"))))) {
			hourStr = HOUR_CN;
			minuteStr = MINUTE_CN;
			secondStr = SECOND_CN;
			chinese = true;
		}

		String durationStrTmp = String.valueOf(duration);
		// Below a minute only seconds are shown, so 0 gives 0 followed by the second mark;
		// negative values also land here.
		if (duration < 60) {
			durationStr = durationStrTmp + secondStr;
		} else if (duration >= 60 && duration < 3600) {
			// e.g. 200 gives 3 minutes and 20 seconds, while 180 gives just 3 with the minute
			// mark.
			int minute = (int) duration / 60;
			int second = (int) duration % 60;

			if (second > 0) {
				durationStr = minute + minuteStr + second + secondStr;
			} else {
				durationStr = minute + minuteStr;
			}

		} else if (duration >= 3600) {
			// Here second first holds the remainder below an hour; e.g. 3725 gives hour 1, minute
			// 2, second 5, shown in style 1 as 1h 2m5s, while 3600 gives just 1h and 3605 gives 1h
			// 0m5s.
			int second = (int) duration % 3600;
			int hour = (int) duration / 3600;
			int minute = second / 60;
			second = second % 60;
			String spaceSign = "";
			if (!chinese) {
				spaceSign = " ";
			}
			if (minute == 0 && second == 0) {
				durationStr = hour + hourStr;
			} else {
				if (second == 0) {
					durationStr = hour + hourStr + spaceSign + minute + minuteStr;
				} else {
					durationStr = hour + hourStr + spaceSign + minute + minuteStr + second + secondStr;
				}
			}

		}
		return durationStr;
	}
	
	public static String getStyledDateString(final Context context, final long timeInMillis, final String todayStr, final String yesterdayStr, final String withDayStr) {
        // Defaults: show the today label and no time.
        return getStyledDateString(context, timeInMillis, true, false, todayStr, yesterdayStr, withDayStr);
    }
    
    public static String getStyledDateString(final Context context, final long timeInMillis, final boolean showToday, final boolean showTime, final String todayStr, final String yesterdayStr, final String withDayStr) {
        // The default separator is a single space between the date part and the time.
        return getStyledDateString(context, timeInMillis, showToday, showTime, " ", todayStr, yesterdayStr, withDayStr);
    }
   
    
    public static String getStyledDateString(final Context context, final long timeInMillis, final boolean showToday, final boolean showTime, final String timeSeparator, final String todayStr, final String yesterdayStr, final String withDayStr) {
        if (context == null) {
           return "";
        }
        
        String result = "";
        final long currentTimeInMillis = System.currentTimeMillis();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(currentTimeInMillis);
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTimeInMillis(timeInMillis);
        
        // The raw offset excludes daylight saving, so while it is in effect the day boundary used
        // here sits an hour from local midnight.
        final long timeOffset = TimeZone.getDefault().getRawOffset();

        // Shifting both instants by the offset before dividing by ONE_DAY turns them into local
        // day numbers, so their difference counts calendar days; e.g. 23:30 yesterday and 00:10
        // today differ by 1.
        final int day = getDaysSince(currentTimeInMillis + timeOffset);
        final int msgDay = getDaysSince(timeInMillis + timeOffset);
        
        // These hold the current and the message calendar years, compared only for equality to
        // choose MM/dd or yyyy/MM/dd.
        final int yearDiff = nowCal.get(Calendar.YEAR);
        final int msgYearDiff = timeCal.get(Calendar.YEAR);

        // A later local day than today is shown as a date, with the year only when it differs from
        // the current one.
        if(day < msgDay){
        	//future
        	SimpleDateFormat format = null;
        	if (yearDiff == msgYearDiff) {
                format = new SimpleDateFormat("MM/dd", Locale.getDefault());
            } else {
                format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            }
        	Date date = new Date(timeInMillis);
		    result = format.format(date);
        }else{
        	final int differenceDay = day - msgDay;
	        // With showToday false, today leaves result empty, so only the time appears when
	        // showTime is set and an empty string otherwise; a difference of 1 gives yesterdayStr,
	        // and 2 to 6 pass the count to String.format with withDayStr as the pattern.
	        if (differenceDay == 0) {
	            // Today
	            if(showToday){
	                result = todayStr;
	            }
	        } else if (differenceDay < 0) {
	            //future
	            SimpleDateFormat format = null;
	            if (yearDiff == msgYearDiff) {
	                format = new SimpleDateFormat("MM/dd", Locale.getDefault());
	            } else {
	                format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
	            }
	            Date date = new Date(timeInMillis);
	            result = format.format(date);
	        } else if (differenceDay >= 1 && differenceDay <= 6) {
	            // 1 to 6 days ago
	            if (differenceDay == 1) {
	                // yesterday
	                result = yesterdayStr;
	            } else if (differenceDay >= 2 && differenceDay <= 6) {
	                // 2 to 6 days ago
	                result = String.format(withDayStr, differenceDay);
	            } else {
	                SimpleDateFormat format = null;
	                format = new SimpleDateFormat("MM/dd", Locale.getDefault());
	                Date date = new Date(timeInMillis);
	                result = format.format(date);
	            }
	        } else {
	            // Seven or more local days back, the date is shown, with the year only when it
	            // differs from the current one.
	            SimpleDateFormat format = null;
	            // 7 or more days ago
	            if (yearDiff == msgYearDiff) {
	                format = new SimpleDateFormat("MM/dd", Locale.getDefault());
	            } else {
	                format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
	            }
	            Date date = new Date(timeInMillis);
	            result = format.format(date);
	        }
        }
        
        // The time part comes from getStyledTimeString, so it is always 24-hour regardless of the
        // device setting.
        if (showTime) {
            String timeStr = getStyledTimeString(context, timeInMillis);
            if(TextUtils.isEmpty(result)){
                result = timeStr;
            }else {
                result = result + timeSeparator + timeStr;
            }
        }
        return result;
       
    }
	
	/**
	 * Same test as the first branch of getCustomTimeStr: true only for a positive stamp in the
	 * current year on the current calendar day.
	 */
	public static  boolean getTimeStampEqualToday(final long timestamp) {
		if(timestamp <= 0){
			return false;
		}
		
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(System.currentTimeMillis());
		Calendar timeStampCal = Calendar.getInstance();
		timeStampCal.setTimeInMillis(timestamp);
		int diff = nowCal.get(Calendar.YEAR) - timeStampCal.get(Calendar.YEAR);
		if (diff == 0) {
			if (getTimeDiffountedByHours(timestamp, System.currentTimeMillis()) == 0) {
				return true;
			}
		} 
		return false;
		
	}
	
	public static  long getDiffDays(final long timestamp) {
		long nowMillis = System.currentTimeMillis();
		// Truncates toward zero: a stamp 30 hours ago gives 1, and future stamps give zero or
		// negative days.
		long diffMillis = nowMillis - timestamp;
		long diffDays = diffMillis / ONE_DAY;
		return diffDays;
	}
	
	/**
	 * Splits the value into value / 60 and value % 60, each followed by its label;
	 * values outside 1..2000 fall back to 100.
	 */
	public static String getTime(int time ,String hourStr ,String minuteStr){
		// Values below 1 or above 2000 are replaced by 100, which shows as 1 and 40 with the
		// labels.
		if(time <= 0 || time > 2 * 1000){
			time = 100;
		}
		StringBuilder sb = new StringBuilder();
		int hour = time / 60;
		int minute = time % 60;
		if(hour > 0){
			// e.g. 125 gives 2, hourStr, a space, 5 and minuteStr; 120 ends after the space, and
			// 45 gives only 45 and minuteStr.
			SpannableString sp = new SpannableString(String.valueOf(hour));
			sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sb.append(sp);
			sb.append(hourStr);
			sb.append(" ");
		}
		if(minute > 0){
			SpannableString sp = new SpannableString(String.valueOf(minute));
			sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sb.append(sp);
			sb.append(minuteStr);
		}
		return sb.toString();
	}

	

}
