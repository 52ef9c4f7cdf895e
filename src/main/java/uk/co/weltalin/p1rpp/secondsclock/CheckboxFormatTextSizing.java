/*
 * Estimates a widget's text size in pixels by laying out an offscreen TextClock with the given
 * formats and size. The platform's uniform auto-size first chooses a size for the box, then the
 * size is cut one pixel at a time until the widest line of the current time, formatted with the
 * format for the device's 12/24-hour setting, fits the width.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextClock;

final class CheckboxFormatTextSizing {
    /**
     * The auto-size upper bound in sp, turned into pixels with the display metrics.
     */
    private static final int DEFAULT_AUTO_SIZE_MAX_SP = 112;
    private static final int DEFAULT_AUTO_SIZE_STEP_PX = 1;

    private CheckboxFormatTextSizing() {
    }

    static float widgetTextSizePx(Context context, int widthDp,
            int heightDp, String format12, String format24, int maxLines,
            boolean screenHeight) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxAutoTextSizePx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, DEFAULT_AUTO_SIZE_MAX_SP,
                metrics));
        // Only 0.375 of the height is offered when screenHeight is set: 200dp at density 2 gives
        // 400 px, of which 150 are used.
        float heightScale = screenHeight ? 0.375f : 1f;

        TextClock clock = new TextClock(context);
        clock.setGravity(Gravity.CENTER);
        clock.setIncludeFontPadding(false);
        clock.setFormat12Hour(format12);
        clock.setFormat24Hour(format24);
        clock.setLines(Math.max(1, maxLines));
        boolean is24Hour = DateFormat.is24HourFormat(context);
        CharSequence format = is24Hour ? format24 : format12;
        if (format == null) {
            // A null format falls back to the clock's own default for that mode.
            format = is24Hour ? clock.getFormat24Hour()
                    : clock.getFormat12Hour();
        }
        if (format != null) {
            clock.setText(DateFormat.format(format, System.currentTimeMillis()));
        }
        // Minimum 1, maximum maxAutoTextSizePx, step 1, all three in pixels.
        clock.setAutoSizeTextTypeUniformWithConfiguration(
                DEFAULT_AUTO_SIZE_STEP_PX, maxAutoTextSizePx,
                DEFAULT_AUTO_SIZE_STEP_PX, TypedValue.COMPLEX_UNIT_PX);

        // Sizes are at least 1 px so the exact measure specs are never zero.
        int widthPx = Math.max(1,
                Math.round(widthDp * metrics.density));
        int heightPx = Math.max(1,
                Math.round(heightDp * metrics.density * heightScale));
        clock.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPx,
                        View.MeasureSpec.EXACTLY));
        // Measuring and laying out at the exact box size lets auto-size settle the text size read
        // below.
        clock.layout(0, 0, widthPx, heightPx);

        // A copy, so shrinking it leaves the clock's own paint untouched.
        TextPaint paint = new TextPaint(clock.getPaint());
        // getDesiredWidth takes one line per paragraph, so this checks the widest line; the loop
        // stops at 1 px even if the text still doesn't fit.
        while (paint.getTextSize() > DEFAULT_AUTO_SIZE_STEP_PX
                && Layout.getDesiredWidth(clock.getText(), paint)
                        > widthPx) {
            paint.setTextSize(paint.getTextSize()
                    - DEFAULT_AUTO_SIZE_STEP_PX);
        }
        return paint.getTextSize();
    }
}
