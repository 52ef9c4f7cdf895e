/*
 * Naming and duplicate rules of the preset library. Names are compared trimmed and lower-cased
 * (SettingsStore.normalizeName); a clashing name gets the first free "-NNN" suffix.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SettingsPresetRules {
    private SettingsPresetRules() {
    }

    /**
     * The stored preset with the same type, source and values as the candidate, whatever its
     * name and id, or null.
     */
    static SettingsPreset duplicateOf(SettingsPreset candidate,
            List<SettingsPreset> presets) {
        for (SettingsPreset preset : presets) {
            if (preset.type.equals(candidate.type)
                    && preset.source.equals(candidate.source)
                    && preset.values.equals(candidate.values)) {
                return preset;
            }
        }
        return null;
    }

    static String availableName(String name, List<String> otherNames) {
        Set<String> taken = new HashSet<>();
        for (String other : otherNames) {
            taken.add(SettingsStore.normalizeName(other));
        }
        if (!taken.contains(SettingsStore.normalizeName(name))) {
            return name;
        }
        for (int version = 1; ; version++) {
            String candidate = name + "-"
                    + String.format(Locale.ROOT, "%03d", version);
            if (!taken.contains(SettingsStore.normalizeName(candidate))) {
                return candidate;
            }
        }
    }

    /**
     * Settings about to be overwritten are archived as "<rawName> (old)", numbered when taken.
     */
    static String oldSettingsName(String rawName, List<String> names) {
        return availableName(rawName + " (old)", names);
    }
}
