package uk.co.weltalin.p1rpp.secondsclock;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Converts strftime-style format strings, which may contain
 * %&lt;alarm%|no alarm%&gt; sections, into SimpleDateFormat patterns.
 */
final class DateCommandFormat {
    static final class FormattedPattern {
        final String pattern;
        final List<PatternRange> timeRanges;
        final int widgetLinePriority;

        FormattedPattern(String pattern, List<PatternRange> timeRanges,
                int widgetLinePriority) {
            this.pattern = pattern;
            this.timeRanges = timeRanges;
            this.widgetLinePriority = widgetLinePriority;
        }
    }

    static final class PatternRange {
        final int start;
        final int end;

        PatternRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private static final String ALARM_START = "%<";
    private static final String ALARM_END = "%>";
    private static final String ALARM_SEPARATOR = "%|";

    private DateCommandFormat() {
    }

    static String toTextClockPattern(String formatPattern, Long alarmDateTime) {
        return toTextClockPattern(formatPattern, alarmDateTime, false);
    }

    static String toTextClockPattern(String formatPattern, Long alarmDateTime,
            boolean avoidEmojiPresentation) {
        if (formatPattern == null || formatPattern.isEmpty()) {
            return "";
        }
        return toTextClockPatternWithTimeRanges(avoidEmojiPresentation
                ? TextStyleEmoji.preferTextPresentation(formatPattern)
                : formatPattern, alarmDateTime)
                .pattern;
    }

    static FormattedPattern toTextClockPatternWithTimeRanges(String formatPattern,
            Long alarmDateTime) {
        return toTextClockPatternWithTimeRanges(formatPattern, alarmDateTime, false);
    }

    static FormattedPattern toTextClockPatternWithTimeRanges(String formatPattern,
            Long alarmDateTime, boolean allowLinePriority) {
        if (formatPattern == null || formatPattern.isEmpty()) {
            return new FormattedPattern("", Collections.emptyList(), 0);
        }
        StringBuilder javaPattern = new StringBuilder();
        ArrayList<PatternRange> timeRanges = new ArrayList<>();
        int widgetLinePriority = 0;
        Date now = new Date();
        int index = 0;
        while (index < formatPattern.length()) {
            if (formatPattern.startsWith(ALARM_START, index)) {
                int alarmStart = index + ALARM_START.length();
                int alarmEnd = alarmEndIndex(formatPattern, alarmStart);
                if (alarmEnd < 0) {
                    appendLiteral(javaPattern, ALARM_START);
                    index += ALARM_START.length();
                    continue;
                }
                int separator = alarmSeparatorIndex(formatPattern, alarmStart, alarmEnd);
                Date patternDate = alarmDateTime == null ? now : new Date(alarmDateTime);
                // With an alarm use the part before the separator, otherwise the part after it
                int branchStart = alarmDateTime == null
                        ? (separator < 0 ? alarmEnd : separator + ALARM_SEPARATOR.length())
                        : alarmStart;
                int branchEnd = alarmDateTime == null
                        ? alarmEnd
                        : (separator < 0 ? alarmEnd : separator);
                if (branchStart < branchEnd) {
                    FormattedPattern branchPattern = toDatePatternWithTimeRanges(
                            formatPattern.substring(branchStart, branchEnd), patternDate,
                            allowLinePriority);
                    if (branchPattern.widgetLinePriority != 0) {
                        widgetLinePriority = branchPattern.widgetLinePriority;
                    }
                    if (alarmDateTime == null) {
                        appendPattern(javaPattern, timeRanges, branchPattern);
                    } else {
                        appendAlarmText(javaPattern, timeRanges, branchPattern, patternDate);
                    }
                }
                index = alarmEnd + ALARM_END.length();
                continue;
            }
            if (formatPattern.startsWith(ALARM_END, index)) {
                appendLiteral(javaPattern, ALARM_END);
                index += ALARM_END.length();
                continue;
            }
            int nextAlarm = nextTagIndex(formatPattern, index);
            if (nextAlarm < 0) {
                nextAlarm = formatPattern.length();
            }
            FormattedPattern branchPattern = toDatePatternWithTimeRanges(
                    formatPattern.substring(index, nextAlarm), now, allowLinePriority);
            appendPattern(javaPattern, timeRanges, branchPattern);
            if (branchPattern.widgetLinePriority != 0) {
                widgetLinePriority = branchPattern.widgetLinePriority;
            }
            index = nextAlarm;
        }
        String outputPattern = javaPattern.toString();
        return new FormattedPattern(outputPattern,
                mergeTimeRanges(outputPattern, timeRanges, true), widgetLinePriority);
    }

    static String selectAlarmBranch(String formatPattern, Long alarmDateTime) {
        if (formatPattern == null || formatPattern.isEmpty()) {
            return formatPattern;
        }
        StringBuilder selected = new StringBuilder(formatPattern.length());
        int index = 0;
        while (index < formatPattern.length()) {
            if (formatPattern.startsWith("%%", index)) {
                selected.append("%%");
                index += 2;
                continue;
            }
            if (formatPattern.startsWith(ALARM_START, index)) {
                int alarmStart = index + ALARM_START.length();
                int alarmEnd = alarmEndIndex(formatPattern, alarmStart);
                if (alarmEnd < 0) {
                    selected.append(ALARM_START);
                    index += ALARM_START.length();
                    continue;
                }
                int separator = alarmSeparatorIndex(formatPattern, alarmStart, alarmEnd);
                int branchStart = alarmDateTime == null
                        ? (separator < 0 ? alarmEnd : separator + ALARM_SEPARATOR.length())
                        : alarmStart;
                int branchEnd = alarmDateTime == null
                        ? alarmEnd
                        : (separator < 0 ? alarmEnd : separator);
                selected.append(formatPattern, branchStart, branchEnd);
                index = alarmEnd + ALARM_END.length();
                continue;
            }
            if (formatPattern.startsWith(ALARM_END, index)) {
                selected.append(ALARM_END);
                index += ALARM_END.length();
                continue;
            }
            selected.append(formatPattern.charAt(index));
            index++;
        }
        return selected.toString();
    }

    private static int alarmSeparatorIndex(String pattern, int start, int end) {
        int index = start;
        while (index < end) {
            if (pattern.startsWith("%%", index)) {
                index += 2;
                continue;
            }
            if (pattern.startsWith(ALARM_SEPARATOR, index)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    static int alarmEndIndex(String pattern, int start) {
        int index = start;
        while (index < pattern.length()) {
            if (pattern.startsWith("%%", index)) {
                index += 2;
                continue;
            }
            if (pattern.startsWith(ALARM_END, index)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private static int nextTagIndex(String pattern, int start) {
        int index = start;
        while (index < pattern.length()) {
            if (pattern.startsWith("%%", index)) {
                index += 2;
                continue;
            }
            if (pattern.startsWith(ALARM_START, index)
                    || pattern.startsWith(ALARM_END, index)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private static FormattedPattern toDatePatternWithTimeRanges(
            String datePattern, Date now, boolean allowLinePriority) {
        StringBuilder quoted = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        ArrayList<PatternRange> timeRanges = new ArrayList<>();
        int index = 0;
        int widgetLinePriority = 0;
        while (index < datePattern.length()) {
            char character = datePattern.charAt(index);
            if (character != '%') {
                literal.append(character);
                index++;
                continue;
            }
            if (index + 1 >= datePattern.length()) {
                literal.append('%');
                index++;
                continue;
            }
            character = datePattern.charAt(index + 1);
            int consumed = 2;
            if (allowLinePriority && character >= '1' && character <= '9') {
                // %1 to %9 set the widget line priority and produce no output
                widgetLinePriority = character - '0';
                index += consumed;
                continue;
            }
            String expansion;
            if (character == ':'
                    && index + 2 < datePattern.length()
                    && datePattern.charAt(index + 2) == 'z') {
                consumed = 3;
                expansion = "XXX";
            } else {
                expansion = conversionPattern(character, now);
            }
            if (expansion == null) {
                literal.append(datePattern, index, index + consumed);
                index += consumed;
                continue;
            }
            flushLiteral(quoted, literal);
            int patternStart = quoted.length();
            if (expansion.startsWith("\u0000")) {
                appendLiteral(quoted, expansion.substring(1));
            } else {
                quoted.append(expansion);
            }
            if (isTimeConversion(character)) {
                for (PatternRange range : timePatternRanges(expansion)) {
                    timeRanges.add(new PatternRange(patternStart + range.start,
                            patternStart + range.end));
                }
            }
            index += consumed;
        }
        flushLiteral(quoted, literal);
        String formattedPattern = quoted.toString();
        return new FormattedPattern(formattedPattern,
                mergeTimeRanges(formattedPattern, timeRanges, true), widgetLinePriority);
    }

    private static void appendAlarmText(StringBuilder javaPattern,
            List<PatternRange> timeRanges, FormattedPattern branchPattern, Date patternDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(branchPattern.pattern,
                Locale.getDefault());
        AttributedCharacterIterator iterator = dateFormat.formatToCharacterIterator(patternDate);
        int[] literalMap = appendLiteralWithMapping(javaPattern, iteratorText(iterator));
        for (PatternRange range : attributedTimeRanges(iterator)) {
            timeRanges.add(new PatternRange(literalMap[range.start], literalMap[range.end]));
        }
    }

    private static List<PatternRange> timePatternRanges(String pattern) {
        ArrayList<PatternRange> ranges = new ArrayList<>();
        boolean quoted = false;
        for (int index = 0; index < pattern.length(); index++) {
            char character = pattern.charAt(index);
            if (character == '\'') {
                if (index + 1 < pattern.length() && pattern.charAt(index + 1) == '\'') {
                    index++;
                } else {
                    quoted = !quoted;
                }
                continue;
            }
            if (quoted) {
                continue;
            }
            if (isTimePatternField(character)) {
                ranges.add(new PatternRange(index, index + 1));
            }
        }
        return mergeTimeRanges(pattern, ranges, true);
    }

    private static void appendPattern(StringBuilder javaPattern,
            List<PatternRange> timeRanges, FormattedPattern branchPattern) {
        int start = javaPattern.length();
        int quoteAdjustment = 0;
        if (javaPattern.length() > 0
                && branchPattern.pattern.length() > 0
                && javaPattern.charAt(javaPattern.length() - 1) == '\''
                && branchPattern.pattern.charAt(0) == '\'') {
            javaPattern.setLength(javaPattern.length() - 1);
            javaPattern.append(branchPattern.pattern, 1, branchPattern.pattern.length());
            quoteAdjustment = -2;
        } else {
            javaPattern.append(branchPattern.pattern);
        }
        for (PatternRange range : branchPattern.timeRanges) {
            timeRanges.add(new PatternRange(start + range.start + quoteAdjustment,
                    start + range.end + quoteAdjustment));
        }
    }

    private static List<PatternRange> attributedTimeRanges(AttributedCharacterIterator iterator) {
        ArrayList<PatternRange> ranges = new ArrayList<>();
        int start = iterator.getBeginIndex();
        int end = iterator.getEndIndex();
        int rangeStart = -1;
        for (int index = start; index < end; index++) {
            iterator.setIndex(index);
            boolean timeField = hasTimeField(iterator.getAttributes().keySet());
            if (timeField && rangeStart < 0) {
                rangeStart = index - start;
            }
            if (!timeField && rangeStart >= 0) {
                ranges.add(new PatternRange(rangeStart, index - start));
                rangeStart = -1;
            }
        }
        if (rangeStart >= 0) {
            ranges.add(new PatternRange(rangeStart, end - start));
        }
        return mergeTimeRanges(iteratorText(iterator), ranges, false);
    }

    private static boolean hasTimeField(
            Set<AttributedCharacterIterator.Attribute> attributes) {
        return attributes.contains(DateFormat.Field.HOUR_OF_DAY0)
                || attributes.contains(DateFormat.Field.HOUR_OF_DAY1)
                || attributes.contains(DateFormat.Field.HOUR0)
                || attributes.contains(DateFormat.Field.HOUR1)
                || attributes.contains(DateFormat.Field.MINUTE)
                || attributes.contains(DateFormat.Field.SECOND)
                || attributes.contains(DateFormat.Field.MILLISECOND)
                || attributes.contains(DateFormat.Field.AM_PM);
    }

    private static String iteratorText(AttributedCharacterIterator iterator) {
        StringBuilder text = new StringBuilder(iterator.getEndIndex() - iterator.getBeginIndex());
        for (char character = iterator.first(); character != AttributedCharacterIterator.DONE;
                character = iterator.next()) {
            text.append(character);
        }
        return text.toString();
    }

    private static List<PatternRange> mergeTimeRanges(
            String pattern, List<PatternRange> ranges, boolean handleQuotes) {
        if (ranges.isEmpty()) {
            return ranges;
        }
        ArrayList<PatternRange> sorted = new ArrayList<>(ranges);
        Collections.sort(sorted, (first, second) -> first.start - second.start);
        ArrayList<PatternRange> merged = new ArrayList<>();
        PatternRange current = sorted.get(0);
        for (int index = 1; index < sorted.size(); index++) {
            PatternRange next = sorted.get(index);
            if (next.start <= current.end
                    || isSeparatorGap(pattern, current.end, next.start, handleQuotes)) {
                current = new PatternRange(current.start, Math.max(current.end, next.end));
            } else {
                merged.add(current);
                current = next;
            }
        }
        merged.add(current);
        return merged;
    }

    private static boolean isSeparatorGap(String pattern, int start, int end,
            boolean handleQuotes) {
        if (start >= end) {
            return true;
        }
        boolean quoted = false;
        int index = start;
        while (index < end) {
            char character = pattern.charAt(index);
            if (handleQuotes && character == '\'') {
                if (index + 1 < end && pattern.charAt(index + 1) == '\'') {
                    index++;
                } else {
                    quoted = !quoted;
                }
            } else if (Character.isLetterOrDigit(character)) {
                return false;
            }
            index++;
        }
        return !quoted;
    }

    private static String conversionPattern(char conversion, Date now) {
        switch (conversion) {
            case 'a':
                return "EEE";
            case 'A':
                return "EEEE";
            case 'b':
            case 'h':
                return "MMM";
            case 'B':
                return "MMMM";
            case 'C':
                String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(now);
                return "\u0000" + year.substring(0, year.length() - 2);
            case 'd':
                return "dd";
            case 'e':
                return "d";
            case 'D':
                return "MM/dd/yy";
            case 'F':
                return "yyyy-MM-dd";
            case 'u':
                return "u";
            case 'Y':
                return "yyyy";
            case 'y':
                return "yy";
            case 'm':
                return "MM";
            case 'H':
                return "HH";
            case 'k':
                return "H";
            case 'M':
                return "mm";
            case 'S':
                return "ss";
            case 'j':
                return "DDD";
            case 'I':
                return "hh";
            case 'l':
                return "h";
            case 'p':
                return "a";
            case 'r':
                return "hh:mm:ss a";
            case 'R':
                return "HH:mm";
            case 'T':
                return "HH:mm:ss";
            case 'X':
                return localizedPattern(DateFormat.getTimeInstance(
                        DateFormat.MEDIUM, Locale.getDefault()));
            case 'c':
                return localizedPattern(DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()));
            case 'x':
                return localizedPattern(DateFormat.getDateInstance(
                        DateFormat.SHORT, Locale.getDefault()));
            case 'Z':
                return "z";
            case 'z':
                return "Z";
            case 't':
                return "\u0000\t";
            case 'n':
                return "\u0000\n";
            case '%':
                return "\u0000%";
            default:
                return null;
        }
    }

    private static String localizedPattern(DateFormat format) {
        if (format instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) format).toPattern();
        }
        return "";
    }

    private static void flushLiteral(StringBuilder quoted, StringBuilder literal) {
        if (literal.length() == 0) {
            return;
        }
        appendLiteral(quoted, literal.toString());
        literal.setLength(0);
    }

    private static void appendLiteral(StringBuilder pattern, String literal) {
        appendLiteralWithMapping(pattern, literal);
    }

    private static int[] appendLiteralWithMapping(StringBuilder pattern, String literal) {
        int[] mapping = new int[literal.length() + 1];
        if (literal.isEmpty()) {
            mapping[0] = pattern.length();
            return mapping;
        }

        if (pattern.length() > 0 && pattern.charAt(pattern.length() - 1) == '\'') {
            pattern.setLength(pattern.length() - 1);
        } else {
            pattern.append('\'');
        }
        for (int index = 0; index < literal.length(); index++) {
            mapping[index] = pattern.length();
            char character = literal.charAt(index);
            pattern.append(character);
            if (character == '\'') {
                pattern.append('\'');
            }
        }
        mapping[literal.length()] = pattern.length();
        pattern.append('\'');
        return mapping;
    }

    static String literalPattern(String value) {
        StringBuilder pattern = new StringBuilder();
        appendLiteral(pattern, value);
        return pattern.toString();
    }

    private static boolean isTimeConversion(char conversion) {
        switch (conversion) {
            case 'H':
            case 'I':
            case 'M':
            case 'S':
            case 'X':
            case 'c':
            case 'k':
            case 'l':
            case 'p':
            case 'r':
            case 'R':
            case 'T':
                return true;
            default:
                return false;
        }
    }

    private static boolean isTimePatternField(char letter) {
        switch (letter) {
            case 'H':
            case 'h':
            case 'K':
            case 'k':
            case 'm':
            case 's':
            case 'S':
            case 'a':
                return true;
            default:
                return false;
        }
    }
}
