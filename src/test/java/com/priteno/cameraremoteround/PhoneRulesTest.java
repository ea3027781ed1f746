/*
 * Checks, under Robolectric, the phone-side helper rules against worked inputs. It covers how
 * Utils picks a preview size and a frame-rate range, shortens folder paths, formats byte counts,
 * maps EXIF orientations to degrees and back, and picks the first non-null value. It also covers
 * how StringUtils builds dotted setting keys, and how SavePathActivity ticks stored folders and
 * stops at ten. The save-folder test writes the app's shared preferences before building the
 * activity, because the list is checked straight after setup.
 */
package com.priteno.cameraremoteround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.widget.CheckBox;
import android.widget.ListView;

import com.priteno.cameraremoteround.activity.SavePathActivity;
import com.priteno.cameraremoteround.service.CameraWrap.Size;
import com.priteno.cameraremoteround.utils.StringUtils;
import com.priteno.cameraremoteround.utils.Utils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules under the phone screens: Utils, StringUtils and the save folder list. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {

    @Test
    public void bestPreviewSizeIsSmallestWide4to3ElseVga() {
        // Camera lists sizes largest first; the list is walked from the end.
        ArrayList<Size> sizes = new ArrayList<>(Arrays.asList(
                new Size(1024, 768), new Size(1280, 720), new Size(800, 600), new Size(320, 240)));
        // Of the 4:3 sizes, 800x600 is picked over 1024x768, and 320x240 is passed over even
        // though it is 4:3.
        assertEquals("800x600", Utils.getBestPreviewSize(sizes).toString());
        sizes = new ArrayList<>(Arrays.asList(new Size(1280, 720), new Size(320, 240)));
        // No acceptable 4:3 size is left, since 1280x720 is 16:9 and 320x240 is passed over as
        // above. The result is 640x480 even though the camera does not list it.
        assertEquals("640x480", Utils.getBestPreviewSize(sizes).toString());
    }

    @Test
    public void bestFpsRangeIsLastVariableUpTo30ElseLast() {
        // A null list gives null rather than throwing.
        assertNull(Utils.getBestPreviewFpsRange(null));
        ArrayList<int[]> ranges = new ArrayList<>(Arrays.asList(
                new int[]{5000, 30000}, new int[]{15000, 30000}, new int[]{30000, 30000}, new int[]{24000, 60000}));
        // The variable ranges that top out at 30000 are 5000-30000 and 15000-30000, and the last
        // of them wins. The fixed 30000-30000 and the 24000-60000 range are skipped.
        assertEquals(new Point(15000, 30000), Utils.getBestPreviewFpsRange(ranges));
        ranges = new ArrayList<>(Arrays.asList(new int[]{30000, 30000}, new int[]{60000, 60000}));
        // When every range is fixed, the last entry in the list is returned.
        assertEquals(new Point(60000, 60000), Utils.getBestPreviewFpsRange(ranges));
    }

    @Test
    public void formattedPathShowsLastTwoFolders() {
        // Only the last two folders are kept, joined by " > " after a leading ellipsis.
        assertEquals("... > DCIM > Camera", Utils.getFormattedPath("/storage/emulated/0/DCIM/Camera"));
        // A path with a single folder comes back unchanged.
        assertEquals("/DCIM", Utils.getFormattedPath("/DCIM"));
    }

    @Test
    public void formattedSizeUsesKbMbGb() {
        // 2048 / 1024 = 2.0, shown with one decimal.
        assertEquals("2.0 KB", Utils.getFormattedSize(2048));
        // 1572864 / 1048576 = 1.5.
        assertEquals("1.5 MB", Utils.getFormattedSize(1572864));
        // 3L << 30 is 3221225472 bytes. The long literal matters because 3 << 30 as an int
        // overflows.
        assertEquals("3.0 GB", Utils.getFormattedSize(3L << 30));
    }

    @Test
    public void rotationAndExifOrientationMapBothWays() {
        // Pairs of EXIF orientation code and degrees; each pair is checked in both directions.
        int[][] exifToDegrees = {{0, 0}, {6, 90}, {3, 180}, {8, 270}};
        for (int[] pair : exifToDegrees) {
            assertEquals(pair[1], Utils.getRotation(pair[0]));
            assertEquals(pair[0], Utils.getExifOrientation(pair[1]));
        }
    }

    @Test
    public void firstNotNullSkipsNullsAndThrowsWhenAllAreNull() {
        // Arguments are scanned left to right and the first non-null one is returned, so "b" is
        // never reached.
        assertEquals("a", Utils.firstNotNull(null, "a", "b"));
        // When every argument is null, the call throws NullPointerException instead of returning
        // null.
        assertThrows(NullPointerException.class, () -> Utils.firstNotNull(null, null));
    }

    @Test
    public void joinNameSkipsNulls() {
        // Parts are joined with dots and null parts are dropped, which gives the name.mode.camera
        // key shape that CameraSettings stores under.
        assertEquals("SETTING_FLASH_MODE.PHOTO.0", StringUtils.joinName("SETTING_FLASH_MODE", null, "PHOTO", "0"));
        // With only nulls, the result is the empty string, not null.
        assertEquals("", StringUtils.joinName(null, null));
    }

    @Test
    public void savePathsTicksStoredPathsAndRefusesAnEleventh() {
        // Ten folders are stored, and those whose index divides by three (F0, F3, F6, F9) are
        // marked as in use.
        JSONArray all = new JSONArray(), used = new JSONArray();
        for (int i = 0; i < 10; i++) {
            all.put("/sdcard/DCIM/F" + i);
            if (i % 3 == 0) used.put("/sdcard/DCIM/F" + i);
        }
        // Stored as JSON text, with "/" escaped as "\/".
        RuntimeEnvironment.getApplication().getSharedPreferences("com.priteno.cameraremoteround", 0).edit()
                .putString(Constants.SETTING_IMAGE_SAVE_PATH, "/sdcard/DCIM/F0")
                .putString(Constants.SETTING_IMAGE_SAVE_PATHS, used.toString())
                .putString(Constants.PREFERENCE_SAVE_LOCATIONS, all.toString()).commit();
        // setup() runs the activity through create, start and resume, so the list is filled from
        // the preferences written above.
        SavePathActivity paths = Robolectric.buildActivity(SavePathActivity.class).setup().get();
        ListView list = paths.findViewById(R.id.list);
        for (int i = 0; i < 10; i++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // are checked without view recycling.
            CheckBox check = list.getAdapter().getView(i, null, list).findViewById(R.id.check);
            assertEquals("F" + i, i % 3 == 0, check.isChecked());
        }
        // With ten folders already stored, the add button must refuse: it shows the max-paths
        // toast and starts no activity.
        paths.findViewById(R.id.add_btn).performClick();
        assertEquals(paths.getString(R.string.err_max_paths_reached), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(paths).getNextStartedActivity());
    }
}
