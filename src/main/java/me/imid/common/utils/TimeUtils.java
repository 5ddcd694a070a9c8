package me.imid.common.utils;

import java.util.Calendar;

/**
 * Tells whether a calendar falls after the coming midnight, measured in the device's default time
 * zone.
 */
public class TimeUtils {
    public static boolean isCalendarTimeTomorrow(Calendar calendar) { 
        Calendar tomorrowCalendar = Calendar.getInstance(); 
        // Hour 24 rolls over to tomorrow's midnight.
        tomorrowCalendar.set(Calendar.HOUR_OF_DAY, 24); 
        tomorrowCalendar.set(Calendar.MINUTE, 0);
        tomorrowCalendar.set(Calendar.SECOND, 0);
        tomorrowCalendar.set(Calendar.MILLISECOND, 0);
        // The comparison is strict: exactly midnight gives false, one millisecond later gives
        // true, as does any later day.
        if (calendar.after(tomorrowCalendar)) {
            return true;
        } else {
            return false;
        } 
    } 

}
