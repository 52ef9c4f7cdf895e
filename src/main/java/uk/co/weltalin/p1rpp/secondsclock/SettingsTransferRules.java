/*
 * Adapts the values of a display preset to the component it is applied to. The widget's
 * formatHorizontal and formatVertical correspond to the clock's formatLandscape and
 * formatPortrait; other keys are kept when the target schema has them and dropped otherwise.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SettingsTransferRules {
    private static final String[][] WIDGET_TO_CLOCK_KEYS = {
            {"formatHorizontal", "formatLandscape"},
            {"formatVertical", "formatPortrait"}
    };

    private SettingsTransferRules() {
    }

    static Map<String, Object> forTarget(String source, String target,
            Map<String, Object> values) {
        List<String> targetKeys = Arrays.asList(target.equals("clock")
                ? SettingsStore.CLOCK_SETTING_SUFFIXES
                : SettingsStore.WIDGET_SETTING_SUFFIXES);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = mappedKey(source, target, entry.getKey());
            if (targetKeys.contains(key)) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    private static String mappedKey(String source, String target, String key) {
        if (source.equals(target)) {
            return key;
        }
        for (String[] pair : WIDGET_TO_CLOCK_KEYS) {
            if (source.equals("widget") && key.equals(pair[0])) {
                return pair[1];
            }
            if (source.equals("clock") && key.equals(pair[1])) {
                return pair[0];
            }
        }
        return key;
    }
}
