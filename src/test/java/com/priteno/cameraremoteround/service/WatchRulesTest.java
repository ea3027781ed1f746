/*
 * Checks the rules under the watch jobs with Host's camera, recorder and media scanner shadows.
 * CameraSettings is given a ServiceConnection whose sendMessage collects every message as JSON,
 * and sent() finds a value by key and mode among those messages. Stored values are read back from
 * the same shared preferences file that CameraSettings writes. ProviderService is checked for
 * whether each connection result keeps it running and marks the watch as connected.
 */
package com.priteno.cameraremoteround.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Camera;

import com.priteno.cameraremoteround.example.Host;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules under the watch jobs: CameraSettings' first-launch lists and stored keys, ProviderService's connection results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.DeviceCamera.class, Host.Recorder.class, Host.MediaScanner.class})
public class WatchRulesTest {
    // Same file name and private mode as the app, so the values CameraSettings writes can be read
    // back here.
    private final SharedPreferences prefs = Host.app().getSharedPreferences("com.priteno.cameraremoteround", 0);
    private final CameraSettings settings = new CameraSettings(Host.app());
    // Filled by the connection set in the first test, with each message parsed once as it arrives.
    private final List<JSONObject> sent = new ArrayList<>();

    /** The value (a list as JSON) under the key in the first-launch message of the mode. */
    private String sent(String key, String mode) throws JSONException {
        for (JSONObject message : sent) {
            if (message.has(key) && mode.equals(message.optString("mode"))) {
                // A list value gives its JSON text and a plain string gives the string itself,
                // which is why active values compare without quotes.
                return message.get(key).toString();
            }
        }
        // Null when no collected message has both the key and the mode.
        return null;
    }

    @Test
    public void firstLaunchListsFilterByModeCapVideoSizesAndTakeTheFirstAsActive() throws Exception {
        // The camera's supported lists are set through its parameters, and the camera is released
        // before sendCameraSettings(0) reads camera 0 itself.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("flash-mode-values", "auto,on,off,torch,red-eye");
        parameters.set("focus-mode-values", "continuous-video,auto,continuous-picture,macro,manual");
        parameters.set("video-size-values", "640x480,1920x1080,320x240,1280x720,800x600,176x144,1024x768");
        camera.setParameters(parameters);
        camera.release();
        settings.setServiceConnection(new ServiceConnection() {
            @Override
            public void sendMessage(String message, String caller) {
                try {
                    // Any message that is not valid JSON fails the test with the raw text
                    // attached.
                    sent.add(new JSONObject(message));
                } catch (JSONException e) {
                    throw new AssertionError(message, e);
                }
            }
        });
        settings.sendCameraSettings(0);
        // Of auto, on, off, torch and red-eye, photo keeps auto, on and off, and video keeps only
        // on and off, in the camera's order.
        assertEquals("[\"auto\",\"on\",\"off\"]", sent("CAMERA_FLASH_MODES", "PHOTO"));
        assertEquals("[\"on\",\"off\"]", sent("CAMERA_FLASH_MODES", "VIDEO"));
        // Photo drops continuous-video and manual, and video drops continuous-picture and manual.
        // Kept modes stay in the camera's order, so continuous-video leads the video list.
        assertEquals("[\"auto\",\"continuous-picture\",\"macro\"]", sent("CAMERA_FOCUS_MODES", "PHOTO"));
        assertEquals("[\"continuous-video\",\"auto\",\"macro\"]", sent("CAMERA_FOCUS_MODES", "VIDEO"));
        // the five largest video sizes
        assertEquals("[\"1920x1080\",\"1280x720\",\"1024x768\",\"800x600\",\"640x480\"]", sent("CAMERA_RESOLUTIONS", "VIDEO"));
        // the active value, sent and stored, is the first entry
        assertEquals("continuous-video", sent("ACTIVE_CAMERA_FOCUS_MODE", "VIDEO"));
        // The active value is stored under name.mode.camera, here with mode VIDEO and camera 0.
        assertEquals("continuous-video", prefs.getString("SETTING_FOCUS_MODE.VIDEO.0", null));
        // Sorted by area, the five largest of the seven sizes stay: 1920x1080 leads, and 320x240
        // and 176x144 are dropped. The first of them becomes the active resolution.
        assertEquals("1920x1080", sent("ACTIVE_CAMERA_RESOLUTION", "VIDEO"));
        assertEquals("1920x1080", prefs.getString("SETTING_RESOLUTION.VIDEO.0", null));
    }

    @Test
    public void saveSettingKeysByModeAndCameraWrapsRotationAndSkipsSessionSettings() {
        // Every call uses camera 1 in VIDEO mode; which of these go into the stored key depends on
        // the setting.
        settings.saveSetting("SETTING_FLASH_MODE", "on", 1, "VIDEO");
        settings.saveSetting("SETTING_SCENE_MODE", "night", 1, "VIDEO");
        settings.saveSetting("SETTING_BITRATE", "8000000", 1, "VIDEO");
        settings.saveSetting("SETTING_CAMERA", "1", 1, "VIDEO");
        settings.saveSetting("SETTING_CAMERA_MODE", "VIDEO", 1, "VIDEO");
        settings.saveSetting("SETTING_TORCH_MODE", "on", 1, "VIDEO");
        // Flash is keyed by name, mode and camera, scene by name and camera, and bitrate by name
        // alone. getAll() must hold exactly these three, so the camera, camera-mode and torch
        // settings are not stored.
        Map<String, String> stored = new HashMap<>();
        stored.put("SETTING_FLASH_MODE.VIDEO.1", "on");
        stored.put("SETTING_SCENE_MODE.1", "night");
        stored.put("SETTING_BITRATE", "8000000");
        assertEquals(stored, prefs.getAll());
        // the step is added to the stored rotation, modulo 360
        for (int[] turn : new int[][]{{90, 180, 270}, {270, 90, 0}, {180, 270, 90}}) {
            // Worked cases: 90 + 180 = 270, 270 + 90 = 360 which wraps to 0, and 180 + 270 = 450
            // which wraps to 90.
            prefs.edit().putString("SETTING_ROTATE_PREVIEW", "" + turn[0]).commit();
            // The rotation key carries neither mode nor camera, as the read-back key shows.
            settings.saveSetting("SETTING_ROTATE_PREVIEW", "" + turn[1], 0, "PHOTO");
            assertEquals("" + turn[2], prefs.getString("SETTING_ROTATE_PREVIEW", null));
        }
    }

    @Test
    public void connectionResultOtherThanZeroWithASocketStopsTheService() {
        for (int result : new int[]{0, 1280, 1028, 1029, 7}) {
            // A fresh service for each result keeps one run's stop from showing in the next.
            // mGearConnected is static, so it is checked after every call and must drop back to
            // false after each nonzero result.
            ProviderService agent = Robolectric.buildService(ProviderService.class).create().get();
            agent.onServiceConnectionResponse(new SAPeerAgent(), new ServiceConnection(), result);
            assertEquals("result " + result, result != 0, shadowOf(agent).isStoppedBySelf());
            assertEquals("result " + result, result == 0, ProviderService.mGearConnected);
        }
        ProviderService agent = Robolectric.buildService(ProviderService.class).create().get();
        // A zero result with a null connection still makes the service stop itself.
        agent.onServiceConnectionResponse(new SAPeerAgent(), null, 0);
        assertTrue(shadowOf(agent).isStoppedBySelf());
    }
}
