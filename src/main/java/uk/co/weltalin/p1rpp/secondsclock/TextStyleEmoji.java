/*
 * Asks for the text (monochrome) presentation of emoji in a format: an emoji presentation
 * selector U+FE0F becomes the text selector U+FE0E, and U+FE0E is added after a character that
 * shows as an emoji by default. Format directives and all other text are copied unchanged.
 */
package uk.co.weltalin.p1rpp.secondsclock;

final class TextStyleEmoji {
    private static final char TEXT_SELECTOR = '\uFE0E';
    private static final char EMOJI_SELECTOR = '\uFE0F';

    private TextStyleEmoji() {
    }

    static String preferTextPresentation(String format) {
        StringBuilder out = new StringBuilder(format.length() + 8);
        int index = 0;
        while (index < format.length()) {
            int cp = format.codePointAt(index);
            int next = index + Character.charCount(cp);
            if (cp == '%' && next < format.length()) {
                // A directive and the character it names are copied as they stand.
                int named = format.codePointAt(next);
                out.append(format, index, next + Character.charCount(named));
                index = next + Character.charCount(named);
                continue;
            }
            if (cp == EMOJI_SELECTOR) {
                out.append(TEXT_SELECTOR);
            } else {
                out.appendCodePoint(cp);
                boolean selected = next < format.length()
                        && (format.charAt(next) == TEXT_SELECTOR
                                || format.charAt(next) == EMOJI_SELECTOR);
                if (!selected && hasEmojiPresentation(cp)) {
                    out.append(TEXT_SELECTOR);
                }
            }
            index = next;
        }
        return out.toString();
    }

    /**
     * Characters that show in emoji style without a selector: the pictographic planes and the
     * emoji-default symbols of the BMP.
     */
    private static boolean hasEmojiPresentation(int cp) {
        if (cp >= 0x1F300 && cp <= 0x1FAFF) {
            // Skin tone modifiers only change the emoji before them.
            return cp < 0x1F3FB || cp > 0x1F3FF;
        }
        switch (cp) {
            case 0x231A: case 0x231B: case 0x23E9: case 0x23EA: case 0x23EB:
            case 0x23EC: case 0x23F0: case 0x23F3: case 0x25FD: case 0x25FE:
            case 0x2614: case 0x2615: case 0x267F: case 0x2693: case 0x26A1:
            case 0x26AA: case 0x26AB: case 0x26BD: case 0x26BE: case 0x26C4:
            case 0x26C5: case 0x26CE: case 0x26D4: case 0x26EA: case 0x26F2:
            case 0x26F3: case 0x26F5: case 0x26FA: case 0x26FD: case 0x2705:
            case 0x270A: case 0x270B: case 0x2728: case 0x274C: case 0x274E:
            case 0x2753: case 0x2754: case 0x2755: case 0x2757: case 0x2795:
            case 0x2796: case 0x2797: case 0x27B0: case 0x27BF: case 0x2B1B:
            case 0x2B1C: case 0x2B50: case 0x2B55:
                return true;
            default:
                return (cp >= 0x2648 && cp <= 0x2653);
        }
    }
}
