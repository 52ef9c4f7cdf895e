/*
 * Builds the global settings screen in code and rebuilds it from the stored preferences each time
 * resume() runs. Every button sends its click to onClick, which picks the action by the button's
 * fixed view id, and a long press on a view shows a help toast. The dialogs write the chosen value
 * to m_prefs and then call renderAgain(), so the labels show the new state. The line-colour seed
 * is written on every keystroke. Its change notification waits, tracked by lineColorSeedDirty,
 * until focus leaves the field, the activity pauses or a seed or profile button is pressed.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself as the click listener for every button it builds. onLongClick overrides a
 * base-class method and covers views whose long presses reach the activity.
 */
public class GlobalSettingsActivity extends Activity_common
        implements View.OnClickListener {
    /**
     * Fixed view ids for the dynamically built controls. onClick and onLongClick match views only
     * by these numbers, so each value must stay unique within this layout.
     */
    private static final int ALARM_MAX_AGE_ID = 13006;
    private static final int LINE_COLOR_COPY_ID = 13009;
    private static final int LINE_COLOR_HELP_ID = 13007;
    private static final int LINE_COLOR_PROFILE_ID = 13008;
    private static final int LINE_COLOR_REGENERATE_ID = 13010;
    private static final int NEW_WIDGET_DEFAULTS_ID = 13004;
    private static final int DONE_ID = 13005;
    private static final int SYSTEM_CLOCK_HELP_ID = 13001;
    private static final int SYSTEM_CLOCK_OVERRIDE_ID = 13002;
    private static final int SYSTEM_CLOCK_RESET_ID = 13003;
    private static final int CLOCK_HINT_HELP_ID = 13011;
    private static final int CLOCK_HINT_CHECK_ID = 13012;
    private static final int PRESETS_HELP_ID = 13013;
    private static final int PRESETS_ID = 13014;
    private static final int BACKUP_EXPORT_ID = 13015;
    private static final int BACKUP_IMPORT_ID = 13016;
    private static final int RESET_GLOBALS_ID = 13017;
    private static final int RESET_CLOCK_ID = 13018;
    /** Request codes of the document pickers that export and import a backup. */
    private static final int EXPORT_REQUEST = 13101;
    private static final int IMPORT_REQUEST = 13102;
    /**
     * Null until addLineColorSettings has run. saveLineColorSeed, copyLineColorSeed and the
     * regenerate branch all check for null before touching it.
     */
    private EditText lineColorSeedInput;
    /**
     * Set by every text change and cleared once a change notification is sent. Several keystrokes
     * therefore lead to a single LineColors.notifyChanged call.
     */
    private boolean lineColorSeedDirty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // m_key is set to the empty string here and again at the start of resume(), before the
        // base class resumes.
        m_key = "";
    }

    @Override
    protected void resume() {
        m_key = "";
        super.resume();
        // Clears the previous build first. renderAgain() calls resume() again, and without this
        // the whole screen would be added a second time below the old one.
        removeAllViews(m_topLayout);
        ScrollView scroll = new ScrollView(this);
        // Stretches the content to the viewport height when it is shorter than the screen.
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padDp = dp(12);
        content.setPadding(padDp, dp(4), padDp, padDp);

        TextView title = new TextView(this);
        title.setText(R.string.global_settings_button);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(title, matchWrap());

        TextView body = new TextView(this);
        body.setText(R.string.global_settings_help);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(body, matchWrap());

        addHeading(content, R.string.system_clock_settings_title,
                SYSTEM_CLOCK_HELP_ID);
        addSystemClockStatus(content);
        addButton(content, R.string.system_clock_override_button,
                SYSTEM_CLOCK_OVERRIDE_ID, R.string.system_clock_settings_help);
        // Reset is enabled only when there is something to reset: a stored override, or the
        // "systemClockDontAsk" flag set to true.
        addButton(content, R.string.system_clock_reset_button,
                SYSTEM_CLOCK_RESET_ID, R.string.system_clock_settings_help)
                .setEnabled(m_prefs.contains(SystemClockApp.OVERRIDE_KEY)
                        || m_prefs.getBoolean(SystemClockApp.DONT_ASK_KEY, false));

        addHeading(content, R.string.alarm_age_settings_title, 0);
        TextView ageHelp = new TextView(this);
        ageHelp.setText(R.string.alarm_age_settings_help);
        ageHelp.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(ageHelp, matchWrap());

        String[] optionLabels =
                getResources().getStringArray(R.array.alarm_max_age_options);
        // Converts the stored maximum age in hours into a position in the options array. That
        // position picks the label shown on the button.
        int index = AlarmTimeRelevance.optionIndex(
                AlarmTimeRelevance.maxAgeHours(m_prefs));
        addButton(content, getString(R.string.alarm_max_age_button,
                optionLabels[index]), ALARM_MAX_AGE_ID,
                R.string.alarm_age_settings_help);

        addLineColorSettings(content);

        addClockHintSetting(content);

        addHeading(content, R.string.new_widget_defaults_title, 0);
        TextView description = new TextView(this);
        description.setText(R.string.new_widget_defaults_help);
        description.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(description, matchWrap());

        addButton(content, R.string.configure_new_widget_defaults,
                NEW_WIDGET_DEFAULTS_ID, R.string.helpconfignewwidget);

        addPresetSettings(content);

        addButton(content, R.string.global_settings_done, DONE_ID, 0);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        m_topLayout.addView(scroll, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds the full-screen clock hint option. The checkbox writes its preference on every toggle,
     * so no separate save step is needed.
     */
    private void addClockHintSetting(LinearLayout content) {
        addHeading(content, R.string.fullscreen_clock, CLOCK_HINT_HELP_ID);
        CheckBox hideHints = new CheckBox(this);
        hideHints.setId(CLOCK_HINT_CHECK_ID);
        hideHints.setText(R.string.clock_system_bars_hint_setting);
        hideHints.setChecked(m_prefs.getBoolean(
                ClockActivity.PREF_SYSTEM_BARS_HINT_DISABLED, false));
        hideHints.setOnCheckedChangeListener((button, checked) ->
                m_prefs.edit().putBoolean(
                        ClockActivity.PREF_SYSTEM_BARS_HINT_DISABLED,
                        checked).apply());
        hideHints.setOnLongClickListener(view -> {
            doToast(R.string.clock_system_bars_hint_setting_help);
            return true;
        });
        content.addView(hideHints, matchWrap());
        TextView note = new TextView(this);
        note.setText(R.string.clock_system_bars_hint_setting_help);
        content.addView(note, matchWrap());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SystemClockApp.PICK_REQUEST) {
            // The screen is rebuilt by the resume that follows, showing the new status.
            SystemClockApp.storePick(this, m_prefs, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            // The document the user created or opened; the resume that follows shows the
            // imported values.
            if (requestCode == EXPORT_REQUEST) {
                exportBackup(data.getData());
            } else if (requestCode == IMPORT_REQUEST) {
                importBackup(data.getData());
            }
        }
    }

    @Override
    protected void onPause() {
        // Flushes a seed edit that still has focus, so the value is stored and widgets are
        // notified before the activity leaves the foreground.
        saveLineColorSeed();
        super.onPause();
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == SYSTEM_CLOCK_HELP_ID
                || view.getId() == SYSTEM_CLOCK_OVERRIDE_ID
                || view.getId() == SYSTEM_CLOCK_RESET_ID) {
            doToast(R.string.system_clock_settings_help);
            return true;
        }
        if (view.getId() == NEW_WIDGET_DEFAULTS_ID) {
            doToast(R.string.helpconfignewwidget);
            return true;
        }
        if (view.getId() == ALARM_MAX_AGE_ID) {
            doToast(R.string.alarm_age_settings_help);
            return true;
        }
        if (view.getId() == LINE_COLOR_HELP_ID
                || view.getId() == LINE_COLOR_PROFILE_ID
                || view.getId() == LINE_COLOR_COPY_ID
                || view.getId() == LINE_COLOR_REGENERATE_ID) {
            doToast(R.string.line_color_settings_help);
            return true;
        }
        if (view.getId() == CLOCK_HINT_HELP_ID
                || view.getId() == CLOCK_HINT_CHECK_ID) {
            doToast(R.string.clock_system_bars_hint_setting_help);
            return true;
        }
        if (view.getId() == PRESETS_HELP_ID) {
            doToast(R.string.presets_help);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == SYSTEM_CLOCK_OVERRIDE_ID) {
            try {
                // Thrown when no activity can handle the selector intent; the user gets a toast
                // instead of a crash.
                SystemClockApp.openSelector(this, false);
            } catch (ActivityNotFoundException ex) {
                doToast(R.string.system_clock_selector_not_found);
            }
            return;
        }
        if (view.getId() == SYSTEM_CLOCK_RESET_ID) {
            confirmResetSystemClockSettings();
            return;
        } else if (view.getId() == NEW_WIDGET_DEFAULTS_ID) {
            // Writes 0 under "Wview" to the shared preferences before starting the configuration
            // activity for new-widget defaults.
            m_prefs.edit().putInt("Wview", 0)
                    .apply();
            startActivity(new Intent(this, WidgetConfigureActivity.class));
        } else if (view.getId() == ALARM_MAX_AGE_ID) {
            chooseAlarmMaxAge();
        } else if (view.getId() == LINE_COLOR_PROFILE_ID) {
            // Saves the seed first, so any pending seed notification goes out before the profile
            // dialog opens.
            saveLineColorSeed();
            chooseLineColorProfile();
        } else if (view.getId() == LINE_COLOR_COPY_ID) {
            saveLineColorSeed();
            copyLineColorSeed();
        } else if (view.getId() == LINE_COLOR_REGENERATE_ID) {
            if (lineColorSeedInput != null) {
                // setText fires afterTextChanged, which stores the new seed and sets the dirty
                // flag. The saveLineColorSeed call below then sends one notification.
                lineColorSeedInput.setText(LineColors.newSeed());
            }
            saveLineColorSeed();
        } else if (view.getId() == PRESETS_ID) {
            choosePreset();
        } else if (view.getId() == BACKUP_EXPORT_ID) {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "secondsclock-settings.json"),
                    EXPORT_REQUEST);
        } else if (view.getId() == BACKUP_IMPORT_ID) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), IMPORT_REQUEST);
        } else if (view.getId() == RESET_GLOBALS_ID) {
            confirmReset(R.string.reset_globals_confirm, true);
        } else if (view.getId() == RESET_CLOCK_ID) {
            confirmReset(R.string.reset_clock_confirm, false);
        } else if (view.getId() == DONE_ID) {
            finish();
        }
    }

    /**
     * Shows one of three states: no override means automatic; an override with an empty label
     * shows the unavailable text; otherwise the override's label is shown.
     */
    private void addSystemClockStatus(LinearLayout content) {
        TextView status = new TextView(this);
        status.setGravity(Gravity.CENTER_HORIZONTAL);
        if (SystemClockApp.getOverride(m_prefs) == null) {
            status.setText(R.string.system_clock_automatic_status);
        } else {
            String label = SystemClockApp.getOverrideLabel(m_prefs);
            status.setText(label.isEmpty()
                    ? getString(R.string.system_clock_override_unavailable_label)
                    : getString(R.string.system_clock_override_status, label));
        }
        content.addView(status, matchWrap());
    }

    private void addLineColorSettings(LinearLayout content) {
        addHeading(content, R.string.line_color_settings_title,
                LINE_COLOR_HELP_ID);
        TextView help = new TextView(this);
        help.setText(R.string.line_color_settings_help);
        help.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(help, matchWrap());
        // The button is created with the plain label resource, then its text is replaced by the
        // formatted label that includes the current profile name.
        addButton(content, R.string.line_color_profile_button,
                LINE_COLOR_PROFILE_ID, R.string.line_color_settings_help)
                .setText(lineColorProfileButtonText());

        TextView seedLabel = new TextView(this);
        seedLabel.setText(R.string.line_color_seed_label);
        seedLabel.setPadding(0, dp(6), 0, 0);
        content.addView(seedLabel, matchWrap());
        lineColorSeedInput = new EditText(this);
        lineColorSeedInput.setSingleLine(true);
        lineColorSeedInput.setText(m_prefs.getString(LineColors.SEED_KEY,
                LineColors.DEFAULT_SEED));
        lineColorSeedInput.setHint(R.string.line_color_seed_hint);
        lineColorSeedInput.addTextChangedListener(new TextWatcher() {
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
                // Each edit is stored immediately but not announced. The dirty flag lets
                // saveLineColorSeed send the notification later.
                m_prefs.edit().putString(LineColors.SEED_KEY,
                        s.toString()).apply();
                lineColorSeedDirty = true;
            }
        });
        lineColorSeedInput.setOnFocusChangeListener((view, hasFocus) -> {
            // Losing focus is one of the points where a pending seed change gets announced.
            if (!hasFocus) {
                saveLineColorSeed();
            }
        });
        content.addView(lineColorSeedInput, matchWrap());

        LinearLayout seedButtons = new LinearLayout(this);
        seedButtons.setOrientation(LinearLayout.HORIZONTAL);
        Button copy = makeButton(R.string.line_color_copy_seed,
                LINE_COLOR_COPY_ID, R.string.line_color_settings_help);
        Button regenerate = makeButton(R.string.line_color_regenerate_seed,
                LINE_COLOR_REGENERATE_ID, R.string.line_color_settings_help);
        // Zero width with weight 1 on both buttons splits the row into two equal halves.
        seedButtons.addView(copy, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        seedButtons.addView(regenerate, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(seedButtons, matchWrap());
    }

    /**
     * Like addButton, but leaves placing the button to the caller, so the two seed buttons can
     * share a horizontal row. It always installs the long-press help.
     */
    private Button makeButton(int labelId, int id, int helpId) {
        Button button = new Button(this);
        button.setText(labelId);
        button.setId(id);
        button.setAllCaps(false);
        button.setOnClickListener(this);
        button.setOnLongClickListener(view -> {
            doToast(helpId);
            return true;
        });
        return button;
    }

    private String lineColorProfileButtonText() {
        String[] names = getResources().getStringArray(
                R.array.line_color_profiles);
        int profile = m_prefs.getInt(LineColors.PROFILE_KEY, 0);
        // Falls back to the first profile name when the stored index is outside the names array.
        // For example, a stored -1, or a value equal to the array length, shows names[0] instead
        // of throwing.
        if (profile < 0 || profile >= names.length) {
            profile = 0;
        }
        return getString(R.string.line_color_profile_button, names[profile]);
    }

    private void chooseLineColorProfile() {
        String[] names = getResources().getStringArray(
                R.array.line_color_profiles);
        int profile = m_prefs.getInt(LineColors.PROFILE_KEY, 0);
        if (profile < 0 || profile >= names.length) {
            profile = 0;
        }
        // Preselects the current profile. Picking an item stores its position, notifies widgets,
        // closes the dialog and rebuilds the screen so the button shows the new name. Cancel
        // changes nothing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.line_color_profile_title)
                .setSingleChoiceItems(R.array.line_color_profiles, profile,
                        (dialog, which) -> {
                            m_prefs.edit().putInt(LineColors.PROFILE_KEY,
                                    which).apply();
                            LineColors.notifyChanged(this);
                            dialog.dismiss();
                            renderAgain();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Always rewrites the preference from the field's current text, but calls notifyChanged only
     * if an edit happened since the last notification. Two calls in a row after one edit notify
     * once.
     */
    private void saveLineColorSeed() {
        if (lineColorSeedInput == null) {
            return;
        }
        m_prefs.edit().putString(LineColors.SEED_KEY,
                lineColorSeedInput.getText().toString()).apply();
        if (lineColorSeedDirty) {
            lineColorSeedDirty = false;
            LineColors.notifyChanged(this);
        }
    }

    private void copyLineColorSeed() {
        // Copies the text field when it exists, otherwise the stored seed or the default seed. If
        // the clipboard service is unavailable, nothing is copied and no toast is shown.
        String seed = lineColorSeedInput == null
                ? m_prefs.getString(LineColors.SEED_KEY,
                        LineColors.DEFAULT_SEED)
                : lineColorSeedInput.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    getString(R.string.line_color_seed_label), seed));
            doToast(R.string.line_color_seed_copied);
        }
    }

    /**
     * Section heading: a larger centred label with extra space above it. Long-press help is passed
     * through helpId.
     */
    private void addHeading(LinearLayout content, int textId, int helpId) {
        TextView heading = centredLabel(textId, helpId);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        heading.setPadding(0, dp(12), 0, dp(4));
        content.addView(heading, matchWrap());
    }

    private Button addButton(LinearLayout content, int textId,
            int buttonId, int helpId) {
        // Resolves the string resource and delegates to the CharSequence overload, which does the
        // actual construction.
        return addButton(content, getString(textId), buttonId, helpId);
    }

    private Button addButton(LinearLayout content, CharSequence text,
            int buttonId, int helpId) {
        Button button = new Button(this);
        button.setText(text);
        button.setId(buttonId);
        button.setAllCaps(false);
        button.setOnClickListener(this);
        // A helpId of 0 means no long-press help listener is installed, as with the Done button.
        if (helpId != 0) {
            button.setOnLongClickListener(view -> {
                doToast(helpId);
                return true;
            });
        }
        content.addView(button, matchWrap());
        return button;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // Converts density-independent pixels to physical pixels, rounded. With a density of 2.0,
        // dp(12) gives 24; with 1.5 it gives 18.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void chooseAlarmMaxAge() {
        String[] labels = getResources().getStringArray(
                R.array.alarm_max_age_options);
        int selected = AlarmTimeRelevance.optionIndex(
                AlarmTimeRelevance.maxAgeHours(m_prefs));
        new AlertDialog.Builder(this)
                .setTitle(R.string.alarm_max_age_dialog_title)
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                            int hours = AlarmTimeRelevance.MAX_AGE_HOURS_OPTIONS[which];
                            m_prefs.edit().putInt(
                                    AlarmTimeRelevance.MAX_AGE_KEY,
                                    hours).apply();
                            dialog.dismiss();
                            // Existing widgets are redrawn at once, so they use the new maximum
                            // age.
                            refreshWidgets();
                            renderAgain();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Gets every widget id for SecondsClockWidget and calls onUpdate directly on a new provider
     * instance, without sending a broadcast.
     */
    private void refreshWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] ids = manager.getAppWidgetIds(new ComponentName(this,
                SecondsClockWidget.class));
        new SecondsClockWidget().onUpdate(this, manager, ids);
    }

    private void confirmResetSystemClockSettings() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.system_clock_reset_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.system_clock_reset_button,
                        (dialog, which) -> {
                            // Runs only after the user confirms; Cancel leaves the stored override
                            // untouched.
                            SystemClockApp.reset(m_prefs);
                            renderAgain();
                            doToast(R.string.system_clock_reset_done);
                        })
                .show();
    }

    /**
     * Adds the presets, backup and reset section. The buttons only open pickers and dialogs; the
     * settings themselves are moved by SettingsStore.
     */
    private void addPresetSettings(LinearLayout content) {
        addHeading(content, R.string.presets_title, PRESETS_HELP_ID);
        addButton(content, R.string.presets_button, PRESETS_ID,
                R.string.presets_help);
        addButton(content, R.string.backup_export_button, BACKUP_EXPORT_ID,
                R.string.presets_help);
        addButton(content, R.string.backup_import_button, BACKUP_IMPORT_ID,
                R.string.presets_help);
        addButton(content, R.string.reset_globals_button, RESET_GLOBALS_ID,
                R.string.presets_help);
        addButton(content, R.string.reset_clock_button, RESET_CLOCK_ID,
                R.string.presets_help);
    }

    private ComponentName widgetComponent() {
        return new ComponentName(this, SecondsClockWidget.class);
    }

    private void exportBackup(Uri uri) {
        try (OutputStream output = getContentResolver().openOutputStream(uri)) {
            SettingsStore.writeBackup(output, SettingsStore.createBackup(m_prefs,
                    AppWidgetManager.getInstance(this), widgetComponent()));
            doToast(R.string.backup_exported);
        } catch (IOException | JSONException ex) {
            doToast(R.string.backup_export_failed);
        }
    }

    /**
     * SettingsStore validates the whole file before it changes anything, so a file that fails
     * here leaves every setting as it was.
     */
    private void importBackup(Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            SettingsStore.ImportResult result = SettingsStore.importBackup(m_prefs,
                    AppWidgetManager.getInstance(this), widgetComponent(),
                    SettingsStore.readBackup(input));
            refreshWidgets();
            Toast.makeText(this, getString(R.string.backup_imported,
                    result.appliedWidgets, result.storedUnmatchedWidgets,
                    result.duplicates.size()), Toast.LENGTH_LONG).show();
        } catch (IOException | JSONException ex) {
            doToast(R.string.backup_import_failed);
        }
    }

    /**
     * Returns null, after telling the user, when the stored library can't be read.
     */
    private List<SettingsPreset> readPresets() {
        try {
            return SettingsStore.readPresets(m_prefs);
        } catch (JSONException ex) {
            doToast(R.string.presets_unreadable);
            return null;
        }
    }

    private void savePresets(List<SettingsPreset> presets) {
        try {
            SettingsStore.writePresets(m_prefs, presets);
        } catch (JSONException ex) {
            doToast(R.string.presets_unreadable);
        }
    }

    /** Lists the stored presets; picking one offers to apply, rename or delete it. */
    private void choosePreset() {
        List<SettingsPreset> presets = readPresets();
        if (presets == null) {
            return;
        }
        if (presets.isEmpty()) {
            doToast(R.string.presets_none);
            return;
        }
        String[] names = new String[presets.size()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = presets.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.presets_title)
                .setItems(names, (dialog, which) ->
                        presetActions(presets, presets.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A globals preset is applied to the globals and a display preset to the full-screen clock;
     * widgets take display presets from their own configuration screen.
     */
    private void presetActions(List<SettingsPreset> presets,
            SettingsPreset preset) {
        new AlertDialog.Builder(this)
                .setTitle(preset.name)
                .setPositiveButton(R.string.preset_apply, (dialog, which) -> {
                    try {
                        SettingsStore.applyPresetToComponent(m_prefs, presets,
                                preset, preset.type.equals("globals")
                                        ? "globals" : "clock", 0);
                    } catch (JSONException ex) {
                        doToast(R.string.presets_unreadable);
                        return;
                    }
                    refreshWidgets();
                    renderAgain();
                    doToast(R.string.preset_applied);
                })
                .setNeutralButton(R.string.preset_rename, (dialog, which) ->
                        renamePreset(presets, preset))
                .setNegativeButton(R.string.preset_delete, (dialog, which) -> {
                    SettingsStore.removePreset(presets, preset.id);
                    savePresets(presets);
                })
                .show();
    }

    private void renamePreset(List<SettingsPreset> presets,
            SettingsPreset preset) {
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setText(preset.name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.preset_rename)
                .setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.preset_rename, (dialog, which) -> {
                    // A blank name is refused and the preset keeps its old one.
                    if (SettingsStore.renamePreset(presets, preset.id,
                            name.getText().toString())) {
                        savePresets(presets);
                    } else {
                        doToast(R.string.preset_name_refused);
                    }
                })
                .show();
    }

    /**
     * Both resets keep the settings they replace as a preset, so they can be applied again.
     */
    private void confirmReset(int messageId, boolean globals) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(globals ? R.string.reset_globals_button
                        : R.string.reset_clock_button, (dialog, which) -> {
                    List<SettingsPreset> presets = readPresets();
                    if (presets == null) {
                        return;
                    }
                    try {
                        if (globals) {
                            SettingsStore.resetGlobals(m_prefs, presets);
                        } else {
                            SettingsStore.resetClock(m_prefs, presets);
                        }
                    } catch (JSONException ex) {
                        doToast(R.string.presets_unreadable);
                        return;
                    }
                    refreshWidgets();
                    renderAgain();
                })
                .show();
    }

    private void renderAgain() {
        // Rebuilds the screen only once m_width and m_height are both positive; otherwise the call
        // does nothing.
        if (m_width > 0 && m_height > 0) {
            resume();
        }
    }
}
