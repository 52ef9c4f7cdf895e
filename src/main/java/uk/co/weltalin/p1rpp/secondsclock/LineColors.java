/*
 * Picks a colour for each text line from one of five fixed palettes, chosen by a stored profile
 * and walked in an order set by a seed string. colorForLine hashes the seed to a start index and a
 * direction. checkboxLineColor applies it only when the per-prefix enable flag is on, and keeps
 * the alpha of the caller's normal colour. colorCheckboxFormat and colorFormattedText attach these
 * colours to text one line at a time as foreground spans. notifyChanged announces setting changes
 * to the app's own receivers and widgets.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

final class LineColors {
    static final int NORMAL = 0;
    static final int PROTANOPIA = 1;
    static final int DEUTERANOPIA = 2;
    static final int TRITANOPIA = 3;
    static final int MONOCHROME = 4;
    static final int PROFILE_COUNT = 5;
    static final String PROFILE_KEY = "WlineColorProfile";
    static final String SEED_KEY = "WlineColorSeed";
    static final String ENABLED_SUFFIX = "lineColorsEnabled";
    static final String DEFAULT_SEED = "seconds-clock";
    static final String ACTION_CHANGED =
            "uk.co.weltalin.p1rpp.secondsclock.LINE_COLORS_CHANGED";
    private static final String WIDGET_DEFAULT_PREFIX = "W";
    /**
     * One row per profile constant, in the same order; each row holds eight colours. colorForLine
     * indexes these rows, so any row can be used for any line number.
     */
    private static final int[][] PALETTES = {
            {
                0xFFD55E00, 0xFF009E73, 0xFFF0E442, 0xFF56B4E9,
                0xFFCC79A7, 0xFFE69F00, 0xFF0072B2, 0xFFFFFFFF
            },
            {
                0xFF56B4E9, 0xFFF0E442, 0xFFCC79A7, 0xFF8DD3C7,
                0xFFE69F00, 0xFFFFFFFF, 0xFF0072B2, 0xFFFFD8A8
            },
            {
                0xFF0072B2, 0xFFF0E442, 0xFFCC79A7, 0xFFE69F00,
                0xFFFFFFFF, 0xFFF000A8, 0xFF56B4E9, 0xFFFFCB77
            },
            {
                0xFFD55E00, 0xFF009E73, 0xFFFF9DA7, 0xFF59A14F,
                0xFFE31A1C, 0xFFFFFFFF, 0xFFE69F00, 0xFFCC79A7
            },
            {
                0xFF636363, 0xFFB6B6B6, 0xFF777777, 0xFFCCCCCC,
                0xFF8B8B8B, 0xFFE2E2E2, 0xFFA0A0A0, 0xFFF9F9F9
            }
    };
    private static final SecureRandom RANDOM = new SecureRandom();

    private LineColors() {
    }

    static String enabledKey(String prefix) {
        return prefix + ENABLED_SUFFIX;
    }

    /**
     * On the first read for a prefix, this copies the new-widget default into that prefix's own
     * key and stores it. After that, changing the default no longer affects that prefix.
     */
    static boolean automaticEnabled(SharedPreferences prefs, String prefix) {
        String key = enabledKey(prefix);
        if (prefs.contains(key)) {
            return prefs.getBoolean(key, false);
        }
        // Not set yet for this prefix: inherit the new-widget default.
        boolean defaultEnabled = prefs.getBoolean(
                enabledKey(WIDGET_DEFAULT_PREFIX), false);
        prefs.edit().putBoolean(key, defaultEnabled).apply();
        return defaultEnabled;
    }

    static int checkboxLineColor(SharedPreferences prefs, String prefix,
            int line, int normalColor) {
        // Example: with a normal colour of 0x80FFFFFF and a line colour of 0xFF123456, the result
        // is 0x80123456.
        return automaticEnabled(prefs, prefix)
                ? withBaseAlpha(colorForLine(prefs, line), normalColor)
                : normalColor;
    }

    static CharSequence colorCheckboxFormat(CharSequence text,
            SharedPreferences prefs, String prefix, int firstLine, int normalColor) {
        // Returns null or empty text unchanged instead of building spans.
        if (text == null || text.length() == 0) {
            return text;
        }
        List<CheckboxFormatLines.Line> fragments =
                CheckboxFormatLines.split(text.toString(), text.toString());
        SpannableStringBuilder spans = new SpannableStringBuilder(text);
        int fragment = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) != '\n') continue;
            if (i > start && fragment < fragments.size())
                spans.setSpan(new ForegroundColorSpan(checkboxLineColor(
                                prefs, prefix, firstLine + fragment, normalColor)),
                        start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fragment++;
            start = i + 1;
        }
        return spans;
    }

    static CharSequence colorFormattedText(CharSequence formatted,
            CharSequence plain) {
        // Plain text without spans has no colours to copy, so formatted is returned as is.
        if (formatted == null || plain == null || !(plain instanceof Spanned)) {
            return formatted;
        }
        Spanned source = (Spanned) plain;
        SpannableStringBuilder colored = new SpannableStringBuilder(formatted);
        int sourceLine = 0;
        int targetLine = 0;
        // Copy the first colour of each source line onto the matching target line.
        while (sourceLine < plain.length() && targetLine < formatted.length()) {
            int sourceEnd = lineEnd(plain, sourceLine);
            int targetEnd = lineEnd(formatted, targetLine);
            ForegroundColorSpan[] spans = source.getSpans(sourceLine, sourceEnd,
                    ForegroundColorSpan.class);
            if (sourceEnd > sourceLine && targetEnd > targetLine
                    && spans.length > 0) {
                colored.setSpan(new ForegroundColorSpan(
                                spans[0].getForegroundColor()),
                        targetLine, targetEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Stops when either text runs out of lines, so extra lines on the longer side stay
            // uncoloured.
            if (sourceEnd == plain.length() || targetEnd == formatted.length()) {
                break;
            }
            sourceLine = sourceEnd + 1;
            targetLine = targetEnd + 1;
        }
        // Returns an immutable copy rather than the builder.
        return new SpannedString(colored);
    }

    /**
     * Returns the index of the next newline at or after start, or the text length if there is
     * none.
     */
    private static int lineEnd(CharSequence text, int start) {
        int end = start;
        while (end < text.length() && text.charAt(end) != '\n') {
            end++;
        }
        return end;
    }

    static int colorForLine(SharedPreferences prefs, int index) {
        return colorForLine(prefs.getString(SEED_KEY, DEFAULT_SEED),
                prefs.getInt(PROFILE_KEY, 0), index);
    }

    static int colorForLine(String seed, int profile, int index) {
        // An out-of-range profile falls back to the first palette rather than throwing.
        if (profile < 0 || profile >= PROFILE_COUNT) {
            profile = 0;
        }
        int[] palette = PALETTES[profile];
        // The seed picks the starting colour and the direction of the walk
        // through the palette; the default seed starts at index 0.
        long customHash = hashSeed(seed == null ? DEFAULT_SEED : seed);
        long defaultHash = hashSeed(DEFAULT_SEED);
        long profileComponent = profile * 0x9E3779B97F4A7C95L;
        long offsetMix = (mix64(customHash ^ profileComponent)
                - mix64(profileComponent ^ defaultHash));
        int base = (int) Long.remainderUnsigned(offsetMix, palette.length);
        // A step of palette.length - 1 walks backwards. With eight colours, base 3 and step 7,
        // index 2 gives (3 + 14) mod 8 = 1. With the default seed the step is 1, so index 9 gives
        // palette[1].
        int step = ((customHash ^ defaultHash) & 1) == 0 ? 1 :
                palette.length - 1;
        // Negative indexes are treated as 0, and floorMod keeps the position inside the palette.
        return palette[Math.floorMod(base + Math.max(0, index) * step,
                palette.length)];
    }

    static String newSeed() {
        // Eight random bytes become sixteen lowercase hex digits. The 0xff mask stops negative
        // bytes from being sign-extended into eight-digit hex values.
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        StringBuilder seed = new StringBuilder(16);
        for (byte value : bytes) {
            seed.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return seed.toString();
    }

    static void notifyChanged(Context context) {
        // setPackage limits the broadcast to receivers inside this app. A widget refresh is then
        // requested separately.
        context.sendBroadcast(new Intent(ACTION_CHANGED)
                .setPackage(context.getPackageName()));
        SecondsClockWidget.requestUpdateAll(context);
    }

    // FNV-1a over the characters, finished with mix64.
    private static long hashSeed(String seed) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < seed.length(); i++) {
            hash = (hash ^ seed.charAt(i)) * 0x100000001b3L;
        }
        return mix64(hash);
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    // RGB of color combined with the alpha of base.
    static int withBaseAlpha(int color, int base) {
        return (base & 0xff000000) | (color & 0x00ffffff);
    }
}
