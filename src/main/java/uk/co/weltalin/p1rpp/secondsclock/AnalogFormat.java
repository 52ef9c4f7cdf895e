/*
 * Recognises the analog dial lines of an advanced format. A line is a dial when, once its alarm
 * sections are resolved, nothing but the analog token is left: "%@" for a dial with hour and
 * minute hands, "%@S" for one that also has a second hand. Every other line is text.
 */
package uk.co.weltalin.p1rpp.secondsclock;

final class AnalogFormat {
    static final String DIAL_TOKEN = "%@";
    static final String SECONDS_DIAL_TOKEN = "%@S";

    /** The hands an analog line asks for. */
    static final class Hands {
        final boolean second;

        Hands(boolean second) {
            this.second = second;
        }
    }

    private AnalogFormat() {
    }

    /**
     * Returns null for an ordinary text line, so that DateCommandFormat converts it.
     */
    static Hands handsForClockLine(String line, Long alarmTimeMillis) {
        String selected = DateCommandFormat.selectAlarmBranch(line, alarmTimeMillis);
        if (selected == null) {
            return null;
        }
        selected = selected.trim();
        if (selected.equals(DIAL_TOKEN)) {
            return new Hands(false);
        }
        if (selected.equals(SECONDS_DIAL_TOKEN)) {
            return new Hands(true);
        }
        return null;
    }
}
