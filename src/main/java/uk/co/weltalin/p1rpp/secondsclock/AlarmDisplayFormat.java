/*
 * Builds the alarm label from a prefix, an optional relative day word and the alarm time. The
 * Context overload reads the prefix string and, when asked, a relative day label for the current
 * time and default zone; the four-argument overload passes no day.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class AlarmDisplayFormat {
    private AlarmDisplayFormat() {}

    static String format(
            Context context, Long nextAlarmTimeMillis, boolean includeDay) {
        TimeZone zone = TimeZone.getDefault();
        String day = "";
        if (includeDay) {
            day = RelativeAlarmFormat.label(context,
                    RelativeAlarmFormat.day(nextAlarmTimeMillis,
                            System.currentTimeMillis(), zone.toZoneId()),
                    false);
        }
        return format(nextAlarmTimeMillis,
                context.getString(R.string.clock_alarm_prefix),
                Locale.getDefault(), zone, day);
    }

    static String format(Long nextAlarmTimeMillis, String prefix,
            Locale locale, TimeZone zone) {
        return format(nextAlarmTimeMillis, prefix, locale, zone, "");
    }

    private static String format(Long nextAlarmTimeMillis, String prefix,
            Locale locale, TimeZone zone, String day) {
        // No alarm gives an empty label.
        if (nextAlarmTimeMillis == null) {
            return "";
        }
        SimpleDateFormat alarmFormat =
                new SimpleDateFormat(day.isEmpty() ? "EEE, h:mm" : "h:mm",
                        locale);
        alarmFormat.setTimeZone(zone);
        String dayPrefix = day.isEmpty() ? "" : day + ", ";
        return prefix + " " + dayPrefix
                + alarmFormat.format(new Date(nextAlarmTimeMillis));
    }
}
