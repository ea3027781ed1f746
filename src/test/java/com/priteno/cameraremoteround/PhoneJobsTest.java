/*
 * Robolectric tests that drive the preferences screen the way a user does. Before each test,
 * launch builds the screen and finds the list inside its fragment. tap clicks the row whose
 * preference key matches and returns the next activity intent the app started. open builds that
 * activity from the intent so the test can go on clicking inside it. Results are checked through
 * what the app leaves behind: started activities and services, the latest toast, dialogs, folders
 * under DCIM, and the shared preferences file.
 */
package com.priteno.cameraremoteround;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.priteno.cameraremoteround.activity.AddPathActivity;
import com.priteno.cameraremoteround.activity.PermissionHelperActivity;
import com.priteno.cameraremoteround.activity.PreferencesActivity;
import com.priteno.cameraremoteround.activity.SavePathActivity;
import com.priteno.cameraremoteround.service.CameraService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 1-11 of JOBS.md, each started from the launcher's list as the user taps it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The public DCIM path under Robolectric's storage; the expected folder paths below are all
     * built from it.
     */
    private final String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    private PreferencesActivity screen;
    private ListView entries;

    @Before
    public void launch() {
        // setup runs the activity through create, start and resume, so the fragment and its list
        // view exist before the lookup.
        screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        entries = screen.getFragmentManager().findFragmentById(R.id.preferences_fragment).getView()
                .findViewById(android.R.id.list);
    }

    /** Taps the row of the entry and returns the intent of the screen it starts, if any. */
    private Intent tap(String key) {
        // Every row whose key matches is clicked. An unknown key clicks nothing, and the result is
        // then whatever next() finds, null if no activity was started.
        for (int i = 0; i < entries.getCount(); i++) {
            if (key.equals(((Preference) entries.getItemAtPosition(i)).getKey())) {
                entries.performItemClick(null, i, i);
            }
        }
        return next();
    }

    private Intent next() {
        // Idling the main looper first lets work that the click posted run before the started
        // activity is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call returns a
        // later start, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class comes from the intent's component name, so the intent must be
        // explicit; a wrong T only fails at the caller's assignment.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The activity is built with the intent, so its extras reach it just as on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertToast(int id) {
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listShowsNineTitledEntriesAndBackCloses() {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            Preference entry = (Preference) entries.getItemAtPosition(i);
            keys.add(entry.getKey());
            // Each title must be one capital letter followed by lowercase letters and spaces, e.g.
            // "Save locations" passes and "About PCR" fails; the title doubles as the failure
            // message.
            assertTrue(entry.getTitle().toString(), entry.getTitle().toString().matches("[A-Z][a-z ]+"));
        }
        assertEquals(9, keys.size());
        // Compared as sets, so the order of the entries is not checked.
        assertEquals(new HashSet<>(Arrays.asList(Constants.PREFERENCE_NAMES)), new HashSet<>(keys));
        screen.findViewById(R.id.back_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void smartwatchAppOpensStorePage() {
        Intent intent = tap(Constants.PREFERENCE_SMARTWATCH_APP);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(Constants.SMARTWATCH_APP_URL), intent.getData());
    }

    @Test
    public void saveLocationsListsAndTicksButKeepsFolderInUse() throws Exception {
        SavePathActivity paths = open(tap(Constants.PREFERENCE_SAVE_LOCATIONS));
        ListView list = paths.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Row 0 is the folder in use, DCIM/PhoneCameraRemote; row 1 is DCIM/Camera.
        View inUse = list.getChildAt(0), other = list.getChildAt(1);
        assertEquals("PhoneCameraRemote", text(inUse, R.id.firstLine));
        assertEquals(dcim, text(inUse, R.id.secondLine));
        assertEquals("Camera", text(other, R.id.firstLine));
        CheckBox inUseCheck = inUse.findViewById(R.id.check), otherCheck = other.findViewById(R.id.check);
        assertTrue(inUseCheck.isChecked() && otherCheck.isChecked());
        // The other folder can be unticked, but clicking the one in use leaves it ticked and shows
        // a toast.
        list.performItemClick(other, 1, 1);
        assertFalse(otherCheck.isChecked());
        list.performItemClick(inUse, 0, 0);
        assertTrue(inUseCheck.isChecked());
        assertToast(R.string.err_uncheck_folder_in_use);
    }

    @Test
    public void saveLocationsRemovesAddsAndSaves() throws Exception {
        SavePathActivity paths = open(tap(Constants.PREFERENCE_SAVE_LOCATIONS));
        ListView list = paths.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Removing the folder in use is refused with a toast; removing the second row leaves one
        // row.
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        assertToast(R.string.err_remove_folder_in_use);
        list.getChildAt(1).findViewById(R.id.remove).performClick();
        assertEquals(1, list.getCount());
        paths.findViewById(R.id.add_btn).performClick();
        // The AddPathActivity intent is only read, not opened; its answers are fed straight back
        // as results below.
        Intent add = next();
        assertEquals(AddPathActivity.class.getName(), add.getComponent().getClassName());
        for (String added : new String[]{"/Trips", "/Beach"}) {
            // Two results stand for two picks, so the list becomes PhoneCameraRemote, Trips,
            // Beach.
            shadowOf(paths).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("path", dcim + added));
        }
        shadowOf(list).populateItems();
        // The expected stored value shows that added folders start unticked: this click ticks
        // Beach, while Trips stays unticked.
        list.performItemClick(list.getChildAt(2), 2, 2);
        paths.findViewById(R.id.save_btn).performClick();
        SharedPreferences prefs = app.getSharedPreferences("com.priteno.cameraremoteround", 0);
        String inUse = dcim + "/PhoneCameraRemote";
        // Ticked folders are stored under SETTING_IMAGE_SAVE_PATHS and all listed folders under
        // PREFERENCE_SAVE_LOCATIONS. The removed Camera folder appears in neither.
        assertEquals(new JSONArray(Arrays.asList(inUse, dcim + "/Beach")).toString(),
                prefs.getString(Constants.SETTING_IMAGE_SAVE_PATHS, null));
        assertEquals(new JSONArray(Arrays.asList(inUse, dcim + "/Trips", dcim + "/Beach")).toString(),
                prefs.getString(Constants.PREFERENCE_SAVE_LOCATIONS, null));
        assertTrue(paths.isFinishing());
    }

    private AddPathActivity openAddPath() throws Exception {
        // Opens the save-locations screen, presses Add and builds the AddPathActivity that this
        // starts.
        SavePathActivity paths = open(tap(Constants.PREFERENCE_SAVE_LOCATIONS));
        paths.findViewById(R.id.add_btn).performClick();
        return open(next());
    }

    @Test
    public void addPathAsksStorageFirstAndClosesIfRefused() throws Exception {
        AddPathActivity add = openAddPath();
        // Without storage permission no folder list is shown; the activity starts the permission
        // helper instead.
        assertNull(add.findViewById(R.id.list));
        PermissionHelperActivity helper = open(next());
        String[] asked = shadowOf(helper).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked);
        // A denied answer makes the helper close AddPathActivity once the looper has run.
        helper.onRequestPermissionsResult(PermissionHelperActivity.MANIFEST_PERMISSION_REQUEST_CODE, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(add.isFinishing());
    }

    @Test
    public void addPathBrowsesUnderDcimGoesUpAndReturnsFolder() throws Exception {
        // The folder and the storage grant must exist before the screen opens, so that it starts
        // browsing inside PhoneCameraRemote and lists Trips.
        new File(dcim, "PhoneCameraRemote/Trips").mkdirs();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AddPathActivity add = openAddPath();
        ListView list = add.findViewById(R.id.list);
        TextView where = add.findViewById(R.id.folder_path_text);
        // The breadcrumb shows only the last two levels, after "... >".
        assertEquals("... > DCIM > PhoneCameraRemote", where.getText().toString());
        assertEquals("Trips", list.getItemAtPosition(0).toString());
        list.performItemClick(null, 0, 0);
        assertEquals("... > PhoneCameraRemote > Trips", where.getText().toString());
        // Going up returns to the start folder, and Select hands that folder back as the "path"
        // result.
        add.findViewById(R.id.folder_up_btn).performClick();
        assertEquals("... > DCIM > PhoneCameraRemote", where.getText().toString());
        add.findViewById(R.id.select_btn).performClick();
        assertEquals(dcim + "/PhoneCameraRemote", shadowOf(add).getResultIntent().getStringExtra("path"));
        assertTrue(add.isFinishing());
    }

    private static void createFolder(Activity add, String name) {
        add.findViewById(R.id.create_btn).performClick();
        // The dialog's custom view is the EditText where the new name is typed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addPathCreatesFolderIgnoresEmptyNameRefusesExisting() throws Exception {
        new File(dcim, "PhoneCameraRemote/Trips").mkdirs();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AddPathActivity add = openAddPath();
        // An empty name creates nothing and shows no toast; an existing name shows
        // err_folder_exists.
        createFolder(add, "");
        assertEquals(0, ShadowToast.shownToastCount());
        createFolder(add, "Trips");
        assertToast(R.string.err_folder_exists);
        createFolder(add, "Beach");
        ListView list = add.findViewById(R.id.list);
        assertTrue(new File(dcim, "PhoneCameraRemote/Beach").isDirectory());
        // The list shows the new folder along with the old one, in name order.
        assertEquals("[Beach, Trips]", Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)).toString());
    }

    @Test
    public void cameraSettingsListsStoredValuesPerCameraAndGeneral() throws Exception {
        // Per-camera keys read "SETTING.MODE.cameraId", e.g. flash in photo mode on camera 0; the
        // bitrate is a general key with no suffix.
        app.getSharedPreferences("com.priteno.cameraremoteround", 0).edit()
                .putString("SETTING_FLASH_MODE.PHOTO.0", "on")
                .putString("SETTING_RESOLUTION.VIDEO.1", "1280x720")
                .putString("SETTING_BITRATE", "8000000").commit();
        ListView list = open(tap(Constants.PREFERENCE_CAMERA_SETTINGS)).findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter because the list is not laid out in the test.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(text(row, R.id.firstLine));
            // Header rows have no second line and print as "name|"; setting rows print as
            // "name=value|".
            rows.append(row.findViewById(R.id.secondLine) == null ? "|" : "=" + text(row, R.id.secondLine) + "|");
        }
        // Values that were not set show defaults: flash off, focus and resolution empty, scene
        // auto, color effect none. Only camera 1's video resolution comes from the stored value.
        String camera = "Photo Focus=|Video Focus=|Photo Resolution=|Video Resolution=%s|Scene Mode=auto|Color Effect=none|";
        assertEquals("Camera 0|Photo Flash=on|Video Flash=off|" + String.format(camera, "")
                + "Camera 1|Photo Flash=off|Video Flash=off|" + String.format(camera, "1280x720")
                + "General|Auto Rotate=on|Video Preview=on|Bitrate=8000000|", rows.toString());
    }

    @Test
    public void quickReferenceShowsItsPage() throws Exception {
        Activity page = open(tap(Constants.PREFERENCE_QUICK_REFERENCE));
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view in the page must show the quick reference text.
        page.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.quick_reference_text),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void permissionsAskOverlayThenManifestAndSayAllGranted() throws Exception {
        PermissionHelperActivity overlay = open(tap(Constants.PREFERENCE_PERMISSIONS));
        Intent settings = next();
        // The overlay permission comes first, through the system settings screen; granting it in
        // the shadow and returning moves on to the manifest permissions.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(overlay).receiveResult(settings, Activity.RESULT_OK, null);
        PermissionHelperActivity manifest = open(next());
        String[] asked = shadowOf(manifest).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(app).grantPermissions(asked);
        // new int[3] holds three zeros, and zero is PERMISSION_GRANTED, so all three count as
        // granted.
        manifest.onRequestPermissionsResult(PermissionHelperActivity.MANIFEST_PERMISSION_REQUEST_CODE, asked, new int[3]);
        ShadowLooper.idleMainLooper();
        assertToast(R.string.permissions_granted);
    }

    @Test
    public void notificationsOpenSettingsOrSayState() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationsEnabled(false);
        // With notifications off, the app notification settings screen opens for this package.
        Intent intent = tap(Constants.PREFERENCE_NOTIFICATIONS);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(manager).setNotificationsEnabled(true);
        // With notifications on, no activity starts: a toast says the channel is missing, or, once
        // the channel exists, that notifications are enabled.
        assertNull(tap(Constants.PREFERENCE_NOTIFICATIONS));
        assertToast(R.string.notifications_channel_missing);
        String id = "PCR_NOTIFICATION_CHANNEL_MAIN";
        manager.createNotificationChannel(new NotificationChannel(id, "Main", NotificationManager.IMPORTANCE_LOW));
        assertNull(tap(Constants.PREFERENCE_NOTIFICATIONS));
        assertToast(R.string.notifications_enabled);
        // A channel set to IMPORTANCE_NONE opens that channel's own settings page.
        manager.getNotificationChannel(id).setImportance(NotificationManager.IMPORTANCE_NONE);
        intent = tap(Constants.PREFERENCE_NOTIFICATIONS);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(id, intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void cameraServiceStartsCameraService() {
        tap(Constants.PREFERENCE_CAMERA_SERVICE);
        // Tapping this entry starts CameraService, read from Robolectric's queue of started
        // services.
        assertEquals(CameraService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void supportMailsThroughChooserAndNotesFailedLogDump() {
        Intent chooser = tap(Constants.PREFERENCE_SUPPORT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.supportEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // No logcat on this host: exec fails, so the body says so and nothing is attached.
        assertTrue(body, body.contains("App version: " + BuildConfig.VERSION_NAME) && body.contains("Failed to write log dump"));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The log file it made is one the provider serves, as it would be attached where logcat runs.
        File[] logs = app.getCacheDir().listFiles((dir, name) -> name.endsWith(".log"));
        // Exactly one .log file is left in the cache directory.
        assertEquals(1, logs.length);
        Uri uri = FileProvider.getUriForFile(app, "com.priteno.cameraremoteround.activity.provider", logs[0]);
        assertEquals("content://com.priteno.cameraremoteround.activity.provider/cache/" + logs[0].getName(), uri.toString());
    }

    @Test
    public void aboutOpensAppDetails() {
        Intent intent = tap(Constants.PREFERENCE_ABOUT);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The app details page is addressed by a "package:" Uri with the app's package name.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
