/*
 * Robolectric checks of backup export and import, of the preset library, and of the pure rules
 * behind presets and the transfer of settings. Every test starts from a GlobalSettingsActivity
 * already set up in the controller field. pick imitates a document picker: it pauses the screen,
 * delivers the one content Uri and resumes the screen. Before calling it, a test registers an
 * output or input stream for that Uri on the shadow content resolver. Preset names are read back
 * through SettingsStore.readPresets. presetDialog walks the preset list and then the action dialog
 * for one entry.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PresetsBackupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Activity_common.getPrefs(context);
    /**
     * This one Uri serves as both the export target and the import source. The shadow resolver
     * maps it to whichever stream the test registered for it.
     */
    private final Uri file = Uri.parse("content://documents/settings.json");
    /**
     * The controller is built when the test object is created, so the screen is already resumed
     * before any test body runs.
     */
    private ActivityController<GlobalSettingsActivity> controller =
            Robolectric.buildActivity(GlobalSettingsActivity.class).setup();

    /** Presses a button whose picker returns the document, as the screen gets it on a device. */
    private void pick(int buttonId) {
        GlobalSettingsActivity activity = controller.get();
        GlobalSettingsActivityTest.button(activity, buttonId).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        // The result carries only the Uri as its data, and the screen reads or writes the document
        // through the content resolver.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        controller.resume();
    }

    private List<String> presetNames() throws JSONException {
        List<String> names = new ArrayList<>();
        // Names are collected in stored order, and the list assertions depend on that order.
        for (SettingsPreset preset : SettingsStore.readPresets(prefs)) names.add(preset.name);
        return names;
    }

    @Test
    public void exportedBackupIsImportedBackKeepingTheReplacedStateAsPresets() throws Exception {
        ComponentName provider = new ComponentName(context, SecondsClockWidget.class);
        // Two widget ids are bound to the provider, so the backup has named widgets to record and
        // the import can match them by name.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1, provider);
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(2, provider);
        SettingsStore.renameWidget(prefs, 1, "Desk");
        SettingsStore.renameWidget(prefs, 2, "Bed");
        // W1 keys belong to widget 1 and C keys to the full-screen clock. The import below
        // archives the replaced values under the names "Desk" and "Full-screen clock".
        prefs.edit().putBoolean("W1showSeconds", false).putInt("CsecondsSize", 40).apply();
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(file, exported);
        // Export writes the current state into the registered byte stream and reports success with
        // a toast.
        pick(13015);
        assertEquals(context.getString(R.string.backup_exported), ShadowToast.getTextOfLatestToast());

        // Both values are changed after the export, so the import's effect can be seen.
        prefs.edit().putBoolean("W1showSeconds", true).putInt("CsecondsSize", 70).apply();
        // The exported bytes are fed back as the document to import.
        shadowOf(context.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(exported.toByteArray()));
        pick(13016);
        // The import restores the exported values over the changed ones.
        assertFalse(prefs.getBoolean("W1showSeconds", true));
        assertEquals(40, prefs.getInt("CsecondsSize", 0));
        // Both widgets are bound by name. The unchanged globals, and "Bed", whose values equal the
        // replaced "Desk", are duplicates of archives, so only changed states are kept twice.
        assertEquals(context.getString(R.string.backup_imported, 2, 0, 2),
                ShadowToast.getTextOfLatestToast());
        // The replaced states come first, with (old) added to their names. "Full-screen clock" and
        // "Desk" follow without the suffix.
        assertEquals(Arrays.asList("GLOBALS (old)", "Full-screen clock (old)", "Desk (old)",
                "Full-screen clock", "Desk"), presetNames());
    }

    @Test
    public void fileOfTheWrongFormatChangesNothing() throws Exception {
        prefs.edit().putInt("CsecondsSize", 70).apply();
        // Pausing stores the seed field, as the picker does below.
        controller.pause().resume();
        // The snapshot is taken after the pause, so the comparison below sees only what the failed
        // import changed.
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        // The content parses as JSON but names another format, so the import reports failure.
        shadowOf(context.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(
                "{\"format\":\"other\",\"version\":1}".getBytes(StandardCharsets.UTF_8)));
        pick(13016);
        assertEquals(context.getString(R.string.backup_import_failed), ShadowToast.getTextOfLatestToast());
        // The failed import wrote nothing, not even part of the document.
        assertEquals(before, prefs.getAll());
        // A real backup with its version set to 2 tests the version guard on its own, apart from
        // the format guard.
        JSONObject newer = SettingsStore.createBackup(prefs, AppWidgetManager.getInstance(context),
                new ComponentName(context, SecondsClockWidget.class)).put("version", 2);
        // importBackup reports an unsupported version by throwing JSONException, and the
        // preferences must still be exactly as they were.
        try {
            SettingsStore.importBackup(prefs, AppWidgetManager.getInstance(context),
                    new ComponentName(context, SecondsClockWidget.class), newer);
            throw new AssertionError("a newer backup version was accepted");
        } catch (JSONException expected) {
            assertEquals(before, prefs.getAll());
        }
    }

    /**
     * Opens the preset list with button 13014 and clicks the entry at index. It then presses the
     * given AlertDialog button in the action dialog that follows, and returns the newest dialog
     * after that. When the neutral button is pressed, that dialog is the rename dialog.
     */
    private AlertDialog presetDialog(int index, int button) {
        GlobalSettingsActivityTest.button(controller.get(), 13014).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(list).performItemClick(index);
        // Idling lets the click's posted work show the action dialog before the dialog is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        actions.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void presetIsRenamedAppliedAndDeletedAndTheClockReset() throws Exception {
        prefs.edit().putInt("CsecondsSize", 40).apply();
        // The reset asks for confirmation first and takes effect only on the positive button.
        GlobalSettingsActivityTest.button(controller.get(), 13018).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmed reset removes the clock's key and keeps the previous state as a single
        // preset.
        assertFalse(prefs.contains("CsecondsSize"));
        assertEquals(Arrays.asList("Full-screen clock (old)"), presetNames());

        // The neutral button opens the rename dialog, whose view is the name field itself.
        AlertDialog rename = presetDialog(0, AlertDialog.BUTTON_NEUTRAL);
        ((EditText) shadowOf(rename).getView()).setText("Big seconds");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Big seconds"), presetNames());

        // The positive button applies the preset and brings the stored size back to 40.
        presetDialog(0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(40, prefs.getInt("CsecondsSize", 0));
        // The negative button deletes the first entry. What remains is "Full-screen clock (old)",
        // so applying the preset kept the state it replaced.
        presetDialog(0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Full-screen clock (old)"), presetNames());
    }

    @Test
    public void rulesFindDuplicatesResolveNameClashesAndTransferFormats() {
        Map<String, Object> values = new HashMap<>();
        values.put("formatHorizontal", "%H:%M:%S");
        values.put("bgcolour", 0);
        values.put("secondsSize", 50);
        SettingsPreset stored = new SettingsPreset("a", "Desk", "display", "widget", values);
        List<SettingsPreset> library = new ArrayList<>(Arrays.asList(stored));
        // duplicateOf ignores id and name: a copy with a new id and name is found as the stored
        // preset. The same values with "clock" in place of "widget" are not a duplicate.
        assertSame(stored, SettingsPresetRules.duplicateOf(stored.withId("b").withName("Other"), library));
        assertNull(SettingsPresetRules.duplicateOf(
                new SettingsPreset("b", "Desk", "display", "clock", values), library));

        // availableName compares names trimmed and case-insensitively, and adds a three-digit
        // counter on a clash. Here " Desk " blocks "desk", so the result is "desk-001".
        assertEquals("desk-001", SettingsPresetRules.availableName("desk", Arrays.asList(" Desk ")));
        // oldSettingsName adds " (old)". Because "desk (OLD)" is already taken under the same
        // comparison, the counter is added after it.
        assertEquals("Desk (old)-001",
                SettingsPresetRules.oldSettingsName("Desk", Arrays.asList("desk (OLD)")));

        // Moving widget values to the clock renames formatHorizontal to formatLandscape and drops
        // bgcolour, leaving just two keys.
        Map<String, Object> clock = SettingsTransferRules.forTarget("widget", "clock", values);
        assertEquals("%H:%M:%S", clock.get("formatLandscape"));
        assertEquals(Arrays.asList("formatLandscape", "secondsSize"),
                new ArrayList<>(new java.util.TreeMap<>(clock).keySet()));
        // The way back restores formatHorizontal but drops secondsSize, so a round trip loses that
        // value.
        Map<String, Object> widget = SettingsTransferRules.forTarget("clock", "widget", clock);
        assertEquals("%H:%M:%S", widget.get("formatHorizontal"));
        assertFalse(widget.containsKey("secondsSize"));
    }
}
