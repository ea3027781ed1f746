package com.priteno.cameraremoteround.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.example.Host;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Watch jobs 12-21 of JOBS.md: the watch (the stand-in peer) talks to ProviderService as the accessory framework joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.DeviceCamera.class, Host.Recorder.class, Host.Decoder.class, Host.MediaScanner.class})
public class WatchJobsTest {
    private final Application app = Host.app();
    private File saveFolder;
    private ProviderService agent;
    private SAPeerAgent watch;

    @Before
    public void connect() throws Exception {
        Host.device();
        Host.grantPermissions();
        // The folder every saved photo and video is expected in.
        saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PhoneCameraRemote");
        agent = (ProviderService) Host.startService(new Intent(app, ProviderService.class));
        watch = new SAPeerAgent();
        // Every test starts with the watch already connected.
        assertTrue(watch.requestServiceConnection(agent));
    }

    // The pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
    private static String req(String type, Object... pairs) throws Exception {
        JSONObject request = new JSONObject().put("REQUEST_TYPE", type);
        for (int i = 0; i < pairs.length; i += 2) {
            request.put((String) pairs[i], pairs[i + 1]);
        }
        return request.toString();
    }

    /**
     * Sends the request (if any) and collects what the phone sends, doing the host's part, until each wanted key has
     * come (a key named twice: in two messages), then until quiet. Messages come from threads: their order is not fixed.
     */
    private List<JSONObject> ask(String request, String... wanted) throws Exception {
        // With a null request the method only listens.
        if (request != null) {
            watch.send(ProviderService.CHANNEL_ID, request.getBytes());
        }
        List<JSONObject> answers = new ArrayList<>();
        // A 30 s overall limit makes a missing answer fail instead of hanging.
        long deadline = System.currentTimeMillis() + 30000;
        // Quiet rounds are counted only once nothing wanted is missing. Three empty 100 ms
        // receives in a row end the wait, and any message resets the count so late extras are
        // still gathered.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            Host.step();
            byte[] data = watch.receive(100);
            if (data != null) {
                answers.add(new JSONObject(new String(data)));
                quiet = 0;
            } else if (missing(answers, wanted).isEmpty()) {
                quiet++;
            }
        }
        // On failure, the message lists the keys that never came.
        assertEquals(Collections.emptyList(), missing(answers, wanted));
        return answers;
    }

    private static List<String> missing(List<JSONObject> answers, String... wanted) {
        // remove(Object) takes out one entry per key seen, so a key wanted twice needs two
        // messages carrying it.
        List<String> missing = new ArrayList<>(Arrays.asList(wanted));
        for (JSONObject answer : answers) {
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                missing.remove(keys.next());
            }
        }
        return missing;
    }

    private static List<JSONObject> with(List<JSONObject> answers, String key) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject answer : answers) {
            if (answer.has(key)) {
                found.add(answer);
            }
        }
        return found;
    }

    private static JSONObject one(List<JSONObject> answers, String key) {
        List<JSONObject> found = with(answers, key);
        // The key doubles as the failure message.
        assertEquals(key, 1, found.size());
        return found.get(0);
    }

    private static Bitmap picture(JSONObject answer, String key) throws Exception {
        // Pictures travel as Base64 text of JPEG bytes.
        byte[] jpeg = Base64.decode(answer.getString(key), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The size of the image answered to the gallery request. */
    private String image(String request, String key, int id) throws Exception {
        JSONObject answer = one(ask(request, key), key);
        assertEquals(id, answer.getInt("id"));
        Bitmap image = picture(answer, key);
        return image.getWidth() + "x" + image.getHeight();
    }

    // A set, so repeated ids collapse.
    private static Set<Integer> ids(List<JSONObject> answers) throws Exception {
        Set<Integer> ids = new HashSet<>();
        for (JSONObject answer : answers) {
            ids.add(answer.getInt("id"));
        }
        return ids;
    }

    /** The _data of the MediaStore row, or null when there is none. */
    private String row(Uri media, long id) {
        try (Cursor cursor = app.getContentResolver().query(ContentUris.withAppendedId(media, id),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // An empty cursor gives null, which the delete test checks for.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private List<JSONObject> launch() throws Exception {
        // Waits for the state and two preview frames, one per slot.
        return ask(req("LAUNCH_CAMERA", "isFirstLaunch", true), "STATE", "CAMERA_PREVIEW", "CAMERA_PREVIEW");
    }

    private JSONObject takePhoto() throws Exception {
        List<JSONObject> answers = ask(req("TAKE_PHOTO"), "FOCUS_STATE", "PHOTO_TAKEN");
        // The focus must succeed before the photo is reported.
        assertTrue(one(answers, "FOCUS_STATE").getBoolean("FOCUS_STATE"));
        return one(answers, "PHOTO_TAKEN");
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void connectRunsInForegroundAndJoinsTheWatch() throws Exception {
        // The foreground notification is id 101, and the camera's is 102.
        assertEquals(101, shadowOf(agent).getLastForegroundNotificationId());
        assertTrue(ProviderService.mGearConnected);
        // The request reaches ServiceConnection, which asks ProviderService for the grants and answers from resources.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With the camera denied, the error is the only message sent.
        List<JSONObject> answers = ask(req("LAUNCH_CAMERA", "isFirstLaunch", true), "ERROR_MSG");
        assertEquals(1, answers.size());
        assertEquals(app.getString(R.string.err_missing_permissions), answers.get(0).getString("ERROR_MSG"));
        // Without the grant, CameraService is never started.
        assertEquals(Collections.singletonList(ProviderService.class.getName()), Host.runningServices());
    }

    @Test
    public void launchSendsSettingsAndOpensTheCameraInAnOverlay() throws Exception {
        List<JSONObject> answers = launch();
        assertEquals(80, one(answers, "PHONE_BATTERY_LEVEL").getInt("PHONE_BATTERY_LEVEL"));
        int[] firstLaunch = new int[2];
        // The array has room for two cameras, so a cameraId above 1 throws here.
        for (JSONObject settings : with(answers, "type")) {
            assertEquals("FIRST_LAUNCH_SETTINGS", settings.getString("type"));
            firstLaunch[settings.getInt("cameraId")]++;
        }
        // flash, focus and resolution per mode, scene and effect: for each camera
        assertEquals("[8, 8]", Arrays.toString(firstLaunch));
        assertEquals("17000000", one(answers, "ACTIVE_VIDEO_BITRATE").getString("ACTIVE_VIDEO_BITRATE"));
        JSONObject paths = one(answers, "ACTIVE_IMAGE_SAVE_PATH");
        assertEquals(saveFolder.getPath(), paths.getString("ACTIVE_IMAGE_SAVE_PATH"));
        assertEquals(2, paths.getJSONArray("IMAGE_SAVE_PATHS").length());
        JSONObject state = one(answers, "STATE").getJSONObject("STATE");
        assertEquals("PHOTO", state.getString("mode"));
        assertEquals(0, state.getInt("cameraId"));
        assertTrue(Host.runningServices().contains(CameraService.class.getName()));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Host.camera()).isPreviewing());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).type);
        // A later launch skips the first-launch settings.
        answers = ask(req("LAUNCH_CAMERA", "isFirstLaunch", false), "PHONE_BATTERY_LEVEL", "ACTIVE_IMAGE_SAVE_PATH");
        // isFirstLaunch false leaves out both the per-camera settings and the bitrate.
        assertTrue(with(answers, "type").isEmpty());
        assertTrue(with(answers, "ACTIVE_VIDEO_BITRATE").isEmpty());
    }

    @Test
    public void previewStreamsTheCameraPictureInTwoSlots() throws Exception {
        // The host hands a frame at every step: only two go out until the watch frees a slot.
        List<JSONObject> frames = with(launch(), "CAMERA_PREVIEW");
        // The ids 0 and 1 are the two slots.
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), ids(frames));
        assertEquals(2, frames.size());
        assertEquals(0, frames.get(0).getInt("rotation"));
        Bitmap frame = picture(frames.get(0), "CAMERA_PREVIEW");
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // The frame is sampled at x = 26, 79, ... 291 and y = 40 and 180, with indexes in row
        // order.
        int[] picture = Host.picture(320, 240);
        for (int x = 26; x < 320; x += 53) {
            for (int y = 40; y < 240; y += 140) {
                int expected = picture[y * 320 + x], actual = frame.getPixel(x, y);
                // Blue, green and red are each allowed within 40 for JPEG loss; alpha is not
                // compared.
                for (int shift = 0; shift < 24; shift += 8) {
                    assertEquals(x + "," + y, expected >> shift & 255, actual >> shift & 255, 40);
                }
            }
        }
        // Freeing slot 1 brings back exactly one frame, with id 1.
        frames = ask(req("CAMERA_PREVIEW_RECEIVED", "id", 1), "CAMERA_PREVIEW");
        assertEquals(Collections.singleton(1), ids(frames));
        ask(req("BLOCK_PREVIEW", "value", true, "page", "gallery"));
        // While blocked, a freed slot gets no frame.
        assertTrue(ask(req("CAMERA_PREVIEW_RECEIVED", "id", 0)).isEmpty());
        // After the block is lifted, two frames go out again.
        frames = ask(req("BLOCK_PREVIEW", "value", false, "page", "camera"), "CAMERA_PREVIEW", "CAMERA_PREVIEW");
        assertEquals(2, frames.size());
    }

    @Test
    public void photoTakenWithTheDeviceTurnedIsSavedWithExifAndReported() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        launch();
        // a stored correction of 180 and gravity along +x, the phone on its other side (270): 450 is a turn of 90
        assertTrue(ask(req("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_ROTATE_PREVIEW", "SETTING_VALUE", "180")).isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{9.8f, 0, 0}).setTimestamp(1).build());
        JSONObject taken = takePhoto();
        File photo = new File(taken.getString("path"));
        assertEquals(saveFolder, photo.getParentFile());
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The make is upper-cased using Locale.UK.
        assertEquals(Build.MANUFACTURER.toUpperCase(Locale.UK), exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(Build.MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
        // 450 reduced modulo 360 is 90, which EXIF stores as ORIENTATION_ROTATE_90.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(photo.getPath(), row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, taken.getLong("id")));
        assertNotNull(picture(taken, "PHOTO_TAKEN"));
        // the preview is shown turned as well
        assertEquals(90, one(ask(req("CAMERA_PREVIEW_RECEIVED", "id", 0), "CAMERA_PREVIEW"), "CAMERA_PREVIEW").getInt("rotation"));
    }

    @Test
    public void videoRoundGivesStartedThenTaken() throws Exception {
        launch();
        // a stop with nothing recorded yet answers nothing
        assertTrue(ask(req("RECORD_VIDEO_STOP")).isEmpty());
        // with no stored video size the camera's first one is taken
        app.getSharedPreferences("com.priteno.cameraremoteround", 0).edit().remove("SETTING_RESOLUTION.VIDEO.0").commit();
        assertTrue(one(ask(req("RECORD_VIDEO"), "RECORD_VIDEO_STARTED"), "RECORD_VIDEO_STARTED").getBoolean("RECORD_VIDEO_STARTED"));
        assertTrue(ask(req("RECORD_VIDEO_PAUSE")).isEmpty());
        assertTrue(ask(req("RECORD_VIDEO_RESUME")).isEmpty());
        JSONObject taken = one(ask(req("RECORD_VIDEO_STOP"), "VIDEO_TAKEN"), "VIDEO_TAKEN");
        File video = new File(taken.getString("path"));
        assertEquals(saveFolder, video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
        assertEquals(video.getPath(), row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, taken.getLong("id")));
        assertNotNull(picture(taken, "VIDEO_TAKEN"));
    }

    /** A recorder whose stop fails, as a phone's does when too little was recorded. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends Host.Recorder {
        /**
         * Kept so the recorder's state can be read after stop throws.
         */
        static FailingRecorder last;

        @Override
        @Implementation
        protected void stop() {
            last = this;
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void failedVideoStopReleasesTheRecorderRestoresTheFlashAndAnswersTheError() throws Exception {
        launch();
        ask(req("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_FLASH_MODE", "SETTING_VALUE", "on", "CAMERA_MODE", "PHOTO"));
        ask(req("RECORD_VIDEO"), "RECORD_VIDEO_STARTED");
        // A photo flash set to "on" becomes torch while recording.
        assertEquals("torch", Host.camera().getParameters().getFlashMode());
        // The exception's own message is what reaches the watch.
        assertEquals("stop failed", one(ask(req("RECORD_VIDEO_STOP"), "ERROR_MSG"), "ERROR_MSG").getString("ERROR_MSG"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());
        // The photo flash mode is back once the recording has ended.
        assertEquals("on", Host.camera().getParameters().getFlashMode());
    }

    @Test
    public void settingsApplyToTheCameraAndSwitchIt() throws Exception {
        launch();
        // The setting answers nothing. It is stored under name.mode.cameraId, as joinName builds
        // it.
        assertTrue(ask(req("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_FLASH_MODE", "SETTING_VALUE", "on", "CAMERA_MODE", "PHOTO")).isEmpty());
        assertEquals("on", Host.camera().getParameters().getFlashMode());
        assertEquals("on", app.getSharedPreferences("com.priteno.cameraremoteround", 0).getString("SETTING_FLASH_MODE.PHOTO.0", null));
        List<JSONObject> answers = ask(req("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_CAMERA", "SETTING_VALUE", "1", "CAMERA_MODE", "PHOTO"),
                "SWITCH_CAMERA", "STATE");
        // Switching answers with the new id and a fresh state.
        assertEquals(1, one(answers, "SWITCH_CAMERA").getInt("SWITCH_CAMERA"));
        assertEquals(1, one(answers, "STATE").getJSONObject("STATE").getInt("cameraId"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // camera 1 has its own stored flash mode
        assertEquals("off", Host.camera().getParameters().getFlashMode());
    }

    @Test
    public void zoomAnswersTheRatioOrNotSupported() throws Exception {
        launch();
        // The delta of 0 makes these exact comparisons.
        assertEquals(2.0, one(ask(req("CAMERA_ZOOM_IN"), "CAMERA_ZOOM_LEVEL"), "CAMERA_ZOOM_LEVEL").getDouble("CAMERA_ZOOM_LEVEL"), 0);
        assertEquals(1.0, one(ask(req("CAMERA_ZOOM_OUT"), "CAMERA_ZOOM_LEVEL"), "CAMERA_ZOOM_LEVEL").getDouble("CAMERA_ZOOM_LEVEL"), 0);
        Camera.Parameters parameters = Host.camera().getParameters();
        // Without "zoom-supported", Camera.Parameters reports that zoom is not supported.
        parameters.remove("zoom-supported");
        Host.camera().setParameters(parameters);
        assertTrue(one(ask(req("CAMERA_ZOOM_IN"), "ZOOM_NOT_SUPPORTED"), "ZOOM_NOT_SUPPORTED").getBoolean("ZOOM_NOT_SUPPORTED"));
    }

    @Test
    public void galleryShowsOpensSharesAndDeletesThePhoto() throws Exception {
        launch();
        JSONObject taken = takePhoto();
        int id = taken.getInt("id");
        String path = taken.getString("path");
        // the 800x600 photo: scaled for the watch, then turned; the zoom image at full size, turned by the stored rotation
        assertEquals("360x270", image(req("GALLERY_HD_IMAGE", "id", id, "orientation", 0, "isVideo", false), "GALLERY_HD_IMAGE", id));
        // Turning by 90 swaps the sides and writes the orientation into the file's EXIF.
        assertEquals("270x360", image(req("GALLERY_IMAGE_ROTATE", "id", id, "degree", 90), "GALLERY_IMAGE_ROTATE", id));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The zoom image is full size, turned by the stored 90: 800x600 becomes 600x800.
        assertEquals("600x800", image(req("GALLERY_IMAGE_ZOOM", "id", id), "GALLERY_IMAGE_ZOOM", id));

        ask(req("IMAGE_OPEN_ON_PHONE", "id", id, "isVideo", false));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The photo opens through its MediaStore content URI, not its file path.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), view.getData());

        ComponentName target = new ComponentName("com.example.share", "com.example.share.SendActivity");
        JSONArray apps = one(ask(req("IMAGE_SHARE_APPS", "shareMultiple", false), "IMAGE_SHARE_APPS"), "IMAGE_SHARE_APPS")
                .getJSONArray("IMAGE_SHARE_APPS");
        assertEquals(1, apps.length());
        assertEquals(target.getClassName(), apps.getJSONObject(0).getString("className"));
        // The images go as JSON array text inside a string value.
        String images = new JSONArray().put(path).toString();
        ask(req("IMAGE_SHARE", "packageName", target.getPackageName(), "className", target.getClassName(), "images", images));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(target, share.getComponent());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's own provider authority.
        assertEquals("com.priteno.cameraremoteround.activity.provider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(new File(path).length(), in.available());
        }

        ask(req("IMAGE_DELETE", "images", images));
        assertFalse(new File(path).exists());
        assertNull(row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
    }

    @Test
    public void batteryChangeIsSentWhileConnected() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55);
        // A level that has changed is sent.
        app.sendStickyBroadcast(battery);
        assertEquals(55, one(ask(null, "PHONE_BATTERY_LEVEL"), "PHONE_BATTERY_LEVEL").getInt("PHONE_BATTERY_LEVEL"));
        // The same level again sends nothing.
        app.sendStickyBroadcast(battery);
        assertTrue(ask(null).isEmpty());
    }

    @Test
    public void stopCameraThenDisconnectStopsBothServices() throws Exception {
        launch();
        ask(req("STOP_CAMERA"));
        // STOP_CAMERA alone leaves both services running.
        assertEquals(2, Host.runningServices().size());
        watch.close();
        Host.step();
        // The disconnect then stops both services, releases the camera and removes the overlay.
        assertEquals(Collections.emptyList(), Host.runningServices());
        assertNull(Host.camera());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void notificationStopActionSendsAppExit() throws Exception {
        launch();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first action of the camera notification (102) is the stop.
        shadowOf(notifications).getNotification(102).actions[0].actionIntent.send();
        assertTrue(one(ask(null, "APP_EXIT"), "APP_EXIT").getBoolean("APP_EXIT"));
        // the watch app closes: the stop was asked for, so both stop at once
        watch.close();
        Host.step();
        assertEquals(Collections.emptyList(), Host.runningServices());
    }

    @Test
    public void lostConnectionStopsAfterTheTimeoutUnlessReconnected() throws Exception {
        // a reconnect within the timeout keeps the services
        watch.close();
        watch = new SAPeerAgent();
        assertTrue(watch.requestServiceConnection(agent));
        // A reconnect inside the wait resets it: 3 s later the service is still there.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Host.step();
        assertEquals(1, Host.runningServices().size());
        watch.close();
        // The timeout runs from the close: 2999 ms keeps the service, and one more millisecond
        // stops it.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        Host.step();
        assertEquals(1, Host.runningServices().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Host.step();
        assertEquals(Collections.emptyList(), Host.runningServices());
    }

    @Test
    public void unknownRequestAndCameraFailureAnswerErrors() throws Exception {
        // An unknown type answers a single key with a fixed message.
        assertEquals("{\"ERROR_MSG\":\"Failed to proceed request\"}", one(ask(req("FOO"), "ERROR_MSG"), "ERROR_MSG").toString());
        launch();
        // pausing with no recording fails in the camera: its message goes out as an error
        assertFalse(one(ask(req("RECORD_VIDEO_PAUSE"), "ERROR_MSG"), "ERROR_MSG").getString("ERROR_MSG").isEmpty());
    }
}
