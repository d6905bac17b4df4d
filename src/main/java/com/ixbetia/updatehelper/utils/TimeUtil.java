/*
 * Calendar-based day helpers in the default time zone: a day count between now and a past time,
 * and a same-day check.
 */
package com.ixbetia.updatehelper.utils;

import java.util.Calendar;

public class TimeUtil {


    public static int getDifferenceDays(long closestTime) {

        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        int year1 = calendar.get(Calendar.YEAR);
        int day1 = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(closestTime);
        int year2 = calendar.get(Calendar.YEAR);
        int day2 = calendar.get(Calendar.DAY_OF_YEAR);
        int differenceDays = 0;
        // Within one year the result is the day-of-year difference: day 45 now minus a stored day
        // 40 gives 5, and a later stored time gives a negative number.
        if (year1 == year2) {
            differenceDays = day1 - day2;
        } else {
            LogUtil.LOG("UpdateHelper", " currentTimeMillis "+currentTimeMillis+" ,year1 "+year1+" ,year2 "+year2 +", day1 "+
                    day1+ " ,day2 "+day2);
            // Across years only the year gap counts, times 365, so a stored time in the previous
            // year gives 365 whatever the days are.
            differenceDays = (year1-year2) * 365;
        }
        return differenceDays;
    }

    public static boolean isSameDate(long date1, long date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(date2);
        boolean isSameYear = cal1.get(Calendar.YEAR) == cal2
                .get(Calendar.YEAR);
        // Year, month and day of month must all match, and each check short-circuits on the one
        // before.
        boolean isSameMonth = isSameYear
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean isSameDate = isSameMonth
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2
                .get(Calendar.DAY_OF_MONTH);
        return isSameDate;
    }
}
