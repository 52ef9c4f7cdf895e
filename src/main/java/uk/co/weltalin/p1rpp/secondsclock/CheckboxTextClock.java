/*
 * A TextClock that recolours its text each time it changes, passing the displayed text and the
 * active format to LineColors. Only a format that carries spans is used, and a guard flag stops
 * the recoloured setText from recursing into this callback.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.content.Context;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextClock;
import android.widget.TextView;

final class CheckboxTextClock extends TextClock {
    /**
     * True only while setText runs inside onTextChanged, so the nested callback returns early.
     */
    private boolean applyingLineColors;

    CheckboxTextClock(Context context) {
        super(context);
    }

    CheckboxTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (applyingLineColors || text == null || text.length() == 0) {
            return;
        }
        // Picks the format for the device's 12/24-hour setting, the one the clock is showing.
        CharSequence format = DateFormat.is24HourFormat(getContext())
                ? getFormat24Hour() : getFormat12Hour();
        if (!(format instanceof Spanned)) {
            return;
        }
        CharSequence colored = LineColors.colorFormattedText(text, format);
        // The same object back means there was nothing to colour, so no second setText is made.
        if (colored == text) {
            return;
        }
        applyingLineColors = true;
        try {
            setText(colored, TextView.BufferType.SPANNABLE);
        } finally {
            applyingLineColors = false;
        }
    }
}
