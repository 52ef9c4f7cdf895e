/*
 * Decides whether a past alarm time is still worth showing, given a maximum age in hours kept in
 * SharedPreferences. maxAgeHours reads the stored value and replaces anything outside the allowed
 * options with 0, which means always show. withinMaxAge asks expiryTimeMillis for a cut-off and
 * drops the alarm once the current time reaches it.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.content.SharedPreferences;

final class AlarmTimeRelevance {
    static final String MAX_AGE_KEY = "alarmMaxAgeHours";
    static final int ALWAYS_SHOW = 0;
    static final int DEFAULT_MAX_AGE_HOURS = ALWAYS_SHOW;
    /**
     * The allowed choices; the last is one week, 168 hours.
     */
    static final int[] MAX_AGE_HOURS_OPTIONS = {
            ALWAYS_SHOW, 1, 6, 12, 24, 48, 7 * 24,
    };

    private static final long HOUR_MILLIS = 60L * 60L * 1000L;

    private AlarmTimeRelevance() {
    }

    static int maxAgeHours(SharedPreferences prefs) {
        try {
            int maxAgeHours =
                    prefs.getInt(MAX_AGE_KEY, DEFAULT_MAX_AGE_HOURS);
            return isSupportedMaxAgeHours(maxAgeHours)
                    ? maxAgeHours
                    : DEFAULT_MAX_AGE_HOURS;
        } catch (ClassCastException ignored) {
            return DEFAULT_MAX_AGE_HOURS;
        }
    }

    static boolean isSupportedMaxAgeHours(int maxAgeHours) {
        for (int option : MAX_AGE_HOURS_OPTIONS) {
            if (option == maxAgeHours) {
                return true;
            }
        }
        return false;
    }

    static int optionIndex(int maxAgeHours) {
        for (int i = 0; i < MAX_AGE_HOURS_OPTIONS.length; i++) {
            if (MAX_AGE_HOURS_OPTIONS[i] == maxAgeHours) {
                return i;
            }
        }
        // Unknown values map to index 0, the always-show option.
        return 0;
    }

    static Long withinMaxAge(
            Long alarmTimeMillis, long nowMillis, int maxAgeHours) {
        if (alarmTimeMillis == null) {
            return null;
        }
        Long expiryTimeMillis =
                expiryTimeMillis(alarmTimeMillis, maxAgeHours);
        // A null expiry means the alarm never ages out.
        if (expiryTimeMillis != null && nowMillis >= expiryTimeMillis) {
            return null;
        }
        return alarmTimeMillis;
    }

    static Long expiryTimeMillis(Long alarmTimeMillis, int maxAgeHours) {
        if (alarmTimeMillis == null || maxAgeHours <= 0) {
            return null;
        }
        // HOUR_MILLIS is long, so the product is done in long; 6 hours gives 21,600,000 ms.
        long maxAgeMillis = maxAgeHours * HOUR_MILLIS;
        // A sum that would overflow is treated as no expiry.
        if (alarmTimeMillis > Long.MAX_VALUE - 1L - maxAgeMillis) {
            return null;
        }
        // The extra millisecond keeps the alarm shown at exactly its maximum age: alarm 0 with 1
        // hour expires at 3,600,001, so at 3,600,000 it still shows.
        return alarmTimeMillis + maxAgeMillis + 1L;
    }
}
