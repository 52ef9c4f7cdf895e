/*
 * Computes the layout weights and the vertical offset used to stack a widget's rows, centring the
 * content when the widget is taller than the content is allowed to be. totalWeight sums one weight
 * per rendered line: an explicit priority in tenths, else a rowWeight chosen by the line's kind.
 * layoutWeightSum then enlarges that sum so the rows fill only the content band below the offset
 * that topOffsetDp gives. priorityRowLayout and textRowLayout pick row layout resources. No state
 * is kept.
 */
package uk.co.weltalin.p1rpp.secondsclock;

final class AdvancedPreviewTextSizing {
    /**
     * Content with an analog dial may be up to twice as tall as it is wide, text-only content at
     * most square.
     */
    private static final float MAX_ANALOG_CONTENT_HEIGHT_TO_WIDTH_RATIO = 2f;
    private static final float MAX_TEXT_CONTENT_HEIGHT_TO_WIDTH_RATIO = 1f;

    private static final int[] PRIORITY_ROW_LAYOUTS = {
            R.layout.widget_priority_row_1,
            R.layout.widget_priority_row_2,
            R.layout.widget_priority_row_3,
            R.layout.widget_priority_row_4,
            R.layout.widget_priority_row_5,
            R.layout.widget_priority_row_6,
            R.layout.widget_priority_row_7,
            R.layout.widget_priority_row_8,
            R.layout.widget_priority_row_9,
    };

    private AdvancedPreviewTextSizing() {}

    static int priorityRowLayout(int row) {
        // Rows are numbered from 1, so only 1 to 9 are valid; any other value throws
        // ArrayIndexOutOfBoundsException.
        return PRIORITY_ROW_LAYOUTS[row - 1];
    }

    static float totalWeight(AnalogFormatRenderer.Result parsed) {
        float total = 0f;
        for (AnalogFormatRenderer.Line line : parsed.lines) {
            // A set priority is read in tenths, so priority 15 weighs 1.5 and outranks the
            // kind-based weight.
            total += line.widgetLinePriority != 0
                    ? line.widgetLinePriority / 10f
                    : rowWeight(line.hands != null, line.emphasized,
                            parsed.hasAnalog);
        }
        // An empty line list, or one with all-zero weights, yields 1 so callers never get a zero
        // weight.
        return total > 0f ? total : 1f;
    }

    static float layoutWeightSum(float totalWeight, float widthDp,
            float heightDp, boolean hasAnalog) {
        if (totalWeight <= 0f || widthDp <= 0f || heightDp <= 0f) {
            // With any non-positive input there is nothing to centre, so the weight passes through
            // unchanged.
            return totalWeight;
        }
        float contentHeight =
                contentHeightDp(widthDp, heightDp, hasAnalog);
        float topOffset = (heightDp - contentHeight) / 2f;
        // Example: width 100, height 300, analog gives content 200 and offset 50, so 4 becomes 4 *
        // 250 / 200 = 5; the rows take 4/5 of the 250 below the offset, which is 200, leaving 50
        // empty below.
        return totalWeight * (heightDp - topOffset) / contentHeight;
    }

    static float topOffsetDp(float widthDp, float heightDp,
            boolean hasAnalog) {
        // Clamped at zero so the offset is never negative.
        return Math.max(0f,
                (heightDp - contentHeightDp(widthDp, heightDp, hasAnalog))
                        / 2f);
    }

    /**
     * Returns a value in the units of its arguments: the height capped by the aspect ratio.
     */
    private static float contentHeightDp(float widthDp, float heightDp,
            boolean hasAnalog) {
        if (widthDp <= 0f || heightDp <= 0f) {
            return heightDp;
        }
        float maxContentHeight = widthDp
                * (hasAnalog ? MAX_ANALOG_CONTENT_HEIGHT_TO_WIDTH_RATIO
                : MAX_TEXT_CONTENT_HEIGHT_TO_WIDTH_RATIO);
        // Example: text-only, width 100, height 300 gives 100; height 80 gives 80.
        return Math.min(heightDp, maxContentHeight);
    }

    /**
     * An analog row weighs 2.5, an emphasized text row 1.6 beside a dial or 1.2 without one, and
     * any other text row 0.5.
     */
    static float rowWeight(boolean analog, boolean emphasized,
            boolean hasAnalog) {
        if (analog) {
            return 2.5f;
        }
        if (emphasized) {
            return hasAnalog ? 1.6f : 1.2f;
        }
        return 0.5f;
    }

    static int textRowLayout(
            boolean filledRow, boolean emphasized, boolean centered) {
        // A row that isn't filled, or isn't emphasized, gets the compact block layout; only
        // emphasized filled rows look at centring.
        if (!filledRow || !emphasized) {
            return R.layout.widget_format_text_block_compact;
        }
        return centered
                ? R.layout.widget_format_text_line_emphasized_centered
                : R.layout.widget_format_text_line_emphasized;
    }
}
