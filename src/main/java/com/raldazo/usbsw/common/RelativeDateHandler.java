/*
 * Turns the time between a given Date and now into Chinese relative-time text, or into raw
 * milliseconds through formatms. format compares the difference with fixed thresholds to pick a
 * unit. It then converts with chained helpers, each dividing the result of the previous one (a day
 * is 24 hours, a month 30 days, a year 12 months), and shows at least 1 of the chosen unit.
 */
package com.raldazo.usbsw.common;

import java.util.Date;

public class RelativeDateHandler {
    //定义常量
    private static final long ONE_DAY       = 24L*60L*60L*1000L;
    private static final long ONE_HOUR 		= 60*60*1000L;
    private static final long ONE_MINUTE 	= 60*1000L;
    private static final long ONE_WEEK 		= 7L*24L*60L*60L*1000L;
    private static final String ONE_SECOND_AGO = "秒前";
    private static final String ONE_MINUTE_AGO = "分钟前";
    private static final String ONE_HOUR_AGO = "小时前";
    private static final String ONE_DAY_AGO = "天前";
    private static final String ONE_MONTH_AGO = "月前";
    private static final String ONE_YEAR_AGO = "年前";

    public static String formatms(Date date) {

        // A null date throws NullPointerException inside the try, which is caught, so the result
        // is "0ms".
        long iTime = 0;
        try {
            Date end = new Date();
            long between = (end.getTime() - date.getTime());
            iTime = between;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (iTime + "ms");
    }
    public static String format(Date date)
    {
        Date now = new Date();
        long delta = now.getTime() - date.getTime();
        // Trace: 90 minutes is 5,400,000 ms, not under 45 minutes but under 24 hours, so toHours
        // gives 1 and the text is "1小时前". From 45 to 59 minutes toHours is 0 and is clamped to 1.
        // Between 24 and 48 hours the result is "昨天". Months cover 30 days up to 48 weeks (336
        // days). A future date gives a negative delta, which falls in the seconds branch and shows
        // "1秒前".
        return  (delta < 1L*ONE_MINUTE ? (toSeconds(delta)<=0?1:toSeconds(delta)) + ONE_SECOND_AGO : (delta < 45L*ONE_MINUTE ? (toMinutes(delta)<=0?1:toMinutes(delta)) + ONE_MINUTE_AGO
                : (delta < 24L*ONE_HOUR ? (toHours(delta)<=0?1:toHours(delta)) + ONE_HOUR_AGO
                : (delta < 48L*ONE_HOUR ? "昨天"
                        : (delta < 30L*ONE_DAY ? (toDays(delta)<=0?1:toDays(delta))+ ONE_DAY_AGO
                        : (delta < 12L*4L*ONE_WEEK ? (toMonths(delta)<=0?1:toMonths(delta))+ ONE_MONTH_AGO
                        : (toYears(delta)<=0?1:toYears(delta)) + ONE_YEAR_AGO))))));
    }

    private static long toSeconds(long date)
    {
        return date / 1000L;
    }

    private static long toMinutes(long date)
    {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date)
    {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date)
    {
        return toHours(date) / 24L;
    }

    private static long toMonths(long date)
    {
        return toDays(date) / 30L;
    }

    private static long toYears(long date)
    {
        // At 336 days toMonths gives 11 and this returns 0, which format clamps to 1.
        return toMonths(date) / 12L;
    }

    public static void main(String[] args) {
        // The delta is near zero, so toSeconds is 0 and this prints "1秒前".
        System.out.println(format(new Date()));
    }
}
