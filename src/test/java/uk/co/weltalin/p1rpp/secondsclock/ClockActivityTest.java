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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsTimeWithSecondsDateAndAlarmAndClosesOnTap() {
        long alarm = System.currentTimeMillis() + 3_600_000L;
        setAlarm(alarm);
        Activity_common.getPrefs(context).edit().putBoolean("CshowNextAlarm", true).apply();
        ActivityController<ClockActivity> controller =
                Robolectric.buildActivity(ClockActivity.class).setup();
        ClockActivity activity = controller.get();
        String shown = String.join("|", texts(activity.getWindow().getDecorView()));
        // The seconds advance in a clock of their own beside the time.
        assertTrue(shown, shown.matches(".*\\|:\\d\\d\\|.*"));
        assertTrue(shown, shown.contains(AlarmDisplayFormat.format(context, alarm, false)));
        assertNotNull(ShadowToast.getLatestToast());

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
        touch(activity, MotionEvent.ACTION_DOWN, 5);
        touch(activity, MotionEvent.ACTION_MOVE, 600);
        touch(activity, MotionEvent.ACTION_UP, 600);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void advancedFormatShowsTextAndDialLinesAndHidesAlarmSection() {
        Activity_common.getPrefs(context).edit()
                .putBoolean("CadvancedFormatMode", true)
                .putString("Cformat", "%L%H:%M:%S\n%@S\n%<Alarm%>")
                .apply();
        ClockView view = new ClockView(context);
        view.setHeight(1000);
        // No alarm: the alarm section's line is dropped, leaving the time and the dial.
        assertEquals(2, view.getChildCount());
        assertTrue(((TextView) view.getChildAt(0)).getText().toString()
                .matches("\\d\\d:\\d\\d:\\d\\d"));
        assertFalse(view.getChildAt(1) instanceof TextView);

        setAlarm(System.currentTimeMillis() + 60_000L);
        view.setHeight(1000);
        assertEquals(3, view.getChildCount());
        // The emphasized line is larger than the plain one.
        assertNotEquals(((TextView) view.getChildAt(0)).getTextSize(),
                ((TextView) view.getChildAt(2)).getTextSize());
    }

    @Test
    public void checkboxFormatsFollowTheShowChoices() {
        java.util.Map<String, Object> values = SettingsStore.clockValues(new java.util.HashMap<>());
        String[] clock = ClockView.checkboxFormats(values);
        assertEquals("h:mm:ss a\nEEEE, d MMMM yyyy", clock[0]);
        assertEquals("HH:mm:ss\nEEEE, d MMMM yyyy", clock[1]);

        java.util.Map<String, Object> widget = SettingsStore.widgetValues(new java.util.HashMap<>(), 3);
        widget.put("showSeconds", false);
        widget.put("showWeekDay", 1);
        widget.put("showMonth", 0);
        widget.put("showYear", 0);
        assertEquals("HH:mm\nEEE, d", ClockView.checkboxFormats(widget)[1]);
        widget.put("showTime", 0);
        widget.put("showWeekDay", 0);
        widget.put("showMonthDay", 0);
        assertEquals("", ClockView.checkboxFormats(widget)[0]);
    }

    private void setAlarm(long when) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent show = PendingIntent.getActivity(context, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);
        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(when, show), show);
    }

    private static void touch(ClockActivity activity, int action, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
