/*
 * The system clock app that a widget opens when its touch action is 0. The user may choose one of
 * the installed activities that can show alarms; the choice is stored as a flattened
 * ComponentName under "systemClockOverride" with its label beside it. Without a choice the
 * automatic AlarmClock.ACTION_SHOW_ALARMS intent is used.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.AlarmClock;

final class SystemClockApp {
    static final String OVERRIDE_KEY = "systemClockOverride";
    static final String LABEL_KEY = "systemClockOverrideLabel";
    static final String DONT_ASK_KEY = "systemClockDontAsk";
    static final int PICK_REQUEST = 13100;

    private SystemClockApp() {
    }

    static ComponentName getOverride(SharedPreferences prefs) {
        String value = prefs.getString(OVERRIDE_KEY, null);
        return value == null ? null : ComponentName.unflattenFromString(value);
    }

    /** The label stored with the choice, "" when the app could not be labelled. */
    static String getOverrideLabel(SharedPreferences prefs) {
        return prefs.getString(LABEL_KEY, "");
    }

    static void reset(SharedPreferences prefs) {
        prefs.edit().remove(OVERRIDE_KEY).remove(LABEL_KEY)
                .remove(DONT_ASK_KEY).apply();
    }

    /** The intent a widget tap sends: the chosen app, else the automatic one. */
    static Intent clockIntent(SharedPreferences prefs) {
        ComponentName override = getOverride(prefs);
        Intent intent = override == null
                ? new Intent(AlarmClock.ACTION_SHOW_ALARMS)
                : new Intent(Intent.ACTION_MAIN).setComponent(override);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Lets the user pick among the activities that can show alarms; the activity passes the
     * result to storePick. dontAsk also records that the choice is not to be asked for again.
     */
    static void openSelector(Context context, boolean dontAsk) {
        Intent showAlarms = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        if (context.getPackageManager().queryIntentActivities(
                showAlarms, 0).isEmpty()) {
            throw new ActivityNotFoundException(AlarmClock.ACTION_SHOW_ALARMS);
        }
        if (dontAsk) {
            Activity_common.getPrefs(context).edit()
                    .putBoolean(DONT_ASK_KEY, true).apply();
        }
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY)
                .putExtra(Intent.EXTRA_INTENT, showAlarms);
        ((Activity) context).startActivityForResult(pick, PICK_REQUEST);
    }

    /** Stores the activity picked in openSelector's chooser, with its label. */
    static void storePick(Context context, SharedPreferences prefs,
            int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getComponent() == null) {
            return;
        }
        ComponentName picked = data.getComponent();
        String label = "";
        try {
            PackageManager manager = context.getPackageManager();
            ActivityInfo info = manager.getActivityInfo(picked, 0);
            label = info.loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Stored without a label; the status then says so.
        }
        prefs.edit().putString(OVERRIDE_KEY, picked.flattenToString())
                .putString(LABEL_KEY, label).apply();
    }
}
