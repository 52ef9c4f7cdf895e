/*
 * The home-screen widget, built from the "W<id>" settings of each widget each time it is updated.
 * In checkbox mode the time (or a dial when analogMode is set) and the date are TextClocks of the
 * same formats as the full-screen clock, one text size for the whole block, with the next alarm
 * below; in advanced format mode each line of the format is a row of widget_rows, text lines as
 * TextClocks of their converted pattern and dial lines as an AnalogClock. Both keep time by
 * themselves. A tap does the widget's touch action.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.ColorStateList;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondsClockWidget extends AppWidgetProvider {
    /**
     * The minimum size in seconds_clock_widget_info.xml, used while the launcher has not reported
     * the widget's size in its options.
     */
    private static final int DEFAULT_WIDTH_DP = 110;
    private static final int DEFAULT_HEIGHT_DP = 40;

    /** Redraws every placed widget, for example after a global setting has changed. */
    static void requestUpdateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            new SecondsClockWidget().onUpdate(context, manager, manager.getAppWidgetIds(
                    new ComponentName(context, SecondsClockWidget.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        SharedPreferences prefs = Activity_common.getPrefs(context);
        Long alarm = ClockView.nextAlarm(context, prefs);
        for (int id : ids) {
            manager.updateAppWidget(id, buildViews(context, manager, prefs, id, alarm));
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id,
            Bundle options) {
        // The sizes depend on the widget's size, so a resize builds it again.
        onUpdate(context, manager, new int[] {id});
    }

    /**
     * Removes the widget's "W<id>" keys. The prefix must not be followed by another digit, so
     * deleting widget 1 keeps widget 12's keys.
     */
    @Override
    public void onDeleted(Context context, int[] ids) {
        SharedPreferences prefs = Activity_common.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (int id : ids) {
            String prefix = SettingsStore.widgetPrefix(id);
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(prefix) && (key.length() == prefix.length()
                        || !Character.isDigit(key.charAt(prefix.length())))) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
    }

    private static RemoteViews buildViews(Context context, AppWidgetManager manager,
            SharedPreferences prefs, int id, Long alarm) {
        Map<String, Object> values = SettingsStore.widgetValues(prefs.getAll(), id);
        String prefix = SettingsStore.widgetPrefix(id);
        int fg = ClockView.intValue(values, "fgcolour");
        boolean relativeDay = ClockView.boolValue(values, RelativeAlarmFormat.PREFERENCE);
        // A portrait home screen gives the widget its minimum width and maximum height, a
        // landscape one the other way round.
        Bundle options = manager.getAppWidgetOptions(id);
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int widthDp = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, DEFAULT_WIDTH_DP);
        int heightDp = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, DEFAULT_HEIGHT_DP);
        float density = context.getResources().getDisplayMetrics().density;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setInt(R.id.widget_root, "setBackgroundColor", ClockView.intValue(values, "bgcolour"));
        // A launcher may reapply these views over the old ones, so the rows, their weight sum
        // and their padding are always set afresh.
        views.removeAllViews(R.id.widget_rows);
        float weightSum = 0f;
        int topPx = 0;
        boolean rows = true;
        if (ClockView.boolValue(values, "advancedFormatMode")) {
            String format = (String) values.get("format");
            if (format == null) {
                format = "";
            }
            if (relativeDay) {
                format = RelativeAlarmFormat.resolve(context, format, alarm);
            }
            AnalogFormatRenderer.Result result = AnalogFormatRenderer.renderWidget(
                    format, alarm, ClockView.boolValue(values, "textStyleEmoji"));
            for (AnalogFormatRenderer.Line line : result.lines) {
                int colour = line.randomColor
                        ? LineColors.withBaseAlpha(LineColors.colorForLine(prefs, line.lineIndex), fg)
                        : LineColors.checkboxLineColor(prefs, prefix, line.lineIndex, fg);
                if (line.hands != null) {
                    views.addView(R.id.widget_rows, dialRow(context, line.hands, colour));
                    continue;
                }
                RemoteViews row = new RemoteViews(context.getPackageName(),
                        line.widgetLinePriority != 0
                                ? AdvancedPreviewTextSizing.priorityRowLayout(line.widgetLinePriority)
                                : AdvancedPreviewTextSizing.textRowLayout(
                                        !result.usesUniformTextLayout(), line.emphasized,
                                        result.hasAnalog));
                row.setCharSequence(R.id.widget_row_clock, "setFormat12Hour", line.textPattern());
                row.setCharSequence(R.id.widget_row_clock, "setFormat24Hour", line.textPattern());
                row.setTextColor(R.id.widget_row_clock, colour);
                views.addView(R.id.widget_rows, row);
            }
            weightSum = AdvancedPreviewTextSizing.layoutWeightSum(
                    AdvancedPreviewTextSizing.totalWeight(result), widthDp, heightDp,
                    result.hasAnalog);
            topPx = Math.round(AdvancedPreviewTextSizing.topOffsetDp(
                    widthDp, heightDp, result.hasAnalog) * density);
            setClockLine(views, R.id.widget_clock, null, 0, 0f);
            setClockLine(views, R.id.widget_date, null, 0, 0f);
            views.setViewVisibility(R.id.widget_alarm, View.GONE);
        } else {
            boolean analog = ClockView.boolValue(values, "analogMode");
            Map<String, Object> shown = values;
            if (analog) {
                // The dial shows the time, so the text keeps only the date.
                shown = new HashMap<>(values);
                shown.put("showTime", 0);
                views.addView(R.id.widget_rows, dialRow(context, new AnalogFormat.Hands(true),
                        LineColors.checkboxLineColor(prefs, prefix, 0, fg)));
            }
            rows = analog;
            // With a dial, the dial takes the time's line colour and the text lines follow it.
            int first = analog ? 1 : 0;
            boolean showAlarm = ClockView.boolValue(values, "showNextAlarm") && alarm != null;
            String[] formats = ClockView.checkboxFormats(shown);
            List<CheckboxFormatLines.Line> lines = CheckboxFormatLines.split(formats[0], formats[1]);
            // The alarm line counts as one more line, so the block with it fits the widget, and
            // with a dial the text gets half the height.
            float size = CheckboxFormatTextSizing.widgetTextSizePx(context, widthDp,
                    analog ? heightDp / 2 : heightDp, formats[0], formats[1],
                    lines.size() + (showAlarm ? 1 : 0), false);
            int[] clocks = {R.id.widget_clock, R.id.widget_date};
            for (int i = 0; i < clocks.length; i++) {
                setClockLine(views, clocks[i], i < lines.size() ? lines.get(i) : null,
                        LineColors.checkboxLineColor(prefs, prefix, first + i, fg), size);
            }
            views.setViewVisibility(R.id.widget_alarm, showAlarm ? View.VISIBLE : View.GONE);
            if (showAlarm) {
                views.setTextViewText(R.id.widget_alarm,
                        AlarmDisplayFormat.format(context, alarm, relativeDay));
                views.setTextColor(R.id.widget_alarm,
                        LineColors.checkboxLineColor(prefs, prefix, first + lines.size(), fg));
                views.setTextViewTextSize(R.id.widget_alarm, TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        views.setViewVisibility(R.id.widget_rows, rows ? View.VISIBLE : View.GONE);
        // A weight sum of 0 means the sum of the rows' own weights.
        views.setFloat(R.id.widget_rows, "setWeightSum", weightSum);
        views.setViewPadding(R.id.widget_rows, 0, topPx, 0, 0);

        // Touch action 0 opens the system clock app, 1 the full-screen clock.
        Intent tap = ClockView.intValue(values, "touchaction") == 1
                ? new Intent(context, ClockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                : SystemClockApp.clockIntent(prefs);
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, id, tap,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /** Shows one checkbox-mode line in the given TextClock, or hides it when line is null. */
    private static void setClockLine(RemoteViews views, int clockId,
            CheckboxFormatLines.Line line, int colour, float sizePx) {
        views.setViewVisibility(clockId, line == null ? View.GONE : View.VISIBLE);
        if (line != null) {
            views.setCharSequence(clockId, "setFormat12Hour", line.format12);
            views.setCharSequence(clockId, "setFormat24Hour", line.format24);
            views.setTextColor(clockId, colour);
            views.setTextViewTextSize(clockId, TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }

    /**
     * A dial row: an AnalogClock, which keeps time by itself. From API 31 it gets a second hand
     * when hands asks for one and the line's colour; before that it shows its dial and two hands.
     */
    private static RemoteViews dialRow(Context context, AnalogFormat.Hands hands, int colour) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_dial_row);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hands.second) {
                row.setIcon(R.id.widget_row_dial, "setSecondHand",
                        Icon.createWithResource(context, R.drawable.widget_hand_second));
            }
            ColorStateList tint = ColorStateList.valueOf(colour);
            for (String part : new String[] {"Dial", "HourHand", "MinuteHand", "SecondHand"}) {
                row.setColorStateList(R.id.widget_row_dial, "set" + part + "TintList", tint);
            }
        }
        return row;
    }
}
