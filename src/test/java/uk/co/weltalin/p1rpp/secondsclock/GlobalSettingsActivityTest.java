/*
 * Robolectric checks of the global settings screen. The tests drive its controls by numeric view
 * id and read results back from the preferences that Activity_common.getPrefs returns. One test
 * walks through the choice of a system clock app: a toast when no app is found, the picker once an
 * ACTION_SHOW_ALARMS activity is registered, the stored override, and its removal after a
 * confirmed reset. The other test presses each remaining control once and checks the preference,
 * broadcast, clipboard, toast or started activity that follows. The button helper is shared with
 * the other screen tests.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.AlarmClock;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsActivityTest {
    /**
     * Robolectric builds a fresh application for each test, so these preferences start out empty
     * in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Activity_common.getPrefs(context);

    @Test
    public void systemClockAppIsChosenShownAndResetAfterConfirmation() {
        ActivityController<GlobalSettingsActivity> controller =
                Robolectric.buildActivity(GlobalSettingsActivity.class).setup();
        GlobalSettingsActivity activity = controller.get();
        assertTrue(ClockActivityTest.texts(activity.getWindow().getDecorView())
                .contains(context.getString(R.string.system_clock_automatic_status)));
        // The reset button stays disabled while no override is stored.
        assertFalse(button(activity, 13003).isEnabled());

        // No app shows alarms yet: the screen says so instead of opening a selector.
        button(activity, 13002).performClick();
        assertEquals(context.getString(R.string.system_clock_selector_not_found),
                ShadowToast.getTextOfLatestToast());

        ComponentName clock = new ComponentName("org.example.clock", "org.example.clock.Alarms");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(clock);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(clock,
                new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS));
        button(activity, 13002).performClick();
        // The picker is started for a result, and the same intent is handed back below so that the
        // activity can match the reply to its request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        // As on a device, the screen pauses under the selector and resumes with the result.
        controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setComponent(clock));
        controller.resume();
        // The picked component is stored as the override, and clockIntent now targets it directly.
        assertEquals(clock, SystemClockApp.getOverride(prefs));
        assertEquals(clock, SystemClockApp.clockIntent(prefs).getComponent());
        assertFalse(ClockActivityTest.texts(activity.getWindow().getDecorView())
                .contains(context.getString(R.string.system_clock_automatic_status)));

        button(activity, 13003).performClick();
        // The reset happens only when the positive button of the confirmation dialog is pressed.
        // Idling the main looper then runs any work the click posted.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, SystemClockApp.getOverride(prefs));
        assertFalse(button(activity, 13003).isEnabled());
        // With no override, the clock intent falls back to the generic show-alarms action.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, SystemClockApp.clockIntent(prefs).getAction());
    }

    @Test
    public void settingsButtonsStoreTheirChoices() {
        GlobalSettingsActivity activity =
                Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        button(activity, 13006).performClick();
        AlertDialog ages = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 must store the third entry of MAX_AGE_HOURS_OPTIONS. The default of -1 makes the
        // check fail if nothing was written.
        shadowOf(ages).clickOnItem(2);
        assertEquals(AlarmTimeRelevance.MAX_AGE_HOURS_OPTIONS[2],
                prefs.getInt(AlarmTimeRelevance.MAX_AGE_KEY, -1));

        button(activity, 13008).performClick();
        // The list position clicked is the profile constant itself, and that same number is what
        // gets stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(LineColors.MONOCHROME);
        assertEquals(LineColors.MONOCHROME, prefs.getInt(LineColors.PROFILE_KEY, 0));

        // Regenerate stores a new seed and announces it once, however often it is saved.
        int before = changeBroadcasts();
        String seed = prefs.getString(LineColors.SEED_KEY, LineColors.DEFAULT_SEED);
        button(activity, 13010).performClick();
        button(activity, 13009).performClick();
        // The two presses together change the stored seed yet add exactly one ACTION_CHANGED
        // broadcast. The new seed is also placed on the clipboard.
        assertNotEquals(seed, prefs.getString(LineColors.SEED_KEY, ""));
        assertEquals(before + 1, changeBroadcasts());
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(prefs.getString(LineColors.SEED_KEY, ""),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((CheckBox) activity.findViewById(13012)).setChecked(true);
        // Ticking the box writes the flag at once, with no separate save step.
        assertTrue(prefs.getBoolean(ClockActivity.PREF_SYSTEM_BARS_HINT_DISABLED, false));

        // A long press on this view shows help as a toast rather than acting.
        activity.findViewById(13001).performLongClick();
        assertEquals(context.getString(R.string.system_clock_settings_help),
                ShadowToast.getTextOfLatestToast());

        button(activity, 13004).performClick();
        Intent configure = shadowOf(activity).getNextStartedActivity();
        assertEquals(WidgetConfigureActivity.class.getName(),
                configure.getComponent().getClassName());
        // This button opens the configure screen without a widget id. WidgetConfigureActivityTest
        // relies on this to reach the new-widget defaults.
        assertFalse(configure.hasExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID));

        button(activity, 13005).performClick();
        // This button only finishes the screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * Counts every broadcast recorded so far whose action is LineColors.ACTION_CHANGED. The shadow
     * keeps all of them, so callers compare a count taken before an action with one taken after.
     */
    private int changeBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (LineColors.ACTION_CHANGED.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds a view by id and casts it to Button. A missing id returns null. PresetsBackupTest and
     * WidgetConfigureActivityTest reuse this helper.
     */
    static Button button(Activity activity, int id) {
        return (Button) activity.findViewById(id);
    }
}
