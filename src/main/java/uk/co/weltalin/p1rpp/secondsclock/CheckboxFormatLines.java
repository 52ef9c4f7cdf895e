/*
 * Pairs the lines of a 12-hour and a 24-hour format by position. Each format has its quoted
 * newlines turned into real ones and is split on newlines; the shorter list is padded with empty
 * strings, so "h:mm\nEEE" with "HH:mm" gives two lines, the second with an empty 24-hour format.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class CheckboxFormatLines {
    static final class Line {
        final String format12;
        final String format24;

        Line(String format12, String format24) {
            this.format12 = format12;
            this.format24 = format24;
        }
    }

    private CheckboxFormatLines() {
    }

    static List<Line> split(String format12, String format24) {
        List<String> lines12 = splitFormat(format12);
        List<String> lines24 = splitFormat(format24);
        int lineCount = Math.max(lines12.size(), lines24.size());
        // Both formats null or empty give an empty list.
        if (lineCount == 0) {
            return Collections.emptyList();
        }
        List<Line> lines = new ArrayList<>(lineCount);
        for (int i = 0; i < lineCount; i++) {
            lines.add(new Line(lineAt(lines12, i), lineAt(lines24, i)));
        }
        return lines;
    }

    private static List<String> splitFormat(String format) {
        if (format == null || format.isEmpty()) {
            return Collections.emptyList();
        }
        // The -1 limit keeps trailing empty strings, so "a\n" splits into "a" and "".
        return Arrays.asList(format.replace("'\n'", "\n").split("\n", -1));
    }

    private static String lineAt(List<String> lines, int index) {
        return index < lines.size() ? lines.get(index) : "";
    }
}
