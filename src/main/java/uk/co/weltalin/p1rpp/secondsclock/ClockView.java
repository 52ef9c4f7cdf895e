/*
 * The full-screen clock's content, built from the "C" clock settings each time setHeight runs.
 * In checkbox mode it shows the time with seconds (or a dial when analogMode is set), the date
 * line and the next alarm; in advanced format mode one row per line of the format, text lines as
 * TextClocks of their converted pattern and dial lines as a DialView. TextClocks tick by
 * themselves; a DialView redraws itself every second while attached. The checkbox-mode formats
 * and the next alarm are shared with the widget through the static helpers.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class ClockView extends LinearLayout {
    private final SharedPreferences m_prefs;
    private int m_height;

    public ClockView(Context context) {
        super(context);
        m_prefs = Activity_common.getPrefs(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    /** Sizes the content to the given height in pixels and builds it from the settings. */
    public void setHeight(int height) {
        m_height = height;
        removeAllViews();
        Map<String, Object> values = SettingsStore.clockValues(m_prefs.getAll());
        int fg = intValue(values, "fgcolour");
        Long alarm = nextAlarm(getContext(), m_prefs);
        boolean relativeDay = boolValue(values, RelativeAlarmFormat.PREFERENCE);
        if (boolValue(values, "advancedFormatMode")) {
            addAdvancedLines(values, alarm, relativeDay, fg);
        } else {
            addCheckboxLines(values, fg);
            if (boolValue(values, "showNextAlarm") && alarm != null) {
                TextView alarmLine = new TextView(getContext());
                alarmLine.setText(AlarmDisplayFormat.format(getContext(), alarm, relativeDay));
                alarmLine.setTextColor(LineColors.checkboxLineColor(m_prefs, "C", 2, fg));
                addText(alarmLine, m_height / 16f);
            }
        }
    }

    private void addCheckboxLines(Map<String, Object> values, int fg) {
        float timeSize = m_height / 6f;
        if (boolValue(values, "analogMode")) {
            addDial(new AnalogFormat.Hands(true), fg, m_height / 2);
        } else {
            // One clock shows the time with its seconds, the seconds sized by secondsSize
            // (255 = full size); the time takes the largest size that fits the screen.
            float seconds = Math.max(1, intValue(values, "secondsSize")) / 255f;
            String format12 = checkboxTimeFormat(values, false);
            String format24 = checkboxTimeFormat(values, true);
            CheckboxTextClock time = new CheckboxTextClock(getContext());
            time.setFormat12Hour(LineColors.colorCheckboxFormat(
                    sizedSeconds(format12, seconds), m_prefs, "C", 0, fg));
            time.setFormat24Hour(LineColors.colorCheckboxFormat(
                    sizedSeconds(format24, seconds), m_prefs, "C", 0, fg));
            time.setTextColor(fg);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            timeSize = CheckboxFormatTextSizing.widgetTextSizePx(getContext(),
                    (int) (metrics.widthPixels / metrics.density),
                    (int) (m_height / metrics.density), format12, format24, 1, true);
            addText(time, timeSize);
        }
        String date = checkboxDateFormat(values);
        if (!date.isEmpty()) {
            CheckboxTextClock dateClock = new CheckboxTextClock(getContext());
            CharSequence colored = LineColors.colorCheckboxFormat(date, m_prefs, "C", 1, fg);
            dateClock.setFormat12Hour(colored);
            dateClock.setFormat24Hour(colored);
            dateClock.setTextColor(fg);
            addText(dateClock, timeSize / 2.5f);
        }
    }

    /** The time format with its ":ss" drawn at the given relative size. */
    private static CharSequence sizedSeconds(String format, float size) {
        SpannableStringBuilder sized = new SpannableStringBuilder(format);
        int seconds = format.indexOf(":ss");
        if (seconds >= 0) {
            sized.setSpan(new RelativeSizeSpan(size), seconds, seconds + 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sized;
    }

    private void addAdvancedLines(Map<String, Object> values, Long alarm,
            boolean relativeDay, int fg) {
        String format = (String) values.get("format");
        if (format == null) {
            format = "";
        }
        if (relativeDay) {
            format = RelativeAlarmFormat.resolve(getContext(), format, alarm);
        }
        if (boolValue(values, "textStyleEmoji")) {
            format = TextStyleEmoji.preferTextPresentation(format);
        }
        AnalogFormatRenderer.Result result = AnalogFormatRenderer.render(format, alarm, true);
        int count = Math.max(1, result.lines.size());
        for (AnalogFormatRenderer.Line line : result.lines) {
            int colour = line.randomColor
                    ? LineColors.withBaseAlpha(LineColors.colorForLine(m_prefs, line.lineIndex), fg)
                    : LineColors.checkboxLineColor(m_prefs, "C", line.lineIndex, fg);
            if (line.hands != null) {
                addDial(line.hands, colour, m_height / (count + 1));
                continue;
            }
            TextClock clock = new TextClock(getContext());
            clock.setFormat12Hour(line.textPattern());
            clock.setFormat24Hour(line.textPattern());
            clock.setTextColor(colour);
            float size = m_height / (3f * count);
            if (line.emphasized && boolValue(values, "advancedLargeTime")) {
                size *= 2f;
            }
            addText(clock, size);
        }
    }

    /**
     * Adds a one-line text line at sizePx; the platform's auto-size makes it smaller whenever its
     * text would not fit the width.
     */
    private void addText(TextView view, float sizePx) {
        int size = Math.max(1, Math.round(sizePx));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setMaxLines(1);
        // Auto-size needs a fixed height: the height of one line at the full size.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, view.getLineHeight());
        view.setAutoSizeTextTypeUniformWithConfiguration(1, size, 1, TypedValue.COMPLEX_UNIT_PX);
        addView(view, params);
    }

    private void addDial(AnalogFormat.Hands hands, int colour, int size) {
        DialView dial = new DialView(getContext(), hands, colour);
        addView(dial, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, size)));
    }

    /**
     * AlarmManager's next alarm clock, or null when there is none or it is past the stored
     * maximum age.
     */
    static Long nextAlarm(Context context, SharedPreferences prefs) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo info = manager == null ? null : manager.getNextAlarmClock();
        Long alarm = info == null ? null : info.getTriggerTime();
        return AlarmTimeRelevance.withinMaxAge(alarm, System.currentTimeMillis(),
                AlarmTimeRelevance.maxAgeHours(prefs));
    }

    /**
     * The checkbox-mode formats, 12-hour then 24-hour: the time line (when showTime is not 0,
     * with seconds when showSeconds is set; the clock has neither key and always shows the time
     * with seconds) and the date line below it.
     */
    static String[] checkboxFormats(Map<String, Object> values) {
        String date = checkboxDateFormat(values);
        String[] formats = new String[2];
        for (int i = 0; i < 2; i++) {
            String time = checkboxTimeFormat(values, i == 1);
            formats[i] = time.isEmpty() ? date
                    : date.isEmpty() ? time : time + "\n" + date;
        }
        return formats;
    }

    static String checkboxTimeFormat(Map<String, Object> values, boolean hour24) {
        if (values.containsKey("showTime") && intValue(values, "showTime") == 0) {
            return "";
        }
        boolean seconds = !values.containsKey("showSeconds") || boolValue(values, "showSeconds");
        String time = (hour24 ? "HH:mm" : "h:mm") + (seconds ? ":ss" : "");
        return hour24 ? time : time + " a";
    }

    static String checkboxDateFormat(Map<String, Object> values) {
        StringBuilder date = new StringBuilder();
        int weekDay = intValue(values, "showWeekDay");
        if (weekDay != 0) {
            date.append(weekDay == 1 ? "EEE" : "EEEE");
        }
        String rest;
        if (intValue(values, "showShortDate") != 0) {
            rest = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMd");
        } else {
            StringBuilder parts = new StringBuilder();
            if (intValue(values, "showMonthDay") != 0) {
                parts.append("d");
            }
            int month = intValue(values, "showMonth");
            if (month != 0) {
                parts.append(parts.length() > 0 ? " " : "").append(month == 1 ? "MMM" : "MMMM");
            }
            if (intValue(values, "showYear") != 0) {
                parts.append(parts.length() > 0 ? " " : "").append("yyyy");
            }
            rest = parts.toString();
        }
        if (date.length() > 0 && !rest.isEmpty()) {
            date.append(", ");
        }
        return date.append(rest).toString();
    }

    /** Draws a dial with hour and minute hands, and a second hand when hands asks for one. */
    static void drawDial(Canvas canvas, float cx, float cy, float radius,
            AnalogFormat.Hands hands, long timeMillis, int colour) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Math.max(1f, radius / 30f));
        canvas.drawCircle(cx, cy, radius, paint);
        for (int i = 0; i < 12; i++) {
            drawHand(canvas, paint, cx, cy, i / 12f, radius * 0.85f, radius);
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(timeMillis);
        float minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
        float hours = now.get(Calendar.HOUR) + minutes / 60f;
        paint.setStrokeWidth(Math.max(2f, radius / 12f));
        drawHand(canvas, paint, cx, cy, hours / 12f, 0f, radius * 0.5f);
        paint.setStrokeWidth(Math.max(1.5f, radius / 18f));
        drawHand(canvas, paint, cx, cy, minutes / 60f, 0f, radius * 0.75f);
        if (hands.second) {
            paint.setStrokeWidth(Math.max(1f, radius / 40f));
            drawHand(canvas, paint, cx, cy, now.get(Calendar.SECOND) / 60f, 0f, radius * 0.9f);
        }
    }

    /** A line along the direction of the given fraction of a turn, from inner to outer. */
    private static void drawHand(Canvas canvas, Paint paint, float cx, float cy,
            float turn, float inner, float outer) {
        double angle = turn * 2 * Math.PI;
        float dx = (float) Math.sin(angle);
        float dy = (float) -Math.cos(angle);
        canvas.drawLine(cx + dx * inner, cy + dy * inner, cx + dx * outer, cy + dy * outer, paint);
    }

    static int intValue(Map<String, Object> values, String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    static boolean boolValue(Map<String, Object> values, String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    /** An analog dial line, redrawn every second while it is attached. */
    private static final class DialView extends View {
        private final AnalogFormat.Hands m_hands;
        private final int m_colour;
        private final Runnable m_tick = this::tick;

        DialView(Context context, AnalogFormat.Hands hands, int colour) {
            super(context);
            m_hands = hands;
            m_colour = colour;
        }

        private void tick() {
            invalidate();
            postDelayed(m_tick, 1000 - System.currentTimeMillis() % 1000);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            tick();
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(m_tick);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = Math.min(getWidth(), getHeight()) * 0.45f;
            drawDial(canvas, getWidth() / 2f, getHeight() / 2f, radius, m_hands,
                    System.currentTimeMillis(), m_colour);
        }
    }
}
