/*
 * Robolectric checks of the home-screen widget as drawn through the shadow AppWidgetManager. They
 * cover the simple layout with time, date and next alarm, the advanced format that builds one row
 * per line, and removal of a widget's keys on deletion. Settings are written under "W" + id + name
 * before an update runs, whether the update comes from the update broadcast, from onUpdate called
 * directly or from requestUpdateAll. getViewFor then returns the widget's last drawn view. bind
 * allocates an id from an AppWidgetHost and binds it to SecondsClockWidget.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecondsClockWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Activity_common.getPrefs(context);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    @Test
    public void showsTimeDateAndAlarmAndIsRedrawnWhenAGlobalSettingChanges() {
        // An alarm that rang two hours ago is still the next alarm clock until it is dismissed.
        long alarm = System.currentTimeMillis() - 2 * 3_600_000L;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm entry needs a PendingIntent, and an empty immutable one is enough for the
        // next-alarm lookup.
        PendingIntent show = PendingIntent.getActivity(context, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, show), show);
        int id = bind();
        // The alarm line is switched on for this widget only.
        prefs.edit().putBoolean("W" + id + "showNextAlarm", true).apply();
        // Sending the update broadcast and then idling the main looper runs the provider as the
        // system would.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, SecondsClockWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        ShadowLooper.idleMainLooper();

        View shown = widgets.getViewFor(id);
        // With no format stored, the widget shows these default time and date patterns.
        assertEquals("HH:mm:ss", ((TextClock) shown.findViewById(R.id.widget_clock))
                .getFormat24Hour().toString());
        assertEquals("EEEE, d MMMM yyyy", ((TextClock) shown.findViewById(R.id.widget_date))
                .getFormat24Hour().toString());
        TextView alarmLine = shown.findViewById(R.id.widget_alarm);
        assertEquals(View.VISIBLE, alarmLine.getVisibility());
        // The line shows the same text AlarmDisplayFormat gives for that time, so an alarm two
        // hours old still counts as relevant under the default maximum age.
        assertEquals(AlarmDisplayFormat.format(context, alarm, false),
                alarmLine.getText().toString());

        // A one-hour maximum age hides the alarm once every widget is redrawn.
        prefs.edit().putInt(AlarmTimeRelevance.MAX_AGE_KEY, 1).apply();
        // The view is checked with no idling afterwards, so requestUpdateAll must redraw the
        // widget before it returns.
        SecondsClockWidget.requestUpdateAll(context);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widget_alarm)
                .getVisibility());
    }

    @Test
    public void advancedFormatGivesOneRowPerLineWithPriorityAndDial() {
        int id = bind();
        // Three lines: a time line with priority 5, a dial that asks for a second hand, and a text
        // line. The green colour applies to every line.
        prefs.edit().putBoolean("W" + id + "advancedFormatMode", true)
                .putString("W" + id + "format", "%5%H:%M:%S\n%@S\n%A")
                .putInt("W" + id + "fgcolour", 0xFF00FF00).apply();
        new SecondsClockWidget().onUpdate(context, manager, new int[] {id});

        View shown = widgets.getViewFor(id);
        // In advanced mode the simple clock view is hidden, and the rows container holds one child
        // per format line.
        assertEquals(View.GONE, shown.findViewById(R.id.widget_clock).getVisibility());
        ViewGroup rows = shown.findViewById(R.id.widget_rows);
        assertEquals(3, rows.getChildCount());
        TextClock time = (TextClock) rows.getChildAt(0);
        // Colons come out quoted in the generated pattern, here read through format12Hour.
        assertEquals("HH':'mm':'ss", time.getFormat12Hour().toString());
        assertEquals(0xFF00FF00, time.getCurrentTextColor());
        // %5 takes the priority-5 row, weighing 0.5.
        assertEquals(0.5f, ((LinearLayout.LayoutParams) time.getLayoutParams()).weight, 0f);
        // The dial keeps time by itself, in the line's colour, with the second hand %@S asks for.
        AnalogClock dial = (AnalogClock) rows.getChildAt(1);
        assertEquals(0xFF00FF00, dial.getHourHandTintList().getDefaultColor());
        // The second hand is read through reflection on AnalogClock's private field. A non-null
        // value means a second hand is drawn.
        assertNotNull(ReflectionHelpers.getField(dial, "mSecondHand"));
        assertTrue(rows.getChildAt(2) instanceof TextClock);
        // A plain line beside the dial takes the plain compact row, not an emphasized one.
        assertEquals(R.layout.widget_format_text_block_compact,
                AdvancedPreviewTextSizing.textRowLayout(true, false, true));

        // A bare %@ gives a dial whose second-hand field stays null.
        prefs.edit().putString("W" + id + "format", "%@").apply();
        new SecondsClockWidget().onUpdate(context, manager, new int[] {id});
        rows = widgets.getViewFor(id).findViewById(R.id.widget_rows);
        assertNull(ReflectionHelpers.getField(rows.getChildAt(0), "mSecondHand"));
    }

    @Test
    public void deletingAWidgetRemovesOnlyItsOwnKeys() {
        // W12fgcolour shares the W1 prefix and Wfgcolour has no id. Keeping both shows that
        // deletion matches the whole id rather than a prefix.
        prefs.edit().putInt("W1fgcolour", 1).putString("W1name", "Desk")
                .putInt("W12fgcolour", 2).putInt("Wfgcolour", 3).apply();
        new SecondsClockWidget().onDeleted(context, new int[] {1});
        assertFalse(prefs.contains("W1fgcolour"));
        assertFalse(prefs.contains("W1name"));
        assertEquals(2, prefs.getInt("W12fgcolour", 0));
        assertEquals(3, prefs.getInt("Wfgcolour", 0));
    }

    private int bind() {
        // A new host is created on each call, and the id it allocates is bound to the widget
        // provider.
        int id = new AppWidgetHost(context, 1).allocateAppWidgetId();
        widgets.bindAppWidgetId(id, new ComponentName(context, SecondsClockWidget.class));
        return id;
    }
}
