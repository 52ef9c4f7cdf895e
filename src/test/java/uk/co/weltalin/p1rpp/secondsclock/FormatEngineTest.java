/*
 * Plain JUnit checks of the advanced format engine. AnalogFormatRenderer.render splits a format
 * into lines: a line holding only a %@ token becomes a dial, and any other line becomes a text
 * pattern. A %<...%|...%> section picks its branch by whether an alarm time is passed.
 * TextStyleEmoji.preferTextPresentation must add or swap the text-presentation selector after an
 * emoji and leave % directives untouched.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormatEngineTest {
    @Test
    public void dialLinesTextLinesAndAlarmSectionsRender() {
        String format = "%@\n%H:%M\n%<%@S%|no alarm%>";
        AnalogFormatRenderer.Result withoutAlarm = AnalogFormatRenderer.render(format, null, true);
        assertEquals(3, withoutAlarm.lines.size());
        assertFalse(withoutAlarm.lines.get(0).hands.second);
        assertNull(withoutAlarm.lines.get(1).hands);
        // The literal colon comes out quoted as ':' in the text pattern, so it is never read as a
        // pattern letter.
        assertEquals("HH':'mm", withoutAlarm.lines.get(1).textPattern());
        // Without an alarm the section's other branch is text, so no second hand shows.
        assertNull(withoutAlarm.lines.get(2).hands);
        assertFalse(withoutAlarm.hasSecondHand);

        AnalogFormatRenderer.Result withAlarm = AnalogFormatRenderer.render(format, 0L, true);
        assertTrue(withAlarm.lines.get(2).hands.second);
        assertTrue(withAlarm.hasSecondHand);
        // A token beside other text is no dial.
        assertNull(AnalogFormat.handsForClockLine("%@ %H", null));
    }

    @Test
    public void emojiAskForTextPresentationAndDirectivesStay() {
        assertEquals("\u23F0\uFE0E %H", TextStyleEmoji.preferTextPresentation("\u23F0 %H"));
        assertEquals("\u2600\uFE0E%H", TextStyleEmoji.preferTextPresentation("\u2600\uFE0F%H"));
        assertEquals("\uD83D\uDD50\uFE0E%H:%M", TextStyleEmoji.preferTextPresentation("\uD83D\uDD50%H:%M"));
        assertEquals("%H:%M ok", TextStyleEmoji.preferTextPresentation("%H:%M ok"));
    }
}
