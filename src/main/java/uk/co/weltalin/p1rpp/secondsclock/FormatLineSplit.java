/*
 * Breaks clock format text into lines at each newline or %n, and pulls the %L emphasis and %Q
 * random-colour markers out of the text into flags on each Line. splitLines scans the text once
 * and tracks whether it is inside a %< … %> alarm span. A break inside a span closes that line
 * with %> and reopens the next line with %< (and %| if the separator was already passed).
 * applyLegacyFirstLineEmphasis post-processes splitLines' result, while stripEmphasisMarkers
 * removes %L from raw text without splitting it.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import java.util.ArrayList;
import java.util.List;

/** Splits clock format text into line descriptors (format + emphasis flags). */
final class FormatLineSplit {

    /**
     * One output line: its format text, and whether %L (when stripped) or %Q appeared anywhere on
     * it.
     */
    static final class Line {
        final String format;
        final boolean emphasized;
        final boolean randomColor;

        Line(String format, boolean emphasized, boolean randomColor) {
            this.format = format;
            this.emphasized = emphasized;
            this.randomColor = randomColor;
        }
    }

    private static final String ALARM_END = "%>";
    private static final String ALARM_SEPARATOR = "%|";
    private static final String ALARM_START = "%<";
    private static final String EMPHASIS = "%L";
    private static final String RANDOM_COLOR = "%Q";

    private FormatLineSplit() {
    }

    static List<Line> splitLines(String formatStr) {
        return splitLines(formatStr, true);
    }

    /**
     * When stripEmphasis is false, %L stays in the text and no line is flagged emphasized; %Q is
     * removed either way. A null or empty input yields a single empty Line.
     */
    static List<Line> splitLines(String formatStr, boolean stripEmphasis) {
        List<Line> lines = new ArrayList<>();
        if (formatStr == null) {
            lines.add(new Line("", false, false));
            return lines;
        }

        StringBuilder current = new StringBuilder();
        // These flags apply to the whole line wherever the marker sits in it, and they reset at
        // each break.
        boolean pendingEmphasis = false;
        boolean pendingRandomColor = false;
        boolean inAlarmSpan = false;
        // Set once the alarm separator has been seen inside the current alarm span
        boolean afterSeparator = false;
        int i = 0;
        while (i < formatStr.length()) {
            char c = formatStr.charAt(i);
            if (c == '\n') {
                // Inside a span, "%<x%|y\nz%>" becomes "%<x%|y%>" here, and the next line starts
                // as "%<%|" so it ends as "%<%|z%>".
                addLine(lines, current, pendingEmphasis, pendingRandomColor, inAlarmSpan);
                current.setLength(0);
                if (inAlarmSpan) {
                    current.append(ALARM_START);
                    if (afterSeparator) {
                        current.append(ALARM_SEPARATOR);
                    }
                }
                pendingEmphasis = false;
                pendingRandomColor = false;
                i++;
                continue;
            }
            if (c == '%' && i + 1 < formatStr.length()) {
                if (formatStr.startsWith(ALARM_START, i)) {
                    // A span opens only if DateCommandFormat.alarmEndIndex returns a non-negative
                    // index for the text after this %<. Otherwise, or when a span is already open,
                    // %< is just copied.
                    if (!inAlarmSpan && DateCommandFormat.alarmEndIndex(formatStr, i + 2) >= 0) {
                        inAlarmSpan = true;
                        afterSeparator = false;
                        current.append(ALARM_START);
                    } else {
                        current.append(ALARM_START);
                    }
                    i += 2;
                    continue;
                }
                // %> is copied and ends any span, even when none was open.
                if (formatStr.startsWith(ALARM_END, i)) {
                    current.append(ALARM_END);
                    i += 2;
                    inAlarmSpan = false;
                    afterSeparator = false;
                    continue;
                }
                // %| counts as the separator only inside a span. Outside one it falls through and
                // is copied as an ordinary two-character sequence.
                if (inAlarmSpan && formatStr.startsWith(ALARM_SEPARATOR, i)) {
                    current.append(ALARM_SEPARATOR);
                    afterSeparator = true;
                    i += 2;
                    continue;
                }
                if (formatStr.startsWith(RANDOM_COLOR, i)) {
                    pendingRandomColor = true;
                    i += 2;
                    continue;
                }

                char next = formatStr.charAt(i + 1);
                // %n breaks the line exactly like a newline character.
                if (next == 'n') {
                    addLine(lines, current, pendingEmphasis, pendingRandomColor, inAlarmSpan);
                    current.setLength(0);
                    if (inAlarmSpan) {
                        current.append(ALARM_START);
                        if (afterSeparator) {
                            current.append(ALARM_SEPARATOR);
                        }
                    }
                    pendingEmphasis = false;
                    pendingRandomColor = false;
                    i += 2;
                    continue;
                }
                // %% is kept as a pair so the escaped percent is not read as the start of a
                // marker; %%n therefore stays literal and does not break the line.
                if (next == '%') {
                    current.append("%%");
                    i += 2;
                    continue;
                }
                // For example, "a%Lb%nc" gives ("ab", emphasized) and ("c", not emphasized).
                if (formatStr.startsWith(EMPHASIS, i)) {
                    if (stripEmphasis) {
                        pendingEmphasis = true;
                    } else {
                        current.append(EMPHASIS);
                    }
                    i += 2;
                    continue;
                }
                // %:z is kept whole as three characters.
                if (next == ':' && i + 2 < formatStr.length() && formatStr.charAt(i + 2) == 'z') {
                    current.append("%:z");
                    i += 3;
                    continue;
                }
                // Any other % pair is copied unchanged. A lone % at the very end fails the length
                // check above and is copied below as a plain character.
                current.append(formatStr, i, i + 2);
                i += 2;
                continue;
            }
            current.append(c);
            i++;
        }

        // The last line is always added, so text ending in a break yields a trailing Line with no
        // content of its own.
        addLine(lines, current, pendingEmphasis, pendingRandomColor, inAlarmSpan);
        return lines;
    }

    /**
     * Legacy: when enabled, no line uses {@code %L} and some line after the first has content,
     * emphasize the first non-empty line.
     */
    static List<Line> applyLegacyFirstLineEmphasis(List<Line> lines, boolean legacyEnabled) {
        if (legacyEnabled && lines.size() >= 2) {
            for (Line line : lines) {
                if (line.emphasized) {
                    return lines;
                }
            }
            for (int j = 1; j < lines.size(); j++) {
                if (!lines.get(j).format.isEmpty()) {
                    List<Line> updated = new ArrayList<>(lines);
                    for (int k = 0; k < updated.size(); k++) {
                        Line line = updated.get(k);
                        if (!line.format.isEmpty()) {
                            updated.set(k, new Line(line.format, true, line.randomColor));
                            break;
                        }
                    }
                    return updated;
                }
            }
        }
        return lines;
    }

    /** Remove all emphasis markers, preserving literal {@code %%} sequences. */
    static String stripEmphasisMarkers(String formatStr) {
        if (formatStr == null || formatStr.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(formatStr.length());
        int i = 0;
        while (i < formatStr.length()) {
            // %% is consumed as a pair, so %%L keeps its L and stays a literal percent followed by
            // L.
            if (formatStr.startsWith("%%", i)) {
                sb.append("%%");
                i += 2;
            } else if (formatStr.startsWith(EMPHASIS, i)) {
                i += 2;
            } else {
                sb.append(formatStr.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    private static void addLine(List<Line> lines, StringBuilder current, boolean emphasized,
            boolean randomColor, boolean inAlarmSpan) {
        String format = current.toString();
        // Closing the span here keeps each line's alarm markers balanced on their own.
        if (inAlarmSpan) {
            format = format + ALARM_END;
        }
        lines.add(new Line(format, emphasized, randomColor));
    }
}
