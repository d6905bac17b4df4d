/*
 * Formats epoch milliseconds as text with SimpleDateFormat in the default locale, returning null
 * instead of throwing when the pattern or input is bad. The no-argument and one-argument overloads
 * funnel into the pattern-taking overload with FORMAT_1.
 */
package com.ixroria.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    public static String FORMAT_1 = "yyyyMMdd-HH_mm_ss";
    public static String FORMAT_MM_dd_ZH = "MM月dd日";
    public static String FORMAT_MMM_dd_EN = "MMM dd";


    /**
     * @return 返回格式化后的时间yyyyMMdd-HH_mm_ss
     */
    public static String formatTime() {
        return formatTime(System.currentTimeMillis());
    }

    /**
     * @param milliseconds
     * @return 返回格式化后的时间yyyyMMdd-HH_mm_ss
     */
    public static String formatTime(long milliseconds) {
        return formatTime(FORMAT_1, milliseconds);
    }


    public static String formatTime(String format, long milliseconds) {
        String time = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            time = formatter.format(new Date(milliseconds));
        } catch (Exception e) {

        }
        return time;
    }

    /**
     * Uses the Chinese pattern when LocaleUtil.isZh() holds and the English pattern otherwise.
     */
    public static String formatTime(String formatZh, String formatEn, String milliseconds) {
        String time = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(formatZh);
            if (!LocaleUtil.isZh()) {
                formatter = new SimpleDateFormat(formatEn);
            }
            // The milliseconds arrive as text, so a null or non-numeric value makes the Long
            // constructor throw, and the method returns null.
            time = formatter.format(new Date(new Long(milliseconds)));
        } catch (Exception e) {

        }
        return time;
    }
}
