/*
 * Robolectric checks of the widget configuration screen in both of its uses. Opened with
 * ACTION_APPWIDGET_CONFIGURE and a bound widget id, it edits that widget's "W" + id keys and its
 * name. Opened from the global settings without an id, it edits the new-widget defaults under
 * plain "W" keys. Controls are found through their label text with find, and only the footer
 * buttons are reached by numeric id. The tests cover a name clash on save, cancelling, changing a
 * default, and saving, resetting and applying a widget preset.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Activity_common.getPrefs(context);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    /**
     * bind increments this before each use, so the widgets bound in one test get ids 7, 8 and so
     * on, each distinct.
     */
    private int lastId = 6;

    private int bind() {
        int id = ++lastId;
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(context, SecondsClockWidget.class));
        return id;
    }

    /**
     * Sets up the screen the way a launcher opens it for a placed widget, with the id passed as an
     * extra.
     */
    private WidgetConfigureActivity configure(int id) {
        return Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /** The view showing the text, or with field the view that follows that label. */
    private static View find(View view, String text, boolean field) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                    return field ? group.getChildAt(i + 1) : child;
                }
                View found = find(child, text, field);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Resolves the label's string resource and searches the whole window from its decor view.
     */
    private View find(Activity activity, int textId, boolean field) {
        return find(activity.getWindow().getDecorView(), context.getString(textId), field);
    }

    @Test
    public void newWidgetIsConfiguredNamedAndShown() {
        int other = bind();
        // A second widget named "Kitchen" sets up the name clash below. WshowNextAlarm set to true
        // is the new-widget default for the alarm line.
        SettingsStore.renameWidget(prefs, other, "Kitchen");
        prefs.edit().putBoolean("WshowNextAlarm", true).apply();
        int id = bind();
        WidgetConfigureActivity activity = configure(id);
        // A new widget starts from the new-widget defaults.
        assertTrue(((android.widget.CheckBox) find(activity, R.string.widget_show_next_alarm, false))
                .isChecked());
        // Clicking the show-seconds checkbox toggles it, and the saved widget's HH:mm pattern
        // below shows it ended up off.
        find(activity, R.string.widget_show_seconds, false).performClick();
        ((EditText) find(activity, R.string.widget_fgcolour_label, true)).setText("#FFFF0000");
        EditText name = (EditText) find(activity, R.string.widget_name_label, true);
        // " kitchen" with a leading space still clashes with "Kitchen", so names are compared
        // trimmed and without regard to case.
        name.setText(" kitchen");
        // On the clash, save shows a toast, keeps the screen open and stores none of the edits.
        activity.findViewById(13201).performClick();
        assertEquals(context.getString(R.string.widget_name_taken), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(prefs.contains("W" + id + "showSeconds"));

        name.setText("Desk");
        activity.findViewById(13201).performClick();
        // With a free name, save finishes with RESULT_OK and returns the widget id in the result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Desk", SettingsStore.widgetName(prefs, id));
        TextClock clock = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_clock);
        // The widget is redrawn on save with seconds off and with the typed colour.
        assertEquals("HH:mm", clock.getFormat24Hour().toString());
        assertEquals(0xFFFF0000, clock.getCurrentTextColor());
        // The default that was copied when the screen opened is saved along with the edits.
        assertTrue(prefs.getBoolean("W" + id + "showNextAlarm", false));
    }

    @Test
    public void cancellingANewWidgetStoresNothing() {
        int id = bind();
        WidgetConfigureActivity activity = configure(id);
        find(activity, R.string.widget_show_seconds, false).performClick();
        // Cancel sets RESULT_CANCELED, and the toggle made before it is not stored.
        activity.findViewById(13202).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(prefs.contains("W" + id + "showSeconds"));
    }

    @Test
    public void newWidgetDefaultsAreOpenedFromGlobalSettingsAndChanged() {
        GlobalSettingsActivity global =
                Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        GlobalSettingsActivityTest.button(global, 13004).performClick();
        // The intent the global screen started is replayed to build the configure screen exactly
        // as it would open.
        Intent started = shadowOf(global).getNextStartedActivity();
        WidgetConfigureActivity activity =
                Robolectric.buildActivity(WidgetConfigureActivity.class, started).setup().get();
        // In defaults mode there is no name label at all.
        assertEquals(null, find(activity, R.string.widget_name_label, false));
        // The week day cycles off, short, long: long by default, so one press turns it off.
        TextView weekDay = (TextView) find(activity.getWindow().getDecorView(),
                context.getString(R.string.widget_week_day_button, "long"), false);
        weekDay.performClick();
        activity.findViewById(13201).performClick();
        // The change is saved under the id-less W key and also appears among the values that
        // globalValues returns.
        assertEquals(0, prefs.getInt("WshowWeekDay", -1));
        assertEquals(0, SettingsStore.globalValues(prefs.getAll()).get("showWeekDay"));
    }

    @Test
    public void widgetSettingsAreSavedAsPresetAppliedAndReset() throws Exception {
        int id = bind();
        // The widget is named Desk so that its preset takes that name.
        prefs.edit().putBoolean("W" + id + "showSeconds", false).putString("W" + id + "name", "Desk")
                .apply();
        WidgetConfigureActivity activity = configure(id);
        // The first press stores a preset. The second press finds an equal preset and reports it
        // as a duplicate by name.
        activity.findViewById(13203).performClick();
        assertEquals(context.getString(R.string.widget_preset_saved), ShadowToast.getTextOfLatestToast());
        activity.findViewById(13203).performClick();
        assertEquals(context.getString(R.string.widget_preset_duplicate, "Desk"),
                ShadowToast.getTextOfLatestToast());

        activity.findViewById(13205).performClick();
        // After confirmation the reset brings showSeconds back to its default of true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("W" + id + "showSeconds", false));

        activity.findViewById(13204).performClick();
        // Picking the first preset applies the saved false value and redraws the widget without
        // seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("W" + id + "showSeconds", true));
        assertEquals("HH:mm", ((TextClock) shadowOf(manager).getViewFor(id)
                .findViewById(R.id.widget_clock)).getFormat24Hour().toString());
    }
}
