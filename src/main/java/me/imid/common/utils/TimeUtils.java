package me.imid.common.utils;

import java.util.Calendar;

public class TimeUtils {
    public static boolean isCalendarTimeTomorrow(Calendar calendar) { 
        Calendar todayCalendar = Calendar.getInstance(); 
        // Hour 24 rolls over to tomorrow's midnight.
        todayCalendar.set(Calendar.HOUR_OF_DAY, 24); 
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        if (calendar.after(todayCalendar)) {
            return true;
        } else {
            return false;
        } 
    } 

}
