/*
 * Turns a multi-line format into a Result whose lines are each an analog clock face or a text
 * pattern. The format is split by FormatLineSplit, each line is first offered to
 * AnalogFormat.handsForClockLine, and if that yields no hands it is converted by DateCommandFormat
 * into a text-clock pattern with time ranges and an optional widget line priority. The Result also
 * records whether any analog line and any second hand appear; totalWeight in
 * AdvancedPreviewTextSizing reads hasAnalog. renderWidget always strips the emphasis markers and
 * converts shallowly, optionally forcing text-style emoji first.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AnalogFormatRenderer {
    /**
     * An analog part has an empty pattern and an empty range list; only text parts carry a
     * pattern.
     */
    static final class Part {
        final boolean analog;
        final String pattern;
        final List<DateCommandFormat.PatternRange> timeRanges;

        private Part(boolean analog, String pattern,
                List<DateCommandFormat.PatternRange> timeRanges) {
            this.analog = analog;
            this.pattern = pattern;
            this.timeRanges = timeRanges;
        }

        static Part analog() {
            return new Part(true, "", new ArrayList<>());
        }

        static Part text(String pattern,
                List<DateCommandFormat.PatternRange> timeRanges) {
            return new Part(false, pattern, timeRanges);
        }
    }

    static final class Line {
        final List<Part> parts;
        final boolean emphasized;
        final boolean randomColor;
        /**
         * Counts source format lines, including dropped ones, so the indexes kept in a Result can
         * skip numbers.
         */
        final int lineIndex;
        final AnalogFormat.Hands hands;
        /**
         * 0 means no priority; analog lines always get 0, so their weight comes from rowWeight.
         */
        final int widgetLinePriority;

        Line(List<Part> parts, boolean emphasized, boolean randomColor,
                int lineIndex, AnalogFormat.Hands hands,
                int widgetLinePriority) {
            this.parts = parts;
            this.emphasized = emphasized;
            this.randomColor = randomColor;
            this.lineIndex = lineIndex;
            this.hands = hands;
            this.widgetLinePriority = widgetLinePriority;
        }

        String textPattern() {
            // Lines built here hold at most one part, so the first part's pattern is the whole
            // line's text.
            return parts.isEmpty() ? "" : parts.get(0).pattern;
        }
    }

    static final class Result {
        final List<Line> lines;
        final boolean hasAnalog;
        final boolean hasSecondHand;

        Result(List<Line> lines, boolean hasAnalog,
                boolean hasSecondHand) {
            this.lines = lines;
            this.hasAnalog = hasAnalog;
            this.hasSecondHand = hasSecondHand;
        }

        /**
         * True only for text-only results with no emphasized or prioritised line, where every line
         * can share one layout.
         */
        boolean usesUniformTextLayout() {
            if (hasAnalog) {
                return false;
            }
            for (Line line : lines) {
                if (line.emphasized || line.widgetLinePriority != 0) {
                    return false;
                }
            }
            return true;
        }

        String multilineTextPattern() {
            List<String> patterns = new ArrayList<>(lines.size());
            for (Line line : lines) {
                patterns.add(line.textPattern());
            }
            // A line with no parts contributes an empty string, so blank lines survive as empty
            // rows between newlines.
            return String.join("\n", patterns);
        }
    }

    private AnalogFormatRenderer() {
    }

    static Result render(String format, Long timeMillis, boolean stripEmphasis) {
        return renderLines(FormatLineSplit.splitLines(format, stripEmphasis), timeMillis);
    }

    static Result renderWidget(String format, Long timeMillis,
            boolean forceTextPresentation) {
        // A null format is passed on unchanged rather than converted.
        String textFormat = format != null && forceTextPresentation
                ? TextStyleEmoji.preferTextPresentation(format)
                : format;
        return renderLines(FormatLineSplit.splitLines(textFormat, true),
                timeMillis, true);
    }

    static Result renderLines(List<FormatLineSplit.Line> formatLines,
            Long timeMillis) {
        return renderLines(formatLines, timeMillis, false);
    }

    private static Result renderLines(List<FormatLineSplit.Line> formatLines,
            Long timeMillis, boolean shallow) {
        List<Line> lines = new ArrayList<>();
        boolean hasAnalog = false;
        boolean hasSecondHand = false;
        int lineIndex = 0;
        for (FormatLineSplit.Line formatLine : formatLines) {
            AnalogFormat.Hands hands =
                    AnalogFormat.handsForClockLine(formatLine.format,
                            timeMillis);
            if (hands != null) {
                lines.add(new Line(Collections.singletonList(Part.analog()),
                        formatLine.emphasized, formatLine.randomColor,
                        lineIndex, hands, 0));
                hasAnalog = true;
                // One analog line with a second hand is enough to set the flag for the whole
                // result.
                hasSecondHand |= hands.second;
                lineIndex++;
                continue;
            }

            DateCommandFormat.FormattedPattern text =
                    DateCommandFormat.toTextClockPatternWithTimeRanges(
                            formatLine.format, timeMillis, shallow);
            // A line whose pattern comes out empty is dropped only when its format contains "%<";
            // otherwise it stays as a line with no parts. Either way lineIndex still advances
            // below.
            if (!text.pattern.isEmpty() || !formatLine.format.contains("%<")) {
                List<Part> parts = new ArrayList<>();
                if (!text.pattern.isEmpty()) {
                    parts.add(Part.text(text.pattern, text.timeRanges));
                }
                lines.add(new Line(parts, formatLine.emphasized,
                        formatLine.randomColor, lineIndex, null,
                        text.widgetLinePriority));
            }
            lineIndex++;
        }
        return new Result(lines, hasAnalog, hasSecondHand);
    }
}
