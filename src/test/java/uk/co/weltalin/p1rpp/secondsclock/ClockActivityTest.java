/*
 * Robolectric tests of the full-screen clock on a 360 by 780 dp portrait phone: its lines of text,
 * the size of the seconds, the alarm text, touch handling, and the formats built from the show
 * choices. Each test writes "C"-prefixed preferences first, then builds ClockActivity or
 * ClockView, which read those preferences. Views are checked by walking the window's decor view
 * for TextViews. setAlarm gives the clock a next alarm through AlarmManager.setAlarmClock, and
 * touch sends single motion events at a chosen y and runs the main looper so that posted work has
 * finished before the asserts.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsTimeWithSecondsDateAndAlarmAndClosesOnTap() {
        // The alarm is one hour ahead, so it is the next alarm and lies in the future.
        long alarm = System.currentTimeMillis() + 3_600_000L;
        setAlarm(alarm);
        // A secondsSize of 128 out of 255 should scale the seconds to about 0.502 of the time's
        // size.
        Activity_common.getPrefs(context).edit().putBoolean("CshowNextAlarm", true)
                .putInt("CsecondsSize", 128).apply();
        ActivityController<ClockActivity> controller =
                Robolectric.buildActivity(ClockActivity.class).setup();
        ClockActivity activity = controller.get();
        // The lines are joined with "|", so the pattern can require the time to be the whole first
        // line.
        String shown = String.join("|", texts(activity.getWindow().getDecorView()));
        // One clock reads the time with the seconds straight after the minutes.
        assertTrue(shown, shown.matches("\\d{1,2}:\\d\\d:\\d\\d [AP]M\\|.*"));
        // The seconds are drawn at secondsSize / 255 of the time's size.
        List<TextView> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        Spanned time = (Spanned) lines.get(0).getText();
        RelativeSizeSpan[] sized = time.getSpans(0, time.length(), RelativeSizeSpan.class);
        assertEquals(128 / 255f, sized[0].getSizeChange(), 0.001f);
        assertTrue(time.subSequence(time.getSpanStart(sized[0]), time.getSpanEnd(sized[0]))
                .toString().matches(":\\d\\d"));
        assertLinesFit(activity);
        // The new qualifiers apply to activities built afterwards, so the second activity is
        // checked in landscape at 780 by 360 dp.
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land-xxhdpi");
        assertLinesFit(Robolectric.buildActivity(ClockActivity.class).setup().get());
        assertTrue(shown, shown.contains(AlarmDisplayFormat.format(context, alarm, false)));
        // With the system-bars hint left on, launching shows a toast; the next test turns the hint
        // off and expects none.
        assertNotNull(ShadowToast.getLatestToast());

        // A down and an up at the same y make a tap, which finishes the activity.
        touch(activity, MotionEvent.ACTION_DOWN, 100);
        touch(activity, MotionEvent.ACTION_UP, 100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullFromTopQuarterKeepsClockAndHintCanBeTurnedOff() {
        Activity_common.getPrefs(context).edit()
                .putBoolean(ClockActivity.PREF_SYSTEM_BARS_HINT_DISABLED, true).apply();
        ClockActivity activity = Robolectric.buildActivity(ClockActivity.class).setup().get();
        assertNull(ShadowToast.getLatestToast());
        // The y values are pixels; at xxhdpi, 780 dp is 2340 px, so y 5 lies in the top quarter
        // (below 585). The drag down to 600 is the pull that must leave the clock open.
        touch(activity, MotionEvent.ACTION_DOWN, 5);
        touch(activity, MotionEvent.ACTION_MOVE, 600);
        touch(activity, MotionEvent.ACTION_UP, 600);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void advancedFormatLinesFitThePhone() {
        Activity_common.getPrefs(context).edit()
                .putBoolean("CadvancedFormatMode", true)
                .putString("Cformat", "%A %e %B\n%H:%M:%S\n%@S\n%<Alarm %H:%M%|No alarm%>")
                .apply();
        assertLinesFit(Robolectric.buildActivity(ClockActivity.class).setup().get());
    }

    @Test
    public void advancedFormatShowsTextAndDialLinesAndHidesAlarmSection() {
        Activity_common.getPrefs(context).edit()
                .putBoolean("CadvancedFormatMode", true)
                .putString("Cformat", "%L%H:%M:%S\n%@S\n%<Alarm%>")
                .apply();
        // The view is built directly, and setHeight makes it lay out its lines for a height of
        // 1000.
        ClockView view = new ClockView(context);
        view.setHeight(1000);
        // No alarm: the alarm section's line is dropped, leaving the time and the dial.
        assertEquals(2, view.getChildCount());
        assertTrue(((TextView) view.getChildAt(0)).getText().toString()
                .matches("\\d\\d:\\d\\d:\\d\\d"));
        // The second child is the dial, which is not a TextView.
        assertFalse(view.getChildAt(1) instanceof TextView);

        // setHeight is called again after the alarm is set so that the lines are rebuilt with the
        // alarm section present.
        setAlarm(System.currentTimeMillis() + 60_000L);
        view.setHeight(1000);
        assertEquals(3, view.getChildCount());
        // The emphasized line is larger than the plain one.
        assertNotEquals(((TextView) view.getChildAt(0)).getTextSize(),
                ((TextView) view.getChildAt(2)).getTextSize());
    }

    @Test
    public void checkboxFormatsFollowTheShowChoices() {
        // Empty stored preferences give the defaults. In the default clock formats, entries 0 and
        // 1 differ only in the time pattern.
        java.util.Map<String, Object> values = SettingsStore.clockValues(new java.util.HashMap<>());
        String[] clock = ClockView.checkboxFormats(values);
        assertEquals("h:mm:ss a\nEEEE, d MMMM yyyy", clock[0]);
        assertEquals("HH:mm:ss\nEEEE, d MMMM yyyy", clock[1]);

        java.util.Map<String, Object> widget = SettingsStore.widgetValues(new java.util.HashMap<>(), 3);
        widget.put("showSeconds", false);
        widget.put("showWeekDay", 1);
        widget.put("showMonth", 0);
        widget.put("showYear", 0);
        // With seconds, month and year off and week day style 1, the time drops its seconds and
        // the date keeps a short day name and the day number.
        assertEquals("HH:mm\nEEE, d", ClockView.checkboxFormats(widget)[1]);
        widget.put("showTime", 0);
        widget.put("showWeekDay", 0);
        widget.put("showMonthDay", 0);
        // With time, week day and month day off as well, entry 0 is empty.
        assertEquals("", ClockView.checkboxFormats(widget)[0]);
    }

    private void setAlarm(long when) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_IMMUTABLE is given because recent Android versions require a PendingIntent to state
        // its mutability.
        PendingIntent show = PendingIntent.getActivity(context, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);
        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(when, show), show);
    }

    private static void touch(ClockActivity activity, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The x position is fixed at 100 px; only y varies between the calls.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Every text line of the clock is on the screen, on one line. */
    private static void assertLinesFit(ClockActivity activity) {
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Measures and lays out the decor at exactly the screen's pixel size, so that every
        // TextView has a layout and a position before it is checked.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics()
                        .heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        List<TextView> lines = new ArrayList<>();
        collect(decor, lines);
        assertFalse(lines.isEmpty());
        for (TextView line : lines) {
            int[] at = new int[2];
            line.getLocationInWindow(at);
            String text = line.getText().toString();
            // The whole text is on the first and only line.
            assertEquals(text, 1, line.getLineCount());
            // A first-line end equal to the text length means no characters wrapped onto a later
            // line.
            assertEquals(text, text.length(), line.getLayout().getLineEnd(0));
            // The line must have some width and lie wholly within 0 and the screen width.
            assertTrue(text, line.getWidth() > 0 && at[0] >= 0 && at[0] + line.getWidth() <= width);
        }
    }

    /**
     * Depth-first in child order, so the first TextView collected is the first one in the view
     * tree; the seconds-size check takes lines.get(0) on that basis.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static List<String> texts(View view) {
        List<TextView> lines = new ArrayList<>();
        collect(view, lines);
        List<String> out = new ArrayList<>();
        for (TextView line : lines) {
            out.add(line.getText().toString());
        }
        return out;
    }
}
