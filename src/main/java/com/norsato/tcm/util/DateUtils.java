/*
 * Static helpers that convert between date strings, Date, Calendar and Unix timestamps in seconds,
 * each creating its own SimpleDateFormat or Calendar per call so nothing is shared between calls.
 * Some build on others: buildValidity formats through toDate(long, String) and toCalendar parses
 * through toDate(String), so the patterns fixed there carry through.
 */
package com.norsato.tcm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
	 * 日期格式化
	 * @param from 日期原格式
	 * @param to 日期目标格式
	 * @param str 日期字符串
	 * @return
	 */
	public static String format(String from, String to, String str) throws ParseException
	{
		// The string must match the from pattern or ParseException is thrown; the parsed instant
		// is then reprinted with the to pattern, e.g. yyyy-MM-dd in and dd/MM/yyyy out reverses
		// field order.
		SimpleDateFormat f = new SimpleDateFormat(from);
		SimpleDateFormat t = new SimpleDateFormat(to);
		return t.format(f.parse(str));
	}
	/**获取某个时间之后的时间
	 * @param str
	 * @param dis
	 * @return
	 * @throws ParseException 
	 */
	public static String after(String str,int dis) throws ParseException
	{
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date date=formatter.parse(str);
		calendar.setTime(date);
		// Adding days rolls month and year over, e.g. one day after the 31st of a 31-day month
		// gives the 1st of the next; a negative dis moves back. Only the date part is returned, so
		// the time of day is dropped.
		calendar.add(Calendar.DAY_OF_YEAR, dis);
		return new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-").
				append(String.format("%02d",(calendar.get(Calendar.MONTH) + 1))).append("-").
				append(String.format("%02d",calendar.get(Calendar.DATE))).toString();
	}
	
	/**
	 * 前一个时间之后dis天是否在后一个时间之前
	 * @param date1
	 * @param date2
	 * @param dis
	 * @return
	 */
	public static boolean before(Date date1,Date date2,int dis) throws ParseException
	{
		Calendar cal=Calendar.getInstance();
		cal.setTime(date1);
		cal.add(Calendar.DAY_OF_YEAR, dis);
		Calendar cal2=Calendar.getInstance();
		cal2.setTime(date2);
		// Strict comparison: if date1 plus dis days equals date2 exactly, the result is false.
		return cal.before(cal2);
	}
	
	/**把秒转成日期
	 * @param seconds 秒时间
	 * @param dateFormat 转化日期格式
	 * @return
	 */ 
    public static String toDate(long seconds, String dateFormat) 
    {
       // Seconds are scaled to milliseconds, e.g. 60 becomes 60000, then formatted in the default
       // time zone.
       Date date = new Date(seconds * 1000);
       SimpleDateFormat sf =new SimpleDateFormat(dateFormat);
       return sf.format(date);
    }  
    
    public static String toDate(long seconds)
    {
    	return toDate(seconds,"yyyy-MM-dd HH:mm:ss");
    }
    
    /**
	 * 日期格式化
	 * @param str
	 * @return
	 */
	public static Date toDate(String str)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try
		{
		    // On failure the trace is printed and null returned, so callers must check; lenient
		    // parsing rolls out-of-range fields over and ignores text after the date.
		    date = format.parse(str);//String转换为data
		}catch (ParseException e)
		{
		    e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * 时间戳转成正确格式,格式为xxxx-xx-xx--xxxx-xx-xx 
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public static String buildValidity(long startTime, long endTime){
		return DateUtils.toDate(startTime, "yyyy-MM-dd") + "--" + DateUtils.toDate(endTime, "yyyy-MM-dd");
	}
	
	/**
	 * 日期格式化
	 * @param birthday
	 * @return
	 */
	public static Calendar toCalendar(String birthday)
	{
		Date date = toDate(birthday);
		Calendar cal = null;
		if (date != null)
		{
			//开始转换成Calendar
			cal = Calendar.getInstance();
			cal.setTime(date);
		}
		return cal;
	}
	
	/**
	 * 判断是否为当天的时间
	 * @param createTimeString
	 * @param nowTimeString
	 * @return
	 */
	public static boolean isValidDate(String createTimeString, String nowTimeString){
		long createTime = Long.parseLong(createTimeString);
		long nowTime = Long.parseLong(nowTimeString);
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(createTime * 1000L);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(nowTime * 1000L);
		
		// Both strings are Unix seconds, and parseLong throws on null or non-numeric input; same
		// day means equal year and day-of-year in the default time zone, so two instants one
		// second apart across local midnight give false.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
}
