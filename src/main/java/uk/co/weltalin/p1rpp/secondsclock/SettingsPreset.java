/*
 * One stored preset: an id, a user-visible name, its type ("globals" or "display"), the component
 * its values came from ("globals", "clock" or "widget") and the values themselves. Immutable;
 * withId and withName return changed copies.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class SettingsPreset {
    final String id;
    final String name;
    final String type;
    final String source;
    final Map<String, Object> values;

    SettingsPreset(String id, String name, String type, String source,
            Map<String, ?> values) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.source = source;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    SettingsPreset withId(String newId) {
        return new SettingsPreset(newId, name, type, source, values);
    }

    SettingsPreset withName(String newName) {
        return new SettingsPreset(id, newName, type, source, values);
    }
}
