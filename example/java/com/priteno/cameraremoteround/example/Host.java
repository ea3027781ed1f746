// The phone's part that Robolectric does not play by itself, and no more (README, Start):
// the user's grants, the camera device (two cameras, zoom, real NV21 frames, focus results, real JPEG data, a camcorder
// profile), the recorder's file and the decoder that reads it back, the battery's sticky broadcast, the media scanner
// and media provider (with video thumbnails), an app that takes shared images, and the system's part in starting,
// stopping and showing things (services, preview surface, main looper). Run the app with
// @Config(shadows = {Host.DeviceCamera.class, Host.Recorder.class, Host.Decoder.class, Host.MediaScanner.class}), call
// device() (and grantPermissions()), then step() whenever the app may have asked the host for something.
package com.priteno.cameraremoteround.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Host {
    /** Running services by class name, as the system keeps them. */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Preview surfaces already created. */
    private static final Set<View> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Start ids are shared by all services and only grow, so each onStartCommand gets a new one,
     * as on a phone.
     */
    private static int startId = 0;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The phone: a back (0) and a front (1) camera with a camcorder profile each, its media provider, an 80% battery,
     * and an app that takes shared images: com.example.share/.SendActivity, for ACTION_SEND and ACTION_SEND_MULTIPLE.
     */
    public static void device() {
        // These statics outlive one call. Clearing them keeps an earlier run's services, surfaces
        // and open camera out of this one.
        services.clear();
        surfaces.clear();
        DeviceCamera.open = null;
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The back sensor is turned 90 degrees and the front one 270, so rotation code meets
            // both directions.
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // duration, quality, file format (MPEG_4), video codec (H264), bitrate, fps, size, audio codec (AAC), bitrate, rate, channels
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_HIGH, 2, 2, 17000000, 30, 1920, 1080, 3, 96000, 48000, 2));
        }
        // Registered under MediaStore.AUTHORITY ("media"), so every MediaStore Uri the app uses
        // resolves to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // On a phone DCIM lies in external storage, which the FileProvider's external-path shares.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // A sticky broadcast is what registerReceiver(null, filter) returns. Level 80 of scale 100
        // reads as 80%.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ComponentName share = new ComponentName("com.example.share", "com.example.share.SendActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(share).nonLocalizedLabel = "Share";
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(share, IntentFilter.create(action, "image/*"));
        }
    }

    /** What the phone's user grants: camera, microphone, storage, and drawing over other apps. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts a service as the system does for startService: created once, then onStartCommand. */
    @SuppressWarnings("unchecked")
    public static Service startService(Intent intent) throws ClassNotFoundException {
        // Only explicit intents work here: an intent without a component throws at this line.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Created once per class name. Later starts run only onStartCommand on the same instance.
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        // withIntent makes onStartCommand see this start's intent rather than the one the service
        // was built with.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** The running services, e.g. to see that a session stopped them. */
    public static List<String> runningServices() {
        return new ArrayList<>(services.keySet());
    }

    /** The camera the app holds open, or null. */
    public static Camera camera() {
        return DeviceCamera.open;
    }

    /**
     * One round of the host's part, done where the app asked for it: deliver what is queued on the main looper,
     * start the services it asked to start and destroy those that stopped themselves, create the surface of a
     * SurfaceView put in a window, answer a pending auto focus, and hand the open camera's preview one frame.
     */
    public static void step() throws ClassNotFoundException {
        // This runs first so work the app posted, such as a startService, is done before the host
        // looks for it.
        ShadowLooper.idleMainLooper();
        // Every queued start is drained, so a service started twice gets onStartCommand twice.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            startService(intent);
        }
        // This iterates a copy, because removing from services while iterating it would throw
        // ConcurrentModificationException.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                // Once removed, runningServices no longer lists it, and a later start builds a
                // fresh instance.
                services.values().remove(controller);
                controller.destroy();
            }
        }
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // Only windows added through the WindowManager, such as overlays, are searched for
        // SurfaceViews.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            createSurfaces(view);
        }
        Camera camera = camera();
        // Auto focus is answered as a success before the frame is sent. The callback may release
        // or reopen the camera, so the camera is read again below.
        if (camera != null && shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        camera = camera();
        if (camera != null && shadowOf(camera).isPreviewing()) {
            // The frame takes the preview size the app set: width * height * 3 / 2 bytes of NV21.
            Camera.Size size = camera.getParameters().getPreviewSize();
            shadowOf(camera).invokePreviewCallback(nv21(size.width, size.height));
        }
        // This delivers what the focus and preview callbacks posted.
        ShadowLooper.idleMainLooper();
    }

    private static void createSurfaces(View view) {
        // add is false for a view already seen, so each SurfaceView gets surfaceCreated once
        // across all steps. A SurfaceView's children are not searched.
        if (view instanceof SurfaceView && surfaces.add(view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // This iterates a copy, since a callback may add or remove callbacks.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            // It uses the view's laid-out size, which is 0x0 if layout has not run yet.
            holder.emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** What the camera sees: six colour bands, darker in the lower third, so pictures show which way is up. */
    public static int[] picture(int width, int height) {
        int[] colours = {0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF00ACC1, 0xFF1E88E5, 0xFF8E24AA};
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // This gives a band index from 0 to 5. With width 640, x = 639 gives 639 * 6 / 640
                // = 5.
                int colour = colours[x * colours.length / width];
                // The lower third halves each channel. The mask drops bits shifted in from the
                // next channel and the alpha, which is then set again: 0xFFE53935 becomes
                // 0xFF721C1A.
                pixels[y * width + x] = y < height * 2 / 3 ? colour : (colour >> 1 & 0x7F7F7F) | 0xFF000000;
            }
        }
        return pixels;
    }

    /** The picture as an NV21 preview frame: the Y plane, then V and U for each 2x2 block. */
    public static byte[] nv21(int width, int height) {
        int[] pixels = picture(width, height);
        // Full-size Y plus one V,U byte pair per 2x2 block: 640x480 gives 307200 + 153600 = 460800
        // bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            // These are the BT.601 integer coefficients, with Y in 16..235. White gives ((220 *
            // 255 + 128) >> 8) + 16 = 235.
            frame[i] = yuv(pixels[i], 66, 129, 25, 16);
        }
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                // Chroma comes from each block's top-left pixel, not an average. Row y / 2 of the
                // interleaved plane is width bytes long.
                int pixel = pixels[y * width + x], at = width * height + y / 2 * width + x;
                // V comes before U, which is what makes this NV21 and not NV12.
                frame[at] = yuv(pixel, 112, -94, -18, 128);
                frame[at + 1] = yuv(pixel, -38, -74, 112, 128);
            }
        }
        return frame;
    }

    private static byte yuv(int pixel, int r, int g, int b, int offset) {
        // Adding 128 rounds before the shift. The byte cast keeps the low 8 bits, so 235 is stored
        // as -21 and read back unsigned.
        return (byte) (((r * (pixel >> 16 & 255) + g * (pixel >> 8 & 255) + b * (pixel & 255) + 128) >> 8) + offset);
    }

    /** The picture as the camera's JPEG data. */
    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(picture(width, height), width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera device: zoom, scenes, effects and video sizes; real JPEG data; and which camera is open. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Zoom indexes 0..max-zoom, so there are 11 ratios for max-zoom 10. Ratios are in
         * hundredths: 100 is 1x and 400 is 4x.
         */
        private static final String PARAMETERS = "zoom-supported=true;max-zoom=10;zoom=0;"
                + "zoom-ratios=100,120,140,160,180,200,240,280,320,360,400;video-size-values=1920x1080,1280x720,640x480;"
                + "scene-mode-values=auto,night,sports;effect-values=none,mono,sepia";
        /**
         * This is the camera opened last. Releasing any other camera leaves it set.
         */
        static Camera open;
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            open = ShadowCamera.open(cameraId);
            // Robolectric keeps one Parameters object per camera id: these stay set for its later opens.
            Camera.Parameters parameters = open.getParameters();
            // Checking for max-zoom keeps a reopen from resetting values the app changed, such as
            // zoom.
            if (parameters.get("max-zoom") == null) {
                for (String parameter : PARAMETERS.split(";")) {
                    parameters.set(parameter.split("=")[0], parameter.split("=")[1]);
                }
            }
            return open;
        }

        @Override
        @Implementation
        protected void release() {
            super.release();
            if (open == camera) {
                open = null;
            }
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter fires before the JPEG, and both run before takePicture returns. raw is
            // never called.
            if (shutter != null) {
                shutter.onShutter();
            }
            // The JPEG has the picture size currently set in the parameters.
            Camera.Size size = camera.getParameters().getPictureSize();
            if (jpeg != null) {
                jpeg.onPictureTaken(Host.jpeg(size.width, size.height), camera);
            }
        }
    }

    /**
     * The media recorder: Robolectric's runs its states but has no codec and writes nothing. Stopping writes the
     * recording's file, with the camera's picture at the video size as its data (JPEG: there is no codec here either),
     * and its size and length where the decoder reads a file's header.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long started;

        @Override
        @Implementation
        protected void start() {
            super.start();
            // Duration is the elapsedRealtime milliseconds between start and stop.
            started = SystemClock.elapsedRealtime();
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(jpeg(getVideoWidth(), getVideoHeight()));
            } catch (IOException e) {
                // stop() declares no checked exception, so a write failure is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            // The metadata is keyed by this path string. Decoder must get the same string for it
            // to match.
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + getVideoWidth());
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + getVideoHeight());
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    "" + (SystemClock.elapsedRealtime() - started));
        }
    }

    /**
     * The media decoder: a recording's frame, at any time, is the picture its file holds (see Recorder), scaled to fit
     * the size asked for, as a phone's decoder gives it.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Decoder extends ShadowMediaMetadataRetriever {
        private String path;

        @Override
        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            // Only this overload records the path. Frames are decoded from the file itself.
            this.path = path;
        }

        @Override
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            // Time and option are ignored: every time gives the same frame. It is null if the file
            // does not decode.
            return BitmapFactory.decodeFile(path);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                              MediaMetadataRetriever.BitmapParams params) {
            Bitmap frame = getFrameAtTime(timeUs, option, params);
            if (frame == null) {
                return null;
            }
            // The smaller ratio fits the frame inside the box, keeping its shape. 1920x1080 into
            // 512x512 gives 512x288. Smaller frames are scaled up.
            float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
        }
    }

    /** The media scanner: a MediaStore row for each existing file, whose _data is the file's path, then the listener. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener listener) {
            // mimeTypes, when given, is read in step with paths.
            for (int i = 0; i < paths.length; i++) {
                File file = new File(paths[i]);
                // The type is guessed from the extension. An unknown extension gives null, and the
                // row goes to the Files table.
                String mimeType = mimeTypes != null ? mimeTypes[i] : URLConnection.guessContentTypeFromName(paths[i]);
                Uri uri = null;
                // A missing file gets no row, and its listener call gets a null Uri.
                if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.MediaColumns.SIZE, file.length());
                    uri = context.getContentResolver().insert(mimeType == null ? MediaStore.Files.getContentUri("external")
                            : mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (listener != null) {
                    // The listener is called once per path, in order, on the caller's thread,
                    // before scanFile returns.
                    listener.onScanCompleted(paths[i], uri);
                }
            }
        }
    }

    /**
     * The media provider ("media"): one in-memory table of files. Images and video Uris see their own media type,
     * a numeric last segment is the row id, and files open through the row's _data (so thumbnails load). A video
     * asked for as an image of a size is its thumbnail, made from its frame and kept in the cache folder.
     */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // The database is in memory, so rows live only as long as this provider instance.
            db = SQLiteDatabase.create(null);
            // With AUTOINCREMENT, ids of deleted rows are never handed out again.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                    + " _display_name TEXT, media_type INTEGER, _size INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<>();
            // where fills args in the same order as its ? marks.
            return db.query("files", projection, where(uri, selection, selectionArgs, args), args.toArray(new String[0]),
                    null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
                // Only a row Uri has a type. A table Uri gives null even when rows exist.
                return id(uri) != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // The media type comes from the Uri unless given: images 1, video 3, as MediaStore
            // numbers them.
            if (mediaType(uri) != null && !row.containsKey("media_type")) {
                row.put("media_type", Integer.parseInt(mediaType(uri)));
            }
            // SQLiteDatabase.insert gives -1 on failure, so the Uri then ends in -1.
            return ContentUris.withAppendedId(uri, db.insert("files", null, row));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            List<String> args = new ArrayList<>();
            return db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            List<String> args = new ArrayList<>();
            return db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // openFileHelper opens the file named in the row's _data column.
            return openFileHelper(uri, mode);
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
            // EXTRA_SIZE is what ContentResolver.loadThumbnail passes. Without it, and for
            // anything not a video, the default handling applies.
            Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE);
            String type = getType(uri);
            if (size == null || type == null || !type.startsWith("video/")) {
                return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
            }
            // There is one cache file per row id, overwritten on each request.
            File thumbnail = new File(getContext().getCacheDir(), "video_thumbnail_" + id(uri) + ".jpg");
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
                 FileOutputStream out = new FileOutputStream(thumbnail)) {
                // A non-null type above means the row exists, so moveToFirst succeeds.
                cursor.moveToFirst();
                ThumbnailUtils.createVideoThumbnail(new File(cursor.getString(0)), new Size(size.x, size.y), null)
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                // FileNotFoundException is the one checked exception this method may throw.
                throw new FileNotFoundException(e.getMessage());
            }
            // UNKNOWN_LENGTH lets the reader read to the end of the file.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
            List<String> terms = new ArrayList<>();
            if (mediaType(uri) != null) {
                terms.add("media_type=?");
                args.add(mediaType(uri));
            }
            if (id(uri) != null) {
                terms.add("_id=?");
                args.add(id(uri));
            }
            if (selection != null) {
                // Parentheses keep an OR in the caller's selection from escaping the AND with the
                // Uri's terms.
                terms.add("(" + selection + ")");
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
            return terms.isEmpty() ? null : String.join(" AND ", terms);
        }

        private static String id(Uri uri) {
            String last = uri.getLastPathSegment();
            // ".../images/media" gives null and ".../images/media/7" gives "7".
            return last != null && last.matches("\\d+") ? last : null;
        }

        private static String mediaType(Uri uri) {
            List<String> segments = uri.getPathSegments();
            // A Files Uri has neither segment, so it is not filtered by type and sees every row.
            return segments.contains("images") ? "1" : segments.contains("video") ? "3" : null;
        }
    }
}
