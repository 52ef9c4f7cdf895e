/*
 * Moves the clock's settings between SharedPreferences, an in-memory preset library and a
 * versioned JSON backup, limited to fixed suffix lists for each component. Preference keys are a
 * prefix plus a suffix: "W" for globals, "W" plus a widget id for one widget, and "C" for the
 * full-screen clock. Reads go through settingsForSuffixes and the default fillers, and writes go
 * through putValues, which drops any suffix the prefix does not allow. Import, reset and apply
 * first save the state they are about to overwrite as a preset, then remove and rewrite keys in
 * one editor. Import validates the whole backup before any editor is opened, so a bad file changes
 * nothing.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded transfer and reset operations for the known settings schema. */
final class SettingsStore {
    /**
     * Preference key holding the whole preset library as one JSON array string, in the shape
     * produced by presetsToJson.
     */
    static final String PRESETS_KEY = "settingsPresets";
    /**
     * validateBackup rejects any file whose "format" field is not exactly this string.
     */
    static final String BACKUP_FORMAT = "uk.co.weltalin.p1rpp.secondsclock.settings";
    /**
     * Only this exact version is accepted on import; both older and newer numbers are rejected.
     */
    static final int BACKUP_VERSION = 1;

    /**
     * Suffixes stored for each widget under "W<id>", and also the first part of the global schema
     * under plain "W". This list decides which keys are read, validated, removed and written for a
     * widget.
     */
    static final String[] WIDGET_SETTING_SUFFIXES = {
            "bgcolour", "fgcolour", "touchaction", "analogMode", "formatSyncEnabled", "textStyleEmoji",
            "advancedFormatMode",
            "showTime", "showSeconds", "showWeekDay", "showShortDate", "showMonthDay",
            "showMonth", "showYear", "showNextAlarm", "relativeAlarmDay", "lineColorsEnabled",
            "format", "formatHorizontal", "formatVertical", "formatProfile"
    };

    /**
     * Line colour settings exist only in the global schema, not for single widgets or the clock.
     */
    private static final String[] LINE_COLOR_SETTING_SUFFIXES = {
            "lineColorProfile", "lineColorSeed"
    };

    /**
     * Declared after both source arrays so that they are already initialised when combine runs;
     * gives the 21 widget suffixes followed by the 2 line colour suffixes.
     */
    private static final String[] GLOBAL_SETTING_SUFFIXES = combine(WIDGET_SETTING_SUFFIXES, LINE_COLOR_SETTING_SUFFIXES);

    /**
     * Suffixes stored under the "C" prefix for the full-screen clock; it shares some names with
     * the widget list but has its own keys such as secondsSize and 7seg.
     */
    static final String[] CLOCK_SETTING_SUFFIXES = {
            "showWeekDay", "showShortDate", "showMonthDay", "showMonth", "analogMode",
            "showYear", "secondsSize", "advancedFormatMode", "format", "formatPortrait", "formatLandscape",
            "formatSyncEnabled", "formatProfile", "textStyleEmoji", "fgcolour",
            "minBright", "alpha", "threshold", "onlyalpha", "7seg", "forcevertical",
            "showNextAlarm", "relativeAlarmDay", "advancedLargeTime", "lineColorsEnabled"
    };

    /**
     * Keys in this list must hold String values when validated; keys in neither this list nor
     * BOOLEAN_SETTINGS must hold Integer values.
     */
    private static final String[] STRING_SETTINGS = {
            "format", "formatHorizontal", "formatVertical", "formatPortrait", "formatLandscape", "lineColorSeed"
    };

    /**
     * Keys in this list must hold Boolean values when validated by invalidSetting.
     */
    private static final String[] BOOLEAN_SETTINGS = {
            "formatSyncEnabled", "textStyleEmoji", "advancedFormatMode", "showNextAlarm", "relativeAlarmDay",
            "analogMode", "showSeconds", "7seg", "forcevertical", "advancedLargeTime", "lineColorsEnabled"
    };

    /**
     * Snapshot of one placed widget: its id, trimmed name (empty when unnamed) and portable
     * settings with widget defaults filled in.
     */
    static final class WidgetRecord {
        final int id;
        final String name;
        final Map<String, Object> values;

        WidgetRecord(int id, String name, Map<String, Object> values) {
            this.id = id;
            this.name = name;
            this.values = values;
        }
    }

    /**
     * Outcome of addPreset: exactly one field is non-null, either the preset that was stored or
     * the existing preset that made the request a duplicate.
     */
    static final class AddResult {
        final SettingsPreset added;
        final SettingsPreset duplicate;

        AddResult(SettingsPreset added, SettingsPreset duplicate) {
            this.added = added;
            this.duplicate = duplicate;
        }
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SettingsStore() {}

    /**
     * Builds one record per widget id the manager reports for the component. Ids are sorted
     * ascending, so the list order is stable, and importBackup binds a name to the first matching
     * record in this order.
     */
    static List<WidgetRecord> activeWidgets(SharedPreferences prefs, AppWidgetManager manager, ComponentName component) {
        int[] ids = manager.getAppWidgetIds(component);
        Arrays.sort(ids);
        List<WidgetRecord> result = new ArrayList<>();
        for (int id : ids) {
            result.add(new WidgetRecord(id, widgetName(prefs, id), widgetValues(prefs.getAll(), id)));
        }
        return result;
    }

    /**
     * Returns the trimmed stored name, or an empty string when none is stored or when the key
     * holds a non-String value (getString then throws ClassCastException).
     */
    static String widgetName(SharedPreferences prefs, int widgetId) {
        try {
            String name = prefs.getString(widgetPrefix(widgetId) + "name", "");
            return name == null ? "" : name.trim();
        } catch (ClassCastException ignored) {
            return "";
        }
    }

    /**
     * Names compare trimmed and lower-cased, so "Kitchen " clashes with "kitchen". An empty
     * candidate is always allowed, and the widget being renamed is skipped so it can keep its own
     * name.
     */
    static boolean isWidgetNameAvailable(SharedPreferences prefs, AppWidgetManager manager,
                                         ComponentName component, int currentWidgetId, String candidate) {
        String normalized = normalizeName(candidate);
        if (normalized.isEmpty()) return true;
        for (int id : manager.getAppWidgetIds(component)) {
            if (id != currentWidgetId && normalized.equals(normalizeName(widgetName(prefs, id)))) return false;
        }
        return true;
    }

    /**
     * A null or blank name removes the key, so the widget becomes unnamed rather than storing
     * whitespace. The write is asynchronous through apply.
     */
    static void renameWidget(SharedPreferences prefs, int widgetId, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        String key = widgetPrefix(widgetId) + "name";
        if (name == null || name.trim().isEmpty()) editor.remove(key);
        else editor.putString(key, name.trim());
        editor.apply();
    }

    /**
     * A missing key reads as "[]" and gives an empty list. Any malformed entry makes readPreset
     * throw, so the whole read fails and no partial list is returned.
     */
    static List<SettingsPreset> readPresets(SharedPreferences prefs) throws JSONException {
        JSONArray array = new JSONArray(prefs.getString(PRESETS_KEY, "[]"));
        List<SettingsPreset> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(readPreset(array.getJSONObject(i)));
        return result;
    }

    /**
     * Replaces the stored library with the given collection in iteration order, written
     * asynchronously through apply.
     */
    static void writePresets(SharedPreferences prefs, Collection<SettingsPreset> presets) throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PRESETS_KEY, presetsToJson(presets).toString());
        editor.apply();
    }

    /**
     * Builds {"format", "version", "active": {"globals", "clock", "widgets": [{"name",
     * "values"}]}, "presets": [...]}. Values are typed by settingsJson, and globals also carry
     * alarmMaxAgeHours. Throws if the stored preset library cannot be parsed.
     */
    static JSONObject createBackup(SharedPreferences prefs, AppWidgetManager manager, ComponentName component)
            throws JSONException {
        Map<String, ?> all = prefs.getAll();
        JSONObject backup = new JSONObject();
        backup.put("format", BACKUP_FORMAT);
        backup.put("version", BACKUP_VERSION);

        JSONObject active = new JSONObject();
        active.put("globals", settingsJson(backupGlobalValues(all)));
        active.put("clock", settingsJson(clockValues(all)));
        JSONArray widgets = new JSONArray();
        for (WidgetRecord widget : activeWidgets(prefs, manager, component)) {
            JSONObject entry = new JSONObject();
            entry.put("name", widget.name);
            entry.put("values", settingsJson(widget.values));
            widgets.put(entry);
        }
        active.put("widgets", widgets);
        backup.put("active", active);
        backup.put("presets", presetsToJson(readPresets(prefs)));
        return backup;
    }

    /**
     * Writes the backup indented by two spaces as UTF-8. It flushes but does not close the stream,
     * so the caller still owns it.
     */
    static void writeBackup(OutputStream output, JSONObject backup) throws IOException, JSONException {
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        writer.write(backup.toString(2));
        writer.flush();
    }

    /**
     * Reads UTF-8 text in 4096-character chunks and stops with an IOException once the character
     * count passes 5 * 1024 * 1024 = 5,242,880. The limit counts characters, not bytes. The parsed
     * object is fully validated before it is returned.
     */
    static JSONObject readBackup(InputStream input) throws IOException, JSONException {
        StringBuilder raw = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        char[] buffer = new char[4096];
        int read;
        int total = 0;
        while ((read = reader.read(buffer)) != -1) {
            total += read;
            if (total > 5 * 1024 * 1024) throw new IOException("Settings file is too large");
            raw.append(buffer, 0, read);
        }
        JSONObject backup = new JSONObject(raw.toString());
        validateBackup(backup);
        return backup;
    }

    /**
     * Widget entry from a backup; the name is trimmed and null becomes empty, so later
     * normalizeName and isEmpty checks never see null.
     */
    private static final class ImportedWidget {
        final String name;
        final Map<String, Object> values;

        ImportedWidget(String name, Map<String, Object> values) {
            this.name = name == null ? "" : name.trim();
            this.values = values;
        }
    }

    /**
     * Pairs the name of an incoming preset with the name of the stored preset it duplicated, for
     * reporting after import.
     */
    static final class DuplicatePreset {
        final String incomingName;
        final String existingName;

        DuplicatePreset(String incomingName, String existingName) {
            this.incomingName = incomingName;
            this.existingName = existingName;
        }
    }

    /**
     * appliedWidgets counts active widgets overwritten from the backup; storedUnmatchedWidgets
     * counts imported widgets that were stored only as presets.
     */
    static final class ImportResult {
        int appliedWidgets;
        int storedUnmatchedWidgets;
        final List<DuplicatePreset> duplicates = new ArrayList<>();
    }

    /**
     * Order matters: everything is parsed and validated, the current state is archived as presets,
     * the imported presets and active state are added to the library, and only then are
     * preferences changed, all in one editor and one commit.
     */
    static ImportResult importBackup(SharedPreferences prefs, AppWidgetManager manager, ComponentName component,
                                     JSONObject backup) throws JSONException {
        // Validated again here because a caller can pass a JSONObject that did not come through
        // readBackup.
        validateBackup(backup);
        JSONObject active = backup.getJSONObject("active");
        Map<String, Object> globalValues = readComponentSettings(active.getJSONObject("globals"), "globals");
        // Taken out of the global map because it is stored under its own key without the "W"
        // prefix and is written separately below.
        Object maxAge = globalValues.remove(AlarmTimeRelevance.MAX_AGE_KEY);
        Map<String, Object> clockValues = readComponentSettings(active.getJSONObject("clock"), "clock");
        // Fills the gaps so that stored presets and written keys hold a complete schema even when
        // the backup omitted settings.
        addWidgetDefaults(globalValues);
        addLineColorDefaults(globalValues);
        addClockDefaults(clockValues);
        List<ImportedWidget> widgets = readWidgets(active.getJSONArray("widgets"));
        List<SettingsPreset> importedPresets = new ArrayList<>();
        JSONArray presets = backup.getJSONArray("presets");
        for (int i = 0; i < presets.length(); i++) importedPresets.add(readPreset(presets.getJSONObject(i)));
        List<SettingsPreset> presetLibrary = readPresets(prefs);

        // Current widgets on the device; their names are the binding targets for imported widget
        // settings.
        List<WidgetRecord> activeWidgets = activeWidgets(prefs, manager, component);
        // Counts each normalized imported name; unnamed widgets are not counted and can never be
        // matched.
        Map<String, Integer> imported = new HashMap<>();
        for (ImportedWidget widget : widgets) {
            String key = normalizeName(widget.name);
            if (!key.isEmpty()) imported.put(key, imported.containsKey(key) ? imported.get(key) + 1 : 1);
        }
        // Same count over the active widgets, so a name's uniqueness can be checked on both sides.
        Map<String, Integer> activeCounts = new HashMap<>();
        for (WidgetRecord widget : activeWidgets) {
            String key = normalizeName(widget.name);
            if (!key.isEmpty()) activeCounts.put(key, activeCounts.containsKey(key) ? activeCounts.get(key) + 1 : 1);
        }
        // An imported widget is bound only when its name occurs exactly once in the backup and
        // exactly once on the device. For example, two imported "Desk" entries, or two "Desk"
        // widgets on screen, leave every "Desk" unbound.
        Map<Integer, ImportedWidget> widgetMatches = new LinkedHashMap<>();
        for (ImportedWidget widget : widgets) {
            String key = normalizeName(widget.name);
            Integer importedCount = imported.get(key);
            Integer activeCount = activeCounts.get(key);
            if (key.isEmpty() || importedCount == null || importedCount != 1 || activeCount == null || activeCount != 1) continue;
            // Finds the single active widget with that name; the unique count guarantees at most
            // one hit.
            for (WidgetRecord candidate : activeWidgets) {
                if (normalizeName(candidate.name).equals(key)) {
                    widgetMatches.put(candidate.id, widget);
                    break;
                }
            }
        }

        ImportResult result = new ImportResult();
        SharedPreferences.Editor editor = prefs.edit();
        // Snapshot taken before any edit, so the archived presets describe the state being
        // replaced.
        Map<String, ?> current = prefs.getAll();
        // Saves the current globals and clock as presets so the import can be undone from the
        // library.
        addOldSettingsPreset(presetLibrary, "GLOBALS", "globals", "globals", globalValues(current));
        addOldSettingsPreset(presetLibrary, "Full-screen clock", "display", "clock", clockValues(current));
        // Only matched widgets are archived, because only their keys are overwritten below.
        for (WidgetRecord widget : activeWidgets) {
            if (widgetMatches.containsKey(widget.id)) {
                addOldSettingsPreset(presetLibrary, widgetPresetBaseName(widget), "display", "widget", widget.values);
            }
        }
        // Each imported preset goes through addPreset, so duplicates are reported and same-name
        // entries are archived instead of lost.
        for (SettingsPreset preset : importedPresets) addImportedPreset(presetLibrary, preset, result);

        // The imported active globals and clock are also kept in the library as presets, besides
        // being written to preferences.
        addImportedPreset(presetLibrary, new SettingsPreset(newId(), "GLOBALS", "globals", "globals", globalValues), result);
        addImportedPreset(presetLibrary, new SettingsPreset(newId(), "Full-screen clock", "display", "clock", clockValues), result);
        // Unnamed imported widgets get sequential names: the first becomes "Imported widget 001",
        // the next "Imported widget 002".
        int unnamed = 1;
        for (ImportedWidget widget : widgets) {
            String name = widget.name.trim();
            if (name.isEmpty()) name = String.format(Locale.ROOT, "Imported widget %03d", unnamed++);
            boolean added = addImportedPreset(presetLibrary, new SettingsPreset(newId(), name, "display", "widget", widget.values), result);
            boolean bound = false;
            // Identity comparison, so a widget object counts as bound only if that exact object
            // was matched.
            for (ImportedWidget matched : widgetMatches.values()) {
                if (matched == widget) {
                    bound = true;
                    break;
                }
            }
            // Counts widgets whose preset was stored but which were not applied to any screen
            // widget; duplicates are not counted.
            if (added && !bound) result.storedUnmatchedWidgets++;
        }

        // SharedPreferences editors carry out removals before puts, so this clears global keys the
        // backup lacks while the puts that follow still win.
        replacePrefix(editor, "W", true);
        putValues(editor, "W", globalValues);
        // Already checked by validateBackup, so only a supported Integer reaches this write; a
        // missing value leaves the existing key untouched.
        if (maxAge instanceof Integer) editor.putInt(AlarmTimeRelevance.MAX_AGE_KEY, (Integer) maxAge);
        replacePrefix(editor, "C", false);
        putValues(editor, "C", clockValues);
        // Replaces every widget key of each bound widget with the imported values.
        for (Map.Entry<Integer, ImportedWidget> match : widgetMatches.entrySet()) {
            replaceWidgetValues(editor, match.getKey(), match.getValue().values);
            result.appliedWidgets++;
        }
        editor.putString(PRESETS_KEY, presetsToJson(presetLibrary).toString());
        // commit is synchronous, so a failed save is reported to the caller as an exception
        // instead of being lost silently.
        if (!editor.commit()) throw new JSONException("Could not save imported settings");
        return result;
    }

    /**
     * A duplicate, as decided by SettingsPresetRules.duplicateOf, stops the add. Otherwise
     * existing presets with the same name are renamed out of the way, and the requested id is kept
     * unless it is empty or already in use, in which case a fresh UUID is used.
     */
    static AddResult addPreset(List<SettingsPreset> target, SettingsPreset requested) {
        SettingsPreset duplicate = SettingsPresetRules.duplicateOf(requested, target);
        if (duplicate != null) return new AddResult(null, duplicate);
        archiveSameNamePresets(target, requested.name);
        String id = requested.id.isEmpty() || hasPresetId(target, requested.id) ? newId() : requested.id;
        SettingsPreset added = requested.withId(id);
        target.add(added);
        return new AddResult(added, null);
    }

    /**
     * Stores a snapshot of current values under a name chosen by
     * SettingsPresetRules.oldSettingsName from the existing names. If an equal preset already
     * exists, that one is returned and nothing is added; an empty map returns null.
     */
    static SettingsPreset addOldSettingsPreset(List<SettingsPreset> target, String rawName, String type,
                                               String source, Map<String, ?> currentValues) {
        if (currentValues.isEmpty()) return null;
        SettingsPreset candidate = new SettingsPreset(newId(),
                SettingsPresetRules.oldSettingsName(rawName, presetNames(target)), type, source, currentValues);
        SettingsPreset duplicate = SettingsPresetRules.duplicateOf(candidate, target);
        if (duplicate != null) return duplicate;
        target.add(candidate);
        return candidate;
    }

    /**
     * A null or blank name is refused with false. The preset's own name is dropped from the clash
     * list, so SettingsPresetRules.availableName can give it back unchanged. Returns false when no
     * preset has the id.
     */
    static boolean renamePreset(List<SettingsPreset> target, String id, String requestedName) {
        String name = requestedName == null ? "" : requestedName.trim();
        if (name.isEmpty()) return false;
        for (int i = 0; i < target.size(); i++) {
            SettingsPreset preset = target.get(i);
            if (preset.id.equals(id)) {
                List<String> otherNames = new ArrayList<>(presetNames(target));
                otherNames.remove(preset.name);
                target.set(i, preset.withName(SettingsPresetRules.availableName(name, otherNames)));
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search by id; returns null when no preset matches.
     */
    static SettingsPreset findPreset(List<SettingsPreset> presets, String id) {
        for (SettingsPreset preset : presets) if (preset.id.equals(id)) return preset;
        return null;
    }

    /**
     * Walks backwards so removing an element never shifts entries still to be checked; every
     * preset with the id is removed.
     */
    static void removePreset(List<SettingsPreset> target, String id) {
        for (int i = target.size() - 1; i >= 0; i--) if (target.get(i).id.equals(id)) target.remove(i);
    }

    /**
     * Global settings are the "W" keys for the 23 global suffixes, including line colour settings,
     * with defaults filled in.
     */
    static Map<String, Object> globalValues(Map<String, ?> source) {
        return settingsForSuffixes(source, "W", GLOBAL_SETTING_SUFFIXES);
    }

    /**
     * alarmMaxAgeHours is added for backups only; an absent, non-Integer or unsupported stored
     * value is written as 0.
     */
    static Map<String, Object> backupGlobalValues(Map<String, ?> source) {
        Map<String, Object> values = globalValues(source);
        Object value = source.get(AlarmTimeRelevance.MAX_AGE_KEY);
        int maxAge = value instanceof Integer ? (Integer) value : 0;
        values.put(AlarmTimeRelevance.MAX_AGE_KEY, AlarmTimeRelevance.isSupportedMaxAgeHours(maxAge) ? maxAge : 0);
        return values;
    }

    static Map<String, Object> clockValues(Map<String, ?> source) {
        return settingsForSuffixes(source, "C", CLOCK_SETTING_SUFFIXES);
    }

    /**
     * Same suffix list as the globals minus line colours, read under "W<id>", for example
     * "W7bgcolour".
     */
    static Map<String, Object> widgetValues(Map<String, ?> source, int widgetId) {
        return settingsForSuffixes(source, widgetPrefix(widgetId), WIDGET_SETTING_SUFFIXES);
    }

    /**
     * Copies only values of types that SharedPreferences and the JSON encoding both handle.
     * Defaults are chosen by prefix: "C" gets clock defaults and any other prefix gets widget
     * defaults, with plain "W" also getting line colour defaults. LinkedHashMap keeps the
     * suffix-list order.
     */
    private static Map<String, Object> settingsForSuffixes(Map<String, ?> source, String prefix, String[] suffixes) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String suffix : suffixes) {
            Object value = source.get(prefix + suffix);
            if (isPortableValue(value)) values.put(suffix, value);
        }
        if (prefix.equals("C")) addClockDefaults(values);
        else addWidgetDefaults(values);
        if (prefix.equals("W")) addLineColorDefaults(values);
        return values;
    }

    /**
     * Only missing keys are filled; values already present, including imported ones, are kept.
     */
    private static void addWidgetDefaults(Map<String, Object> values) {
        putDefault(values, "bgcolour", 0);
        putDefault(values, "fgcolour", 0xFFFFFFFF);
        putDefault(values, "touchaction", 0);
        putDefault(values, "analogMode", false);
        putDefault(values, "formatSyncEnabled", true);
        putDefault(values, "textStyleEmoji", false);
        // An existing free-form format implies advanced format mode.
        putDefault(values, "advancedFormatMode", values.containsKey("format"));
        putDefault(values, "showTime", 2);
        // Read after its own default so the derived value is defined: with showTime missing or 2,
        // showSeconds defaults to true, and with showTime 1 it defaults to false.
        Object showTime = values.get("showTime");
        putDefault(values, "showSeconds",
                showTime instanceof Number && ((Number) showTime).intValue() == 2);
        putDefault(values, "showWeekDay", 2);
        putDefault(values, "showShortDate", 0);
        putDefault(values, "showMonthDay", 1);
        putDefault(values, "showMonth", 2);
        putDefault(values, "showYear", 1);
        putDefault(values, "showNextAlarm", false);
        putDefault(values, "relativeAlarmDay", false);
        putDefault(values, "lineColorsEnabled", false);
        putDefault(values, "formatProfile", 0);
    }

    /**
     * Clock counterpart of addWidgetDefaults; clock keys not listed here, such as minBright and
     * alpha, stay absent when unset.
     */
    private static void addClockDefaults(Map<String, Object> values) {
        putDefault(values, "showWeekDay", 2);
        putDefault(values, "showShortDate", 0);
        putDefault(values, "showMonthDay", 1);
        putDefault(values, "showMonth", 2);
        putDefault(values, "showYear", 1);
        putDefault(values, "analogMode", false);
        putDefault(values, "secondsSize", 255);
        putDefault(values, "advancedFormatMode", false);
        putDefault(values, "formatSyncEnabled", true);
        putDefault(values, "formatProfile", 0);
        putDefault(values, "textStyleEmoji", false);
        putDefault(values, "fgcolour", 0xFFFFFFFF);
        putDefault(values, "onlyalpha", 0);
        putDefault(values, "7seg", false);
        putDefault(values, "forcevertical", false);
        putDefault(values, "showNextAlarm", false);
        putDefault(values, "relativeAlarmDay", false);
        putDefault(values, "advancedLargeTime", true);
        putDefault(values, "lineColorsEnabled", false);
    }

    /**
     * Only global maps get these, since line colour settings are not part of the widget or clock
     * schemas.
     */
    private static void addLineColorDefaults(Map<String, Object> values) {
        putDefault(values, "lineColorProfile", 0);
        putDefault(values, "lineColorSeed", LineColors.DEFAULT_SEED);
    }

    /**
     * A key already mapped, even to a falsy value such as 0 or false, is never overwritten.
     */
    private static void putDefault(Map<String, Object> values, String key, Object value) {
        if (!values.containsKey(key)) values.put(key, value);
    }

    /**
     * The id is appended directly, so widget 7 uses prefix "W7"; the digit after "W" separates
     * widget keys from global "W" keys in isAllowedSuffix.
     */
    static String widgetPrefix(int widgetId) {
        return "W" + widgetId;
    }

    /**
     * Trims and lower-cases with the root locale so comparisons do not depend on the device
     * language; null becomes empty.
     */
    static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Archives current globals, then removes every global "W" key so defaults apply. The same
     * commit saves the library, and the caller's list is changed in place.
     */
    static void resetGlobals(SharedPreferences prefs, List<SettingsPreset> presets) throws JSONException {
        Map<String, ?> current = prefs.getAll();
        addOldSettingsPreset(presets, "GLOBALS", "globals", "globals", globalValues(current));
        SharedPreferences.Editor editor = prefs.edit();
        removePrefix(editor, "W", true);
        savePresetsInEditor(editor, presets);
    }

    /**
     * Clock counterpart of resetGlobals: archives and then removes every "C" clock key.
     */
    static void resetClock(SharedPreferences prefs, List<SettingsPreset> presets) throws JSONException {
        Map<String, ?> current = prefs.getAll();
        addOldSettingsPreset(presets, "Full-screen clock", "display", "clock", clockValues(current));
        SharedPreferences.Editor editor = prefs.edit();
        removePrefix(editor, "C", false);
        savePresetsInEditor(editor, presets);
    }

    /**
     * Globals are captured before the archive is made, then copied over the widget's keys, so the
     * widget takes on the global settings. Line colour keys are dropped by putValues because
     * widget prefixes do not allow them.
     */
    static void resetWidget(SharedPreferences prefs, List<SettingsPreset> presets,
                            int widgetId, String widgetName) throws JSONException {
        Map<String, ?> current = prefs.getAll();
        Map<String, Object> portableGlobals = globalValues(current);
        addOldSettingsPreset(presets, widgetName == null || widgetName.isEmpty() ? "Widget" : widgetName,
                "display", "widget", widgetValues(current, widgetId));
        SharedPreferences.Editor editor = prefs.edit();
        replaceWidgetValues(editor, widgetId, portableGlobals);
        savePresetsInEditor(editor, presets);
    }

    /**
     * Handles three target combinations; any other pairing only rewrites the preset list. Each
     * handled case archives the state it overwrites, and the write uses apply, so it is
     * asynchronous.
     */
    static void applyPresetToComponent(SharedPreferences prefs, List<SettingsPreset> presets,
                                       SettingsPreset preset, String target, int widgetId)
            throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> current = prefs.getAll();
        // A globals preset replaces every global key, so settings missing from the preset fall
        // back to defaults.
        if (preset.type.equals("globals") && target.equals("globals")) {
            addOldSettingsPreset(presets, "GLOBALS", "globals", "globals", globalValues(current));
            removePrefix(editor, "W", true);
            putValues(editor, "W", preset.values);
        } else if (preset.type.equals("display") && target.equals("clock")) {
            // Values are adapted by SettingsTransferRules.forTarget. A clock-sourced preset clears
            // all clock keys first, while a widget-sourced one is laid over the existing clock
            // keys, so clock-only settings survive.
            Map<String, Object> compatible = SettingsTransferRules.forTarget(
                    preset.source, "clock", preset.values);
            if (preset.source.equals("clock")) {
                addOldSettingsPreset(presets, "Full-screen clock", "display", "clock", clockValues(current));
                removePrefix(editor, "C", false);
            } else {
                addOldSettingsPreset(presets, "Full-screen clock", "display", "clock", clockValues(current));
            }
            putValues(editor, "C", compatible);
        } else if (preset.type.equals("display") && target.equals("widget")) {
            // Widget-sourced presets replace all of the widget's keys; clock-sourced ones are laid
            // over them, leaving widget-only settings such as bgcolour in place.
            Map<String, Object> currentWidget = widgetValues(current, widgetId);
            String widgetName = widgetName(prefs, widgetId);
            addOldSettingsPreset(presets, widgetName.isEmpty() ? "Widget" : widgetName,
                    "display", "widget", currentWidget);
            Map<String, Object> compatible = SettingsTransferRules.forTarget(
                    preset.source, "widget", preset.values);
            if (preset.source.equals("widget")) replaceWidgetValues(editor, widgetId, compatible);
            else putValues(editor, widgetPrefix(widgetId), compatible);
        }
        editor.putString(PRESETS_KEY, presetsToJson(presets).toString());
        editor.apply();
    }

    /**
     * Globals presets are always named "GLOBALS"; other types use the trimmed current name, or
     * "Full-screen clock" when it is blank.
     */
    static String suggestedPresetName(String type, String currentName) {
        if (type.equals("globals")) return "GLOBALS";
        return currentName == null || currentName.trim().isEmpty() ? "Full-screen clock" : currentName.trim();
    }

    static JSONArray presetsToJson(Collection<SettingsPreset> presets) throws JSONException {
        JSONArray array = new JSONArray();
        for (SettingsPreset preset : presets) array.put(presetToJson(preset));
        return array;
    }

    /**
     * Fails on the first problem and changes no state. The version test accepts only
     * BACKUP_VERSION.
     */
    private static void validateBackup(JSONObject backup) throws JSONException {
        if (!BACKUP_FORMAT.equals(backup.getString("format"))) {
            throw new JSONException("This is not a SecondsClock settings file");
        }
        int version = backup.getInt("version");
        if (version < BACKUP_VERSION || version > BACKUP_VERSION) {
            throw new JSONException("Unsupported settings file version");
        }
        JSONObject active = backup.getJSONObject("active");
        // Parse both the whole active state and every preset before mutating
        // preferences, so a malformed value cannot leave a partial import.
        readComponentSettings(active.getJSONObject("globals"), "globals");
        readComponentSettings(active.getJSONObject("clock"), "clock");
        readWidgets(active.getJSONArray("widgets"));
        JSONArray presets = backup.getJSONArray("presets");
        for (int i = 0; i < presets.length(); i++) readPreset(presets.getJSONObject(i));
    }

    /**
     * Each entry needs a "values" object valid for the widget schema. "name" may be missing or
     * null but must be a String otherwise, and widget defaults are filled in after validation.
     */
    private static List<ImportedWidget> readWidgets(JSONArray array) throws JSONException {
        List<ImportedWidget> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject source = array.getJSONObject(i);
            Map<String, Object> values = readComponentSettings(
                    source.getJSONObject("values"), "widget");
            Object name = source.isNull("name") ? null : source.opt("name");
            if (name != null && !(name instanceof String)) {
                throw new JSONException("Invalid widget name");
            }
            addWidgetDefaults(values);
            result.add(new ImportedWidget((String) name, values));
        }
        return result;
    }

    /**
     * Wraps each value as {"type", "value"}; for example showTime 2 becomes
     * {"type":"int","value":2}. Values of other types are left out rather than failing.
     */
    private static JSONObject settingsJson(Map<String, ?> values) throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            JSONObject encoded = new JSONObject();
            if (value instanceof String) encoded.put("type", "string");
            else if (value instanceof Boolean) encoded.put("type", "boolean");
            else if (value instanceof Integer) encoded.put("type", "int");
            else if (value instanceof Long) encoded.put("type", "long");
            else if (value instanceof Float) encoded.put("type", "float");
            else continue;
            encoded.put("value", value);
            result.put(entry.getKey(), encoded);
        }
        return result;
    }

    /**
     * Inverse of settingsJson. An object with no keys gives an empty map, an empty key or an
     * unknown type tag throws, and floats are read as double and narrowed back to float.
     */
    private static Map<String, Object> readSettings(JSONObject source) throws JSONException {
        Map<String, Object> values = new LinkedHashMap<>();
        JSONArray names = source.names();
        if (names == null) return values;
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            if (name.isEmpty()) throw new JSONException("Empty setting key");
            JSONObject encoded = source.getJSONObject(name);
            Object value;
            switch (encoded.getString("type")) {
                case "string": value = encoded.getString("value"); break;
                case "boolean": value = encoded.getBoolean("value"); break;
                case "int": value = encoded.getInt("value"); break;
                case "long": value = encoded.getLong("value"); break;
                case "float": value = (float) encoded.getDouble("value"); break;
                default: throw new JSONException("Unknown setting value type");
            }
            values.put(name, value);
        }
        return values;
    }

    private static JSONObject presetToJson(SettingsPreset preset) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", preset.id);
        object.put("name", preset.name);
        object.put("type", preset.type);
        object.put("source", preset.source);
        object.put("values", settingsJson(preset.values));
        return object;
    }

    /**
     * Type must be "globals" or "display", and display presets must name "clock" or "widget" as
     * source. The trimmed name must not be empty, values are validated against the source's schema
     * and then filled with that schema's defaults, and a missing id gets a fresh UUID.
     */
    private static SettingsPreset readPreset(JSONObject object) throws JSONException {
        String type = object.getString("type");
        if (!type.equals("globals") && !type.equals("display")) {
            throw new JSONException("Unknown preset type");
        }
        String source = object.optString("source", "");
        if (type.equals("globals")) {
            // GLOBALS presets always use the globals source, whatever is stored.
            source = "globals";
        } else if (!source.equals("clock") && !source.equals("widget")) {
            throw new JSONException("Unknown display preset source");
        }
        String name = object.getString("name").trim();
        if (name.isEmpty()) throw new JSONException("Preset name is empty");
        Map<String, Object> values = readComponentSettings(object.getJSONObject("values"), source);
        if (type.equals("globals") || source.equals("widget")) {
            addWidgetDefaults(values);
            if (type.equals("globals")) addLineColorDefaults(values);
        } else addClockDefaults(values);
        String id = object.optString("id", newId());
        return new SettingsPreset(id, name, type, source, values);
    }

    /**
     * Parses typed values and rejects the whole object if any key or value breaks the component's
     * schema.
     */
    private static Map<String, Object> readComponentSettings(JSONObject object, String component)
            throws JSONException {
        Map<String, Object> values = readSettings(object);
        String invalid = invalidSetting(values, component);
        if (invalid != null) throw new JSONException("Invalid setting: " + invalid);
        return values;
    }

    /**
     * Returns the first offending key, or "component type" for an unknown component, or null when
     * every entry passes. alarmMaxAgeHours is allowed only for globals and must be a supported
     * Integer.
     */
    static String invalidSetting(Map<String, ?> values, String component) {
        String[] allowed;
        if ("globals".equals(component)) allowed = GLOBAL_SETTING_SUFFIXES;
        else if ("widget".equals(component)) allowed = WIDGET_SETTING_SUFFIXES;
        else if ("clock".equals(component)) allowed = CLOCK_SETTING_SUFFIXES;
        else return "component type";

        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ("globals".equals(component) && AlarmTimeRelevance.MAX_AGE_KEY.equals(key)) {
                if (!(value instanceof Integer)
                        || !AlarmTimeRelevance.isSupportedMaxAgeHours((Integer) value)) {
                    return key;
                }
                continue;
            }
            // Keys outside the component's suffix list are rejected, not ignored.
            if (!contains(allowed, key)) return key;
            // Type rules: listed string keys need String, listed boolean keys need Boolean, and
            // every other key needs Integer, so Long and Float values never pass.
            if (contains(STRING_SETTINGS, key)) {
                if (!(value instanceof String)) return key;
            } else if (contains(BOOLEAN_SETTINGS, key)) {
                if (!(value instanceof Boolean)) return key;
            } else if (!(value instanceof Integer)) return key;
            // Only the known line colour profiles are accepted.
            if ("lineColorProfile".equals(key)) {
                int profile = (Integer) value;
                // Valid profiles are 0 to 4; this check is only reached for globals, the only
                // schema containing the key.
                if (profile < 0 || profile >= LineColors.PROFILE_COUNT) return key;
            }
        }
        return null;
    }

    private static boolean contains(String[] values, String candidate) {
        for (String value : values) if (value.equals(candidate)) return true;
        return false;
    }

    /**
     * Returns true when the preset was stored; a duplicate is recorded in the result with both
     * names and returns false.
     */
    private static boolean addImportedPreset(List<SettingsPreset> target,
                                             SettingsPreset requested,
                                             ImportResult result) {
        AddResult added = addPreset(target, requested);
        if (added.duplicate != null) {
            result.duplicates.add(new DuplicatePreset(requested.name, added.duplicate.name));
            return false;
        }
        return true;
    }

    /**
     * Every existing preset whose normalized name equals the incoming one is renamed to
     * "<incoming>-NNN". Names are recomputed after each rename, so existing "Desk" and "DESK" with
     * incoming "desk" become "desk-001" and "desk-002".
     */
    private static void archiveSameNamePresets(List<SettingsPreset> target, String incomingName) {
        String normalized = normalizeName(incomingName);
        if (normalized.isEmpty()) return;
        List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < target.size(); i++) {
            if (normalizeName(target.get(i).name).equals(normalized)) matches.add(i);
        }
        for (int index : matches) {
            Set<String> otherNames = new HashSet<>();
            for (int i = 0; i < target.size(); i++) {
                if (i != index) otherNames.add(normalizeName(target.get(i).name));
            }
            String archivedName = nextVersionName(incomingName, otherNames);
            target.set(index, target.get(index).withName(archivedName));
        }
    }

    /**
     * Tries -001, -002 and so on until a normalized name is free; it ends because the set is
     * finite, and past 999 the number simply grows wider.
     */
    private static String nextVersionName(String baseName, Set<String> otherNames) {
        for (int version = 1; ; version++) {
            String candidate = baseName + "-" + String.format(Locale.ROOT, "%03d", version);
            if (!otherNames.contains(normalizeName(candidate))) return candidate;
        }
    }

    private static List<String> presetNames(Collection<SettingsPreset> presets) {
        List<String> names = new ArrayList<>();
        for (SettingsPreset preset : presets) names.add(preset.name);
        return names;
    }

    private static boolean hasPresetId(Collection<SettingsPreset> presets, String id) {
        for (SettingsPreset preset : presets) if (preset.id.equals(id)) return true;
        return false;
    }

    /**
     * Removes all widget suffixes under the id's prefix and then writes the given values; because
     * removals happen first, exactly the keys in values remain.
     */
    private static void replaceWidgetValues(SharedPreferences.Editor editor,
                                            int widgetId, Map<String, ?> values) {
        String prefix = widgetPrefix(widgetId);
        for (String suffix : WIDGET_SETTING_SUFFIXES) editor.remove(prefix + suffix);
        putValues(editor, prefix, values);
    }

    private static void replacePrefix(SharedPreferences.Editor editor, String prefix, boolean globalSchema) {
        removePrefix(editor, prefix, globalSchema);
    }

    /**
     * globalSchema selects the 23 global suffixes, and otherwise the clock suffixes are used.
     */
    private static void removePrefix(SharedPreferences.Editor editor, String prefix, boolean globalSchema) {
        String[] suffixes = globalSchema ? GLOBAL_SETTING_SUFFIXES : CLOCK_SETTING_SUFFIXES;
        for (String suffix : suffixes) editor.remove(prefix + suffix);
    }

    /**
     * Keys not allowed for the prefix and values of unsupported types are skipped silently, so
     * callers can pass broader maps such as globals for a widget.
     */
    private static void putValues(SharedPreferences.Editor editor, String prefix, Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (!isAllowedSuffix(prefix, entry.getKey())) continue;
            String key = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
        }
    }

    /**
     * Commits synchronously and turns a failed save into an exception for the reset methods.
     */
    private static void savePresetsInEditor(SharedPreferences.Editor editor,
                                            List<SettingsPreset> presets) throws JSONException {
        editor.putString(PRESETS_KEY, presetsToJson(presets).toString());
        if (!editor.commit()) throw new JSONException("Could not save settings");
    }

    /**
     * "W" allows global suffixes, "C" allows clock suffixes, and "W" followed by a digit allows
     * widget suffixes; any other prefix allows nothing.
     */
    private static boolean isAllowedSuffix(String prefix, String suffix) {
        String[] allowed;
        if (prefix.equals("W")) allowed = GLOBAL_SETTING_SUFFIXES;
        else if (prefix.equals("C")) allowed = CLOCK_SETTING_SUFFIXES;
        else if (prefix.startsWith("W") && prefix.length() > 1 && Character.isDigit(prefix.charAt(1))) {
            allowed = WIDGET_SETTING_SUFFIXES;
        } else return false;
        for (String candidate : allowed) if (candidate.equals(suffix)) return true;
        return false;
    }

    /**
     * Same five types that settingsJson and putValues handle; string sets and null are excluded.
     */
    private static boolean isPortableValue(Object value) {
        return value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Float;
    }

    /**
     * Result holds all of first followed by all of second.
     */
    private static String[] combine(String[] first, String[] second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Unnamed widgets are archived under the base name "Widget".
     */
    private static String widgetPresetBaseName(WidgetRecord widget) {
        return widget.name.isEmpty() ? "Widget" : widget.name;
    }

    /**
     * Random UUID string used for presets whose id is absent or already taken.
     */
    private static String newId() {
        return UUID.randomUUID().toString();
    }
}
