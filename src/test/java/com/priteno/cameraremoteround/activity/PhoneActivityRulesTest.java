/*
 * Checks how AddPathActivity resolves folder names and how PermissionHelperActivity chains its
 * permission requests. The permission tests start a request from the application and then play the
 * part of the system. next() runs pending main-loop work and pops the activity the helper
 * launched, open() builds that helper from the intent, and results are fed back by hand. Each
 * callback result is seeded with the opposite of what is expected, so the final assert also proves
 * the callback ran.
 */
package com.priteno.cameraremoteround.activity;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** AddPathActivity's folder names and PermissionHelperActivity's request chain. */
@RunWith(RobolectricTestRunner.class)
public class PhoneActivityRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imageFolderIsUnderDcimUnlessAbsolute() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A relative name is placed under the public DCIM folder, and the trailing slash of the
        // input does not show in the expected folder.
        assertEquals(new File(dcim, "PCR"), AddPathActivity.getImageFolder("PCR/"));
        // An absolute name is used as it stands rather than being put under DCIM.
        assertEquals(new File("/data/Pics"), AddPathActivity.getImageFolder("/data/Pics/"));
    }

    private PermissionHelperActivity open(Intent intent) {
        return Robolectric.buildActivity(PermissionHelperActivity.class, intent).setup().get();
    }

    private Intent next() {
        // Idling the main looper first lets startActivity calls posted by the helper run before
        // the started intent is read. Null comes back when nothing was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void chainAsksManifestAfterOverlayRefusalAndReportsTheRefusal() {
        boolean[] result = {true};
        // checkPermissions() asks for the overlay permission first and the manifest permissions
        // after it.
        PermissionHelperActivity.init(app).checkPermissions().request(granted -> result[0] = granted);
        PermissionHelperActivity overlay = open(next());
        // The overlay helper's own launched screen is answered with RESULT_CANCELED, which the
        // helper treats as the user refusing the overlay.
        shadowOf(overlay).receiveResult(next(), Activity.RESULT_CANCELED, null);
        // The refusal does not end the chain: a second helper is started carrying the manifest
        // request code.
        Intent ask = next();
        assertEquals(PermissionHelperActivity.MANIFEST_PERMISSION_REQUEST_CODE,
                ask.getIntExtra(PermissionHelperActivity.REQUEST_PERMISSION_CODE, 0));
        PermissionHelperActivity manifest = open(ask);
        String[] asked = shadowOf(manifest).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // new int[asked.length] is all zeros, which is PERMISSION_GRANTED, so every manifest
        // permission is granted here.
        manifest.onRequestPermissionsResult(PermissionHelperActivity.MANIFEST_PERMISSION_REQUEST_CODE, asked,
                new int[asked.length]);
        ShadowLooper.idleMainLooper();
        // The callback still gets false because the overlay was refused earlier, and both helper
        // activities finish.
        assertFalse(result[0]);
        assertTrue(manifest.isFinishing() && overlay.isFinishing());
    }

    @Test
    public void interruptedPromptWithNoResultsIsARefusal() {
        boolean[] result = {true};
        PermissionHelperActivity.init(app).checkManifestPermissions(new String[]{CAMERA})
                .requestManifestPermissions(new String[]{CAMERA}, granted -> result[0] = granted);
        // Empty permission and result arrays, as when the prompt is interrupted, count as a
        // refusal rather than a grant.
        open(next()).onRequestPermissionsResult(PermissionHelperActivity.MANIFEST_PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        assertFalse(result[0]);
    }

    @Test
    public void uncheckedKindsNeitherBlockNorAsk() {
        PermissionHelperActivity helper = PermissionHelperActivity.init(app);
        // With no check added there is nothing to refuse, so isGranted() is true.
        assertTrue(helper.isGranted());
        shadowOf(app).grantPermissions(CAMERA);
        boolean[] result = {false};
        helper.checkManifestPermissions(new String[]{CAMERA}).request(granted -> result[0] = granted);
        // The already granted permission is reported as true at once, before any looper idling,
        // and no helper activity is started.
        assertTrue(result[0]);
        assertNull(next());
        // Adding the overlay check makes the same helper report not granted, since that permission
        // is not given in this environment.
        assertFalse(helper.checkOverlayPermission().isGranted());
    }
}
