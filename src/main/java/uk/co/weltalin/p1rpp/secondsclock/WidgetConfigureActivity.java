/*
 * Builds the widget configuration screen in code, for one placed widget ("W<id>" keys) or, when
 * started without a widget id, for the defaults of new widgets ("W" keys). The controls edit
 * m_values, a copy of the settings, and only Done stores it, so Cancel and Back leave the stored
 * settings as they were. A widget not configured before starts from the new-widget defaults. The
 * preset buttons work on the stored settings through SettingsStore and then reload m_values.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Implements OnClickListener so that every button made by addButton shares the one onClick below,
 * which tells the buttons apart by the fixed view ids that follow.
 */
public class WidgetConfigureActivity extends Activity_common
        implements View.OnClickListener {
    /** Fixed view ids of the buttons, matched by onClick. */
    private static final int DONE_ID = 13201;
    private static final int CANCEL_ID = 13202;
    private static final int SAVE_PRESET_ID = 13203;
    private static final int APPLY_PRESET_ID = 13204;
    private static final int RESET_WIDGET_ID = 13205;
    /**
     * On/off settings shown as checkboxes, with their labels. Integer settings store 1 or 0.
     */
    private static final String[] CHECKBOX_KEYS = {
            "showTime", "showSeconds", "showShortDate", "showMonthDay", "showYear",
            "showNextAlarm", "relativeAlarmDay", "analogMode", "textStyleEmoji",
            "lineColorsEnabled", "advancedFormatMode"
    };
    /**
     * Paired with CHECKBOX_KEYS by index, because resume walks both arrays with one counter. The
     * two arrays must keep the same length and order, or the labels shift onto the wrong settings,
     * or the loop runs past the end of this array.
     */
    private static final int[] CHECKBOX_LABELS = {
            R.string.widget_show_time, R.string.widget_show_seconds,
            R.string.widget_show_short_date, R.string.widget_show_month_day,
            R.string.widget_show_year, R.string.widget_show_next_alarm,
            R.string.widget_relative_alarm_day, R.string.widget_analog_mode,
            R.string.widget_text_style_emoji, R.string.widget_line_colors,
            R.string.widget_advanced_format_mode
    };
    /** AppWidgetManager.INVALID_APPWIDGET_ID when the new-widget defaults are configured. */
    private int m_widgetId;
    /**
     * The working copy that every control writes into. It is keyed by the bare setting suffix,
     * such as "showTime", without the "W" or "W<id>" prefix, which done puts back when storing.
     * Listeners read the field rather than a captured map, so they keep working after loadValues
     * replaces it.
     */
    private Map<String, Object> m_values;
    /** Null for the new-widget defaults, which have no name. */
    private EditText m_nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A widget host treats any end other than Done as a cancelled placement.
        setResult(RESULT_CANCELED);
        // Without the extra, getIntExtra returns INVALID_APPWIDGET_ID, and that value selects the
        // new-widget defaults screen throughout the class.
        m_widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // m_key is the prefix that done puts before each suffix. The "W" defaults and each
        // widget's "W<id>" keys live side by side in the same preferences.
        m_key = isWidget() ? SettingsStore.widgetPrefix(m_widgetId) : "W";
        // Loaded once here and not in resume, so rebuilding the screen keeps any edits not yet
        // saved in m_values.
        loadValues();
    }

    private boolean isWidget() {
        return m_widgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    /**
     * Reads the stored settings under m_key; a widget with none of its own keys yet takes the
     * new-widget defaults.
     */
    private void loadValues() {
        Map<String, ?> all = m_prefs.getAll();
        boolean configured = false;
        for (String suffix : SettingsStore.WIDGET_SETTING_SUFFIXES) {
            // One stored key under the prefix is enough to count as configured. For example, a
            // newly placed widget 7 with no "W7..." keys gets the "W" defaults, and Done then
            // stores them under "W7".
            configured |= all.containsKey(m_key + suffix);
        }
        m_values = configured
                ? SettingsStore.widgetValues(all, m_widgetId)
                : SettingsStore.globalValues(all);
    }

    @Override
    protected void resume() {
        super.resume();
        // The whole screen is rebuilt on each call. The old views are removed first, and every
        // control takes its starting state from m_values, so calling resume again shows the
        // current values.
        removeAllViews(m_topLayout);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padDp = dp(12);
        content.setPadding(padDp, dp(4), padDp, padDp);

        TextView title = centredLabel(isWidget() ? R.string.widget_config_title
                : R.string.widget_defaults_title, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(title, matchWrap());

        if (isWidget()) {
            addLabel(content, R.string.widget_name_label);
            // On a rebuild, the name typed so far is carried over from the old field. Only the
            // first build reads the stored name, because m_nameInput is null until then.
            String name = m_nameInput == null
                    ? SettingsStore.widgetName(m_prefs, m_widgetId)
                    : m_nameInput.getText().toString();
            m_nameInput = new EditText(this);
            m_nameInput.setSingleLine(true);
            m_nameInput.setText(name);
            content.addView(m_nameInput, matchWrap());
        }
        for (int i = 0; i < CHECKBOX_KEYS.length; ++i) {
            addCheckBox(content, CHECKBOX_KEYS[i], CHECKBOX_LABELS[i]);
        }
        // Each of these settings is an index into its string array; choice turns a missing or
        // out-of-range index into 0.
        addChoice(content, "showWeekDay", R.string.widget_week_day_button,
                R.array.widget_name_styles);
        addChoice(content, "showMonth", R.string.widget_month_button,
                R.array.widget_name_styles);
        addChoice(content, "touchaction", R.string.widget_touch_action_button,
                R.array.widget_touch_actions);
        addTextField(content, R.string.widget_fgcolour_label, "fgcolour");
        addTextField(content, R.string.widget_bgcolour_label, "bgcolour");
        addTextField(content, R.string.widget_format_label, "format");

        // Preset and reset act on this widget's own stored keys through m_widgetId, so they are
        // offered only for a placed widget.
        if (isWidget()) {
            addButton(content, R.string.widget_save_preset, SAVE_PRESET_ID);
            addButton(content, R.string.widget_apply_preset, APPLY_PRESET_ID);
            addButton(content, R.string.widget_reset, RESET_WIDGET_ID);
        }
        addButton(content, R.string.global_settings_done, DONE_ID);
        addButton(content, android.R.string.cancel, CANCEL_ID);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        m_topLayout.addView(scroll, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void addLabel(LinearLayout content, int textId) {
        TextView label = new TextView(this);
        label.setText(textId);
        label.setPadding(0, dp(6), 0, 0);
        content.addView(label, matchWrap());
    }

    private void addCheckBox(LinearLayout content, String key, int labelId) {
        CheckBox check = new CheckBox(this);
        check.setText(labelId);
        Object value = m_values.get(key);
        // A setting may hold a Boolean or an Integer. Any non-zero Integer counts as checked; a
        // missing value, or one of another type, counts as unchecked.
        check.setChecked(value instanceof Boolean ? (Boolean) value
                : value instanceof Integer && (Integer) value != 0);
        // The type written back follows the value read when the box was built. An Integer setting
        // gets 1 or 0, and anything else, a missing value included, gets a Boolean.
        check.setOnCheckedChangeListener((button, checked) -> m_values.put(key,
                value instanceof Integer ? (Object) (checked ? 1 : 0) : checked));
        content.addView(check, matchWrap());
    }

    /**
     * A button showing the chosen option of an integer setting; each press moves to the next.
     */
    private void addChoice(LinearLayout content, String key, int labelId,
            int optionsId) {
        String[] options = getResources().getStringArray(optionsId);
        Button button = new Button(this);
        button.setAllCaps(false);
        // The label resource is a format string with one argument, the text of the current option.
        button.setText(getString(labelId, options[choice(key, options)]));
        button.setOnClickListener(view -> {
            // Reads the current index from m_values on each press, then wraps it. With three
            // options, index 2 becomes (2 + 1) % 3 = 0.
            int next = (choice(key, options) + 1) % options.length;
            // Stores an Integer even if the value before was missing or of another type.
            m_values.put(key, next);
            button.setText(getString(labelId, options[next]));
        });
        content.addView(button, matchWrap());
    }

    private int choice(String key, String[] options) {
        Object value = m_values.get(key);
        int index = value instanceof Integer ? (Integer) value : 0;
        // For example, a stored 5 with three options shows option 0, and the next press stores 1.
        return index < 0 || index >= options.length ? 0 : index;
    }

    /**
     * A colour is written as #AARRGGBB; text that isn't a colour leaves the last valid one.
     */
    private void addTextField(LinearLayout content, int labelId, String key) {
        addLabel(content, labelId);
        // Every field except "format" holds a colour. Only the colour fields are single-line, so a
        // format can contain line breaks.
        boolean colour = !key.equals("format");
        EditText field = new EditText(this);
        field.setSingleLine(colour);
        Object value = m_values.get(key);
        // Shows the int as eight hex digits of its unsigned value: -16777216 shows as #FF000000.
        field.setText(colour ? String.format(Locale.ROOT, "#%08X", value)
                : value == null ? "" : value.toString());
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!colour) {
                    // Format text is stored exactly as typed, on every change.
                    m_values.put(key, s.toString());
                    return;
                }
                try {
                    // Color.parseColor throws IllegalArgumentException for half-typed text such as
                    // "#FF00", so m_values keeps the last colour that parsed. trim lets
                    // surrounding spaces pass.
                    m_values.put(key, Color.parseColor(s.toString().trim()));
                } catch (IllegalArgumentException ex) {
                    // Not a colour (yet): the value stays as it was.
                }
            }
        });
        content.addView(field, matchWrap());
    }

    private void addButton(LinearLayout content, int textId, int buttonId) {
        Button button = new Button(this);
        button.setText(textId);
        // This id is what onClick matches to choose the action.
        button.setId(buttonId);
        button.setAllCaps(false);
        button.setOnClickListener(this);
        content.addView(button, matchWrap());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == DONE_ID) {
            done();
        } else if (view.getId() == CANCEL_ID) {
            // The result stays RESULT_CANCELED from onCreate, and m_values is dropped without
            // being stored.
            finish();
        } else if (view.getId() == SAVE_PRESET_ID) {
            savePreset();
        } else if (view.getId() == APPLY_PRESET_ID) {
            choosePreset();
        } else if (view.getId() == RESET_WIDGET_ID) {
            confirmReset();
        }
    }

    private String widgetName() {
        // The defaults screen has no name field, so its name is empty.
        return m_nameInput == null ? "" : m_nameInput.getText().toString();
    }

    /** The edited values of the widget schema, as they are stored. */
    private Map<String, Object> widgetSettings() {
        // Keeps only the suffixes of the widget schema, in WIDGET_SETTING_SUFFIXES order, and
        // skips any suffix that m_values lacks. A key outside the schema is therefore neither
        // stored by done nor saved in a preset.
        Map<String, Object> settings = new LinkedHashMap<>();
        for (String suffix : SettingsStore.WIDGET_SETTING_SUFFIXES) {
            if (m_values.containsKey(suffix)) {
                settings.put(suffix, m_values.get(suffix));
            }
        }
        return settings;
    }

    /**
     * Refuses a name that another widget has; otherwise stores the settings, redraws the
     * widgets and, for a widget, hands its id back to the host.
     */
    private void done() {
        String name = widgetName();
        // The name is checked before anything is written, so a refused name leaves every stored
        // setting unchanged.
        if (isWidget() && !SettingsStore.isWidgetNameAvailable(m_prefs,
                AppWidgetManager.getInstance(this),
                new ComponentName(this, SecondsClockWidget.class), m_widgetId, name)) {
            doToast(R.string.widget_name_taken);
            return;
        }
        // All keys go through one editor and are applied together.
        SharedPreferences.Editor editor = m_prefs.edit();
        for (Map.Entry<String, Object> entry : widgetSettings().entrySet()) {
            String key = m_key + entry.getKey();
            Object value = entry.getValue();
            // Only Boolean, Integer and String values are put. A value of any other type is left
            // out, so its stored key keeps what it had.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        editor.apply();
        // Renaming and the OK result apply only to a placed widget; the defaults have no name and
        // no host waiting.
        if (isWidget()) {
            SettingsStore.renameWidget(m_prefs, m_widgetId, name);
            // Returning the widget id with RESULT_OK tells the widget host that configuration
            // finished, so the placement is kept.
            setResult(RESULT_OK, new Intent().putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, m_widgetId));
        }
        SecondsClockWidget.requestUpdateAll(this);
        finish();
    }

    /** Returns null, after telling the user, when the stored library can't be read. */
    private List<SettingsPreset> readPresets() {
        try {
            return SettingsStore.readPresets(m_prefs);
        } catch (JSONException ex) {
            doToast(R.string.presets_unreadable);
            return null;
        }
    }

    /** Saves the settings as they are on the screen, named after the widget. */
    private void savePreset() {
        List<SettingsPreset> presets = readPresets();
        // Null means the library could not be read; returning here means an unreadable library is
        // never overwritten.
        if (presets == null) {
            return;
        }
        // The preset is built from the values on the screen, not the stored ones, so edits not yet
        // saved with Done go into it.
        SettingsStore.AddResult result = SettingsStore.addPreset(presets,
                new SettingsPreset("", SettingsStore.suggestedPresetName("display",
                        widgetName()), "display", "widget", widgetSettings()));
        if (result.duplicate != null) {
            Toast.makeText(this, getString(R.string.widget_preset_duplicate,
                    result.duplicate.name), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Written back only when addPreset reported no duplicate.
            SettingsStore.writePresets(m_prefs, presets);
            doToast(R.string.widget_preset_saved);
        } catch (JSONException ex) {
            doToast(R.string.presets_unreadable);
        }
    }

    /** Lists the display presets, of a widget or the full-screen clock, to apply to this widget. */
    private void choosePreset() {
        List<SettingsPreset> presets = readPresets();
        if (presets == null) {
            return;
        }
        // Only "display" presets are offered; other types are filtered out.
        List<SettingsPreset> display = new ArrayList<>();
        for (SettingsPreset preset : presets) {
            if (preset.type.equals("display")) {
                display.add(preset);
            }
        }
        if (display.isEmpty()) {
            doToast(R.string.presets_none);
            return;
        }
        String[] names = new String[display.size()];
        // The names keep the order of display, so the dialog's which index picks the matching
        // preset.
        for (int i = 0; i < names.length; ++i) {
            names[i] = display.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.widget_apply_preset)
                .setItems(names, (dialog, which) -> {
                    try {
                        // Works on the stored settings, not on m_values, so settingsChanged's
                        // reload replaces any edits on the screen not yet saved.
                        SettingsStore.applyPresetToComponent(m_prefs, presets,
                                display.get(which), "widget", m_widgetId);
                    } catch (JSONException ex) {
                        doToast(R.string.presets_unreadable);
                        return;
                    }
                    settingsChanged();
                    doToast(R.string.preset_applied);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmReset() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.widget_reset_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.widget_reset, (dialog, which) -> {
                    List<SettingsPreset> presets = readPresets();
                    if (presets == null) {
                        return;
                    }
                    try {
                        // Passes the stored name rather than the text in the name field.
                        SettingsStore.resetWidget(m_prefs, presets, m_widgetId,
                                SettingsStore.widgetName(m_prefs, m_widgetId));
                    } catch (JSONException ex) {
                        doToast(R.string.presets_unreadable);
                        return;
                    }
                    settingsChanged();
                })
                .show();
    }

    /** After a preset or reset has changed the stored settings: shows and draws them. */
    private void settingsChanged() {
        // Reloads from the preferences, which the preset or reset has just changed, so the screen
        // shows what is stored.
        loadValues();
        SecondsClockWidget.requestUpdateAll(this);
        // Rebuilds the screen only when m_width and m_height are both positive.
        if (m_width > 0 && m_height > 0) {
            resume();
        }
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density, rounded: 12 dp at density 3.0 gives 36
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
