/*
 * Shows the settings screen from R.xml.preferences and handles clicks on each key in
 * Constants.PREFERENCE_NAMES by matching the key in onPreferenceClick. Clicks open an app screen,
 * a system settings page or a web page, run the permission helper, or start CameraService. The
 * support entry runs prepareContactSupportEmail, which collects the app version, dumps logcat into
 * a cache file, writes an email body that includes any failures, and attaches the file through
 * FileProvider only if every step succeeded. The mail intent is then passed to CustomIntentChoser,
 * which limits the chooser to the listed mail packages.
 */
package com.priteno.cameraremoteround.preference;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.priteno.cameraremoteround.Constants;
import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.activity.CameraSettingsActivity;
import com.priteno.cameraremoteround.activity.PermissionHelperActivity;
import com.priteno.cameraremoteround.activity.QuickReferenceActivity;
import com.priteno.cameraremoteround.activity.SavePathActivity;
import com.priteno.cameraremoteround.service.CameraService;
import com.priteno.cameraremoteround.utils.NotificationUtils;
import com.priteno.cameraremoteround.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private static final String TAG = "[PCR_Activity]" + PreferencesFragment.class.getSimpleName();
    /**
     * Static and overwritten with this fragment's manager on each onCreate, so it points to the
     * most recently created fragment's manager.
     */
    public static FragmentManager fragmentManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "### onCreate ###");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        fragmentManager = getFragmentManager();
        // An exception raised for any key is logged and ends the loop, so keys after it get no
        // listener.
        try {
            for (String key : Constants.PREFERENCE_NAMES) {
                Preference preference = findPreference(key);
                preference.setOnPreferenceClickListener(this);
            }
        }
        catch (Exception e) {
            Log.e(TAG,"## onCreate - Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Log.d(TAG, "### onPreferenceClick - preference " + preference.getKey() + " ###");
        // Opens the store page in whatever app handles ACTION_VIEW for the link.
        if ("preference_smartwatch_app".equals(preference.getKey())) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://galaxy.store/pcr"));
            startActivity(intent);
        }
        else if ("preference_save_locations".equals(preference.getKey())) {
            Intent saveLocationsIntent = new Intent(getActivity(), SavePathActivity.class);
            startActivity(saveLocationsIntent);
        }
        else if ("preference_camera_settings".equals(preference.getKey())) {
            Intent cameraSettingsIntent = new Intent(getActivity(), CameraSettingsActivity.class);
            startActivity(cameraSettingsIntent);
        }
        else if ("preference_quick_reference".equals(preference.getKey())) {
            Intent quickReferenceIntent = new Intent(getActivity(), QuickReferenceActivity.class);
            startActivity(quickReferenceIntent);
        }
        else if ("preference_permissions".equals(preference.getKey())) {
            // Runs the permission helper's check and request; a toast is shown only when every
            // permission is granted, and a partial grant is only logged.
            PermissionHelperActivity.init(getActivity())
                    .checkPermissions()
                    .request(new PermissionHelperActivity.PermissionResultCallback() {
                        @Override
                        public void onPermissionResult(boolean allGranted) {
                            if (allGranted) {
                                Toast.makeText(getActivity(), R.string.permissions_granted, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Log.d(TAG, "### onPermissionResult - some permissions not granted ###");
                            }
                        }
                    });
        }
        else if ("preference_notifications".equals(preference.getKey())) {
            // Checked in order: notifications off for the whole app, then on O and later a blocked
            // main channel, then a missing channel; only when all three pass is the enabled toast
            // shown.
            if (!NotificationUtils.areNotificationsEnabled(getActivity())) {
                Log.d(TAG, "### onPreferenceClick - notifications are disabled ###");
                Intent intent = new Intent();
                // The per-app notification settings action exists from API 26 (O); older releases
                // get the app details page instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                }
                else {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                }
                startActivity(intent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NotificationUtils.isChannelBlocked(getActivity(), "PCR_NOTIFICATION_CHANNEL_MAIN")) {
                Log.d(TAG, "### onPreferenceClick - notification channel is disabled ###");
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "PCR_NOTIFICATION_CHANNEL_MAIN");
                startActivity(intent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !NotificationUtils.isChannelExists(getActivity(), "PCR_NOTIFICATION_CHANNEL_MAIN")) {
                Toast.makeText(getActivity(), R.string.notifications_channel_missing, Toast.LENGTH_SHORT).show();
            }
            else {
                Log.d(TAG, "### onPreferenceClick - notifications enabled ###");
                Toast.makeText(getActivity(), R.string.notifications_enabled, Toast.LENGTH_SHORT).show();
            }
        }
        else if ("preference_camera_service".equals(preference.getKey())) {
            Intent cameraServiceIntent = new Intent(getActivity(), CameraService.class);
            // From O, a service started this way has to be started with startForegroundService and
            // must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(cameraServiceIntent);
            }
            else {
                getActivity().startService(cameraServiceIntent);
            }
        }
        else if ("preference_support".equals(preference.getKey())) {
            // Called with true here, so the logcat file is built and, if all goes well, attached.
            prepareContactSupportEmail(true);
        }
        else if ("preference_about".equals(preference.getKey())) {
            Intent appInfoIntent = new Intent();
            appInfoIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appInfoIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(appInfoIntent);
        }

        // Returning false leaves the click to the preference's default handling after the work
        // above.
        return false;
    }

    /**
     * readable says whether the log file can be attached, and any failed step sets it to false;
     * log gathers failure notes that are added to the email body.
     */
    private void prepareContactSupportEmail(boolean withLogcat) {
        String email = getResources().getText(R.string.supportEmail).toString();
        String subject = getResources().getText(R.string.supportEmailSubject).toString();
        File logFile = null;
        boolean readable = false;
        final StringBuilder log = new StringBuilder();
        // Kept if the package lookup throws, so the file name and body still have a version field.
        String version = "UNKNOWN_VERSION";
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
        }
        catch (Exception e) {
            Log.e(TAG, "## prepareContactSupportEmail Exception: " + e.getMessage() + " ##", e);
        }
        if (withLogcat) {
            // get logcat to file
            try {
                // HH is the 24 hour clock, so 09:15:30 and 21:15:30 on the same day give ...091530
                // and ...211530.
                DateFormat dfm = new SimpleDateFormat("yyyyMMddHHmmss");
                String date = dfm.format(new Date());
                // The result has the form PCRR_v<version>_<model>_OS<release>_<stamp>.log, where
                // the stamp is the yyyyMMddHHmmss text above.
                String fileName = String.format("PCRR_v%s_%s_OS%s_%s.log", version, Build.MODEL, Build.VERSION.RELEASE, date);
                // Stored in the app's cache directory, which the FileProvider URI below exposes to
                // the mail app.
                logFile = new File(getActivity().getCacheDir(), fileName);
                readable = true;
            }
            catch (Exception e) {
                readable = false;
            }

            // check and test file
            if (null != logFile) {
                try {
                    // Opening and closing a writer creates or empties the file, which checks that
                    // it can be written before logcat runs.
                    Writer writer = new FileWriter(logFile.getAbsolutePath());
                    writer.close();
                }
                catch (Exception e) {
                    Log.e(TAG, "## prepareContactSupportEmail - Exception " + e.getMessage() + " ##", e);
                    log.append("\n");
                    log.append("Failed to create log file. Error: ");
                    log.append(e.getMessage());
                    log.append("\n");
                    readable = false;
                }
            }

            // dump logcat into the file
            if (null != logFile) {
                // -f sends the dump into the file, and -v threadtime adds date, time, process and
                // thread ids to each line.
                try {
                    // logcat -d dumps the buffer and exits; waiting for it keeps the file from being
                    // checked and attached while it is still being written.
                    Runtime.getRuntime().exec(new String[]{"logcat", "-df", logFile.getAbsolutePath(), "-v", "threadtime"}).waitFor();
                }
                catch (Exception e) {
                    Log.e(TAG, "## prepareContactSupportEmail - Exception " + e.getMessage() + " ##", e);
                    log.append("\n");
                    log.append("Failed to write log dump. Error: ");
                    log.append(e.getMessage());
                    log.append("\n");
                    readable = false;
                }
            }

            // check the log file
            try {
                // Catches the case where every earlier step seemed to succeed but no readable file
                // was left.
                if (null == logFile || !logFile.exists() || !logFile.canRead()) {
                    Log.e(TAG, "## prepareContactSupportEmail - preference_support log file does not exist or can not be read ##");
                    log.append("\n");
                    log.append("Failed to read log file. File does not exist or can not be read\n");
                    readable = false;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "## prepareContactSupportEmail - Exception " + e.getMessage() + " ##", e);
            }
        }
        else {
            // Reached only when withLogcat is false; the body then carries this note and no
            // attachment.
            log.append("\n");
            log.append("Write permission is not granted!");
            readable = false;
        }

        // create the write up
        StringBuilder body = new StringBuilder();
        body.append(Utils.getText(getActivity(), R.string.supportEmailContent_os)).append(Build.VERSION.RELEASE).append("\n");
        body.append(Utils.getText(getActivity(), R.string.supportEmailContent_model)).append(Build.MODEL).append("\n");
        body.append(Utils.getText(getActivity(), R.string.supportEmailContent_version)).append(version).append("\n");
        // Notes exist only if a step failed, so a clean run adds nothing between the version line
        // and the closing text.
        if (log.length() > 0) {
            body.append(log.toString());
            body.append("\n");
        }
        body.append("\n").append(Utils.getText(getActivity(), R.string.supportEmailContent_bug));

        // send the email
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            // The read grant lets the receiving app open the attached content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            if (readable) {
                // The authority string has to match the FileProvider declared in the app manifest,
                // or getUriForFile throws and the catch below skips sending.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.priteno.cameraremoteround.activity.provider", logFile));
            }
            // Only these two mail packages are offered; if neither is installed,
            // CustomIntentChoser falls back to the plain system chooser.
            String[] allowList = new String[] { "com.android.email", "com.google.android.gm" };
            CustomIntentChoser customChooser = new CustomIntentChoser(getActivity());
            startActivity(customChooser.generateCustomChooserIntent(intent, allowList));
        }
        catch (Exception e) {
            // Any failure while building the URI or starting the chooser is only logged, so no
            // mail screen appears.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "### onDestroy ###");
        super.onDestroy();
    }
}
