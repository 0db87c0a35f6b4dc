package com.eldatia.caogen.smartlock.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the screens write them: "yyyy-MM-dd HH:mm" for key and record times.
 */
public class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm";

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** 当前时间 yyyy-MM-dd HH:mm */
    public static String GetNow() {
        return format(DATE_TIME, new Date());
    }

    /** yyyy-MM-dd HH:mm 转 Date；无法解析时为 null */
    public static Date str2Date(String str) {
        try {
            return new SimpleDateFormat(DATE_TIME, Locale.CHINA).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isBefore(Date first, Date second) {
        return first.before(second);
    }

    /** 当前日期，供显示：yyyy年MM月dd日 */
    public static String currentDate() {
        return format("yyyy年MM月dd日", new Date());
    }

    /** 当前时间 HH:mm */
    public static String currentTime() {
        return format("HH:mm", new Date());
    }

    /** 当前日期 yyyy-MM-dd，供请求拼接时间 */
    public static String currentDatetime() {
        return format("yyyy-MM-dd", new Date());
    }

    /**
     * Compares two "yyyy-MM-dd HH:mm" times: 1 when the first is earlier, -1 when it is later, 0
     * when they are equal.
     */
    public static int compareDate(String first, String second) {
        return Integer.signum(str2Date(second).compareTo(str2Date(first)));
    }

    public static long millis() {
        return System.currentTimeMillis();
    }

    /** 毫秒时间戳转 yyyy-MM-dd HH:mm */
    public static String getMillon(long millis) {
        return format(DATE_TIME, new Date(millis));
    }
}
