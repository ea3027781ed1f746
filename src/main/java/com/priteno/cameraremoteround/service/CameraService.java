/*
 * Runs as a foreground service that owns the camera wrapper and a small overlay window holding its
 * preview surface. onCreate must run first: it posts the notification, registers the command
 * receiver, loads the general settings, gets the camera and adds the overlay. The camera is only
 * really started once onPreviewSurfaceReady reports the surface. From then on, each command
 * broadcast is sent to the camera or to CameraSettings. Results and camera events go back as
 * broadcasts to ACTION_PROVIDER_SERVICE_COMMAND, ACTION_PREVIEW or ACTION_ERROR. STOP_SERVICE
 * tears everything down in reverse.
 */
package com.priteno.cameraremoteround.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.priteno.cameraremoteround.Constants;
import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.utils.JSONBuilder;
import com.priteno.cameraremoteround.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the camera for the watch: takes the CAMERA_SERVICE_COMMAND broadcasts and answers with
 * the broadcasts that ProviderService forwards to the watch.
 */
public class CameraService extends Service implements CameraWrap.OnCameraEventListener {
    private static final String TAG = "[PCR]CameraService";

    private Context mContext = null;
    private CameraSettings mCameraSettings = null;
    /**
     * Set in onCreate. The receiver and all listener callbacks call it directly, so they expect
     * onCreate to have got this far.
     */
    private CameraWrap mCamera = null;
    private WindowManager mWindowManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused: the service is only started, and it talks to the rest of the app
        // through broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "### onCreate ###");

        mContext = getApplicationContext();
        // Placed before the try so the foreground notification is posted even when the setup below
        // throws and the service stops itself.
        startForeground();
        try {
            Utils.registerAppReceiver(mContext, mCommandReceiver, new IntentFilter(Constants.ACTION_CAMERA_SERVICE_COMMAND));

            mCameraSettings = new CameraSettings(mContext);
            // Loaded before the camera and the overlay, because getInstance takes these settings
            // and getOverlayLayoutParams reads the phone-preview flag from them.
            mCameraSettings.loadActiveGeneralSettings();
            mCamera = CameraWrap.getInstance(this, mCameraSettings, this);

            // The camera is opened in onPreviewSurfaceReady, once the overlay's surface exists.
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.addView(mCamera.getPreviewCameraSurfaceView(), getOverlayLayoutParams());
        } catch (Exception e) {
            Log.e(TAG, "## onCreate - Exception: " + e.getMessage() + " ##", e);
            // The error goes out before stopSelf; onDestroy then undoes the receiver registration.
            sendError(e.getMessage());
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "### onDestroy ###");

        try {
            // Wrapped in a try because onCreate may have failed before registering, and
            // unregistering a receiver that was never registered throws IllegalArgumentException.
            mContext.unregisterReceiver(mCommandReceiver);
        } catch (Exception e) {
            Log.i(TAG, "## onDestroy - Exception: " + e.getMessage() + " ##", e);
        }

        super.onDestroy();
    }

    private void startForeground() {
        Log.d(TAG, "### startForeground ###");

        Notification.Builder builder;
        // Notification channels exist from API 26 on, and there the builder must name one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_MAIN, "PCR notification channel", NotificationManager.IMPORTANCE_NONE);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(mContext, Constants.NOTIFICATION_CHANNEL_MAIN);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(mContext);
        }

        // ProviderService takes this broadcast and closes the watch app, which then stops both services.
        Intent stopIntent = new Intent(Constants.ACTION_SERVICE_STOP_SELF);
        // Restricting the broadcast to this package keeps it inside the app.
        stopIntent.setPackage(getPackageName());
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(mContext, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        //noinspection deprecation
        Notification notification = builder
                .setContentTitle(mContext.getText(R.string.local_service_started_title))
                .setSmallIcon(R.drawable.ic_launcher)
                .addAction(R.drawable.ic_launcher, mContext.getText(R.string.stop), stopPendingIntent)
                .build();
        // 101 is ProviderService's notification.
        startForeground(102, notification);
    }

    /**
     * The surface is only created inside a window, so without the phone preview the window stays
     * at 1x1 px.
     */
    private WindowManager.LayoutParams getOverlayLayoutParams() {
        boolean show = mCameraSettings.isShowPhonePreview();
        // With the phone preview on, the overlay is 320x240; otherwise it is 1x1 and only exists
        // to host the surface.
        return new WindowManager.LayoutParams(
                show ? 320 : 1,
                show ? 240 : 1,
                Utils.getLayoutParamsType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
    }

    private BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        private static final String SUB_TAG = ".mCommandReceiver";

        public void onReceive(Context context, Intent intent) {
            // The command name comes from the ACTION extra, not from the intent's action, because
            // every command arrives under the single ACTION_CAMERA_SERVICE_COMMAND action.
            String action = intent.getStringExtra(Constants.ACTION);

            // Preview acknowledgements arrive once per frame, so they are left out of the log.
            if (!Constants.CAMERA_PREVIEW_RECEIVED.equals(action)) {
                Log.d(TAG + SUB_TAG, "### onReceive - action " + action + " ###");
            }

            try {
                if (Constants.CAMERA_PREVIEW_RECEIVED.equals(action)) {
                    mCamera.handlePreviewReceived(intent.getIntExtra(Constants.CAMERA_PREVIEW_RECEIVED_ID, 0), true);
                } else if (Constants.TAKE_PHOTO.equals(action)) {
                    mCamera.takePhoto();
                } else if (Constants.RECORD_VIDEO.equals(action)) {
                    mCamera.startVideoRecording();
                    // RECORD_VIDEO_STARTED is only sent when startVideoRecording returns normally;
                    // if it throws, the catch below sends an error instead.
                    sendAction(Constants.RECORD_VIDEO_STARTED, true);
                } else if (Constants.RECORD_VIDEO_PAUSE.equals(action)) {
                    mCamera.pauseVideoRecording();
                } else if (Constants.RECORD_VIDEO_RESUME.equals(action)) {
                    mCamera.resumeVideoRecording();
                } else if (Constants.RECORD_VIDEO_STOP.equals(action)) {
                    mCamera.stopVideoRecording();
                } else if (Constants.CAMERA_ZOOM_IN.equals(action) || Constants.CAMERA_ZOOM_OUT.equals(action)) {
                    Float zoomRatio = Constants.CAMERA_ZOOM_IN.equals(action) ? mCamera.zoomIn() : mCamera.zoomOut();
                    // A null ratio is how the camera reports that it has no zoom; otherwise the
                    // new ratio is sent back.
                    if (zoomRatio == null) {
                        sendAction(Constants.ZOOM_NOT_SUPPORTED, true);
                    } else {
                        sendAction(Constants.CAMERA_ZOOM_LEVEL, zoomRatio);
                    }
                } else if (Constants.BLOCK_PREVIEW.equals(action)) {
                    // A missing VALUE extra counts as false, which unblocks the preview.
                    mCamera.setBlockPreview(intent.getBooleanExtra(Constants.VALUE, false));
                } else if (Constants.CAMERA_SETTINGS.equals(action)) {
                    handleSetting(intent.getStringExtra(Constants.SETTING_KEY), intent.getStringExtra(Constants.SETTING_VALUE), intent.getStringExtra(Constants.CAMERA_MODE));
                } else if (Constants.STOP_SERVICE.equals(action)) {
                    // The camera is stopped before its surface view is taken out of the window,
                    // and stopSelf comes last, which leads to onDestroy.
                    mCamera.stop();
                    mWindowManager.removeView(mCamera.getPreviewCameraSurfaceView());
                    stopSelf();
                }
            } catch (Exception e) {
                // A failing command only produces an error broadcast: the service and the camera
                // keep running.
                Log.e(TAG + SUB_TAG, "## onReceive - Exception: " + e.getMessage() + " ##", e);
                sendError(e.getMessage());
            }
        }
    };

    /**
     * The setting is stored first, then applied to the camera or to the camera settings.
     */
    private void handleSetting(String key, String value, String cameraMode) throws JSONException {
        Log.d(TAG, "### handleSetting - " + key + " " + value + " " + cameraMode + " ###");
        // Saved first, keyed by the camera id that is active before any switch made below.
        mCameraSettings.saveSetting(key, value, mCamera.getCameraId(), cameraMode);

        if (Constants.SETTING_CAMERA.equals(key)) {
            // A non-numeric value throws NumberFormatException, which reaches the receiver's catch
            // and goes out as an error.
            mCamera.switchCamera(Integer.parseInt(value));
            // After a switch, the new camera's own settings are loaded, then its id and the full
            // state are sent.
            mCameraSettings.loadActiveSettings(mCamera.getCameraId());
            sendAction(Constants.SWITCH_CAMERA, mCamera.getCameraId());
            sendState();
        } else if (Constants.SETTING_CAMERA_MODE.equals(key)) {
            mCamera.setCameraMode(value);
        } else if (Constants.SETTING_TORCH_MODE.equals(key)) {
            // Only the exact string "on" lights the torch; any other value, null included, turns
            // it off.
            mCamera.setTorchMode("on".equals(value));
        } else if (Constants.SETTING_FLASH_MODE.equals(key)) {
            mCamera.setFlashMode(value);
        } else if (Constants.SETTING_FOCUS_MODE.equals(key)) {
            mCamera.setFocusMode(value);
        } else if (Constants.SETTING_SCENE_MODE.equals(key)) {
            mCamera.setSceneMode(value);
        } else if (Constants.SETTING_COLOR_EFFECT.equals(key)) {
            mCamera.setColorEffect(value);
        } else if (Constants.SETTING_RESOLUTION.equals(key)) {
            // The video size is read from the stored setting when recording starts.
            if (Constants.PHOTO.equals(cameraMode)) {
                CameraWrap.Size size = new CameraWrap.Size(value);
                mCamera.setPictureSize(size.width, size.height);
            }
        } else {
            // preview, rotate, bitrate and save path settings; handleSettings ignores other names
            mCameraSettings.handleSettings(key, value);
            if (Constants.SETTING_PHONE_PREVIEW_MODE.equals(key)) {
                // The overlay is resized in place, so turning the phone preview on or off takes
                // effect at once.
                mWindowManager.updateViewLayout(mCamera.getPreviewCameraSurfaceView(), getOverlayLayoutParams());
            }
        }
    }

    /**
     * Sends {action: value}. STATE travels in the extra "state", every other answer in the extra
     * named like its action.
     */
    private void sendAction(String action, Object value) {
        Intent intent = new Intent(Constants.ACTION_PROVIDER_SERVICE_COMMAND);
        intent.setPackage(getPackageName());
        intent.putExtra(Constants.ACTION, action);
        // For example, sendAction(CAMERA_ZOOM_LEVEL, 2.0f) puts JSON mapping CAMERA_ZOOM_LEVEL to
        // 2.0 into an extra named after that same action.
        intent.putExtra(Constants.STATE.equals(action) ? "state" : action, JSONBuilder.init().put(action, value).build());
        sendBroadcast(intent);
    }

    private void sendState() throws JSONException {
        // Packs mode, camera id, zoom, torch and video start into one JSON object, sent as the
        // STATE action.
        CameraWrap.CameraState cameraState = mCamera.getCameraState();
        JSONObject state = new JSONObject();
        state.put("mode", cameraState.getMode());
        state.put("cameraId", cameraState.getCameraId());
        state.put("zoom", cameraState.getZoom());
        state.put("torch", cameraState.getTorch());
        // left out while no video is recorded
        state.put("videoStartDate", cameraState.getVideoStartDate());
        sendAction(Constants.STATE, state);
    }

    private void sendTaken(String action, String savedPath, Uri uri) {
        Log.d(TAG, "### sendTaken - " + action + " " + savedPath + " " + uri + " ###");
        Intent intent = new Intent(Constants.ACTION_PROVIDER_SERVICE_COMMAND);
        intent.setPackage(getPackageName());
        intent.putExtra(Constants.ACTION, action);
        // The id is the last path segment of the scanned Uri, the MediaStore id that later gallery
        // requests look up.
        intent.putExtra("fileId", ContentUris.parseId(uri));
        intent.putExtra("path", savedPath);
        sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(Constants.ACTION_ERROR);
        intent.setPackage(getPackageName());
        intent.putExtra(Constants.ERROR, Utils.errorMsg(message));
        sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////
    // OnCameraEventListener
    ///////////////////////////////////////////////////////
    @Override
    public void onPreviewSurfaceReady() {
        Log.d(TAG, "### onPreviewSurfaceReady ###");
        try {
            // Runs in this order: load the per-camera settings, open the current camera by
            // switching to its own id, reapply the mode, then report the state.
            mCameraSettings.loadActiveSettings(mCamera.getCameraId());
            mCamera.switchCamera(mCamera.getCameraId());
            mCamera.setCameraMode(mCamera.getCameraState().getMode());
            sendState();
        } catch (Exception e) {
            Log.e(TAG, "## onPreviewSurfaceReady - Exception: " + e.getMessage() + " ##", e);
            sendError(e.getMessage());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data) {
        // This overload only logs; frames come in through the string overload below.
        Log.d(TAG, "### onPreviewFrame - not used by Camera1 ###");
    }

    /**
     * The rotation to show the frame at follows the rule Camera1 uses for photos.
     */
    @Override
    public void onPreviewFrame(String message, int previewBufferIndex) {
        int rotation;
        if (mCameraSettings.isAutoRotate())
            rotation = (mCamera.getCurrentOrientation() + mCameraSettings.getRotationCorrection()) % 360;
        else
            rotation = mCameraSettings.getRotationCorrection();

        Intent intent = new Intent(Constants.ACTION_PREVIEW);
        intent.setPackage(getPackageName());
        // The buffer index goes under the same key that CAMERA_PREVIEW_RECEIVED commands read it
        // from, so an acknowledgement can name the buffer to release.
        intent.putExtra(Constants.CAMERA_PREVIEW, JSONBuilder.init()
                .put(Constants.CAMERA_PREVIEW, message)
                .put(Constants.CAMERA_PREVIEW_RECEIVED_ID, previewBufferIndex)
                .put("rotation", rotation)
                .build());
        sendBroadcast(intent);
    }

    @Override
    public void onAutoFocus(boolean success) {
        // The focus result is forwarded as true or false under FOCUS_STATE.
        sendAction(Constants.FOCUS_STATE, success);
    }

    @Override
    public void onPhotoScanCompleted(String savedPath, Uri uri) {
        sendTaken(Constants.PHOTO_TAKEN, savedPath, uri);
    }

    @Override
    public void onVideoScanCompleted(String savedPath, Uri uri) {
        sendTaken(Constants.VIDEO_TAKEN, savedPath, uri);
    }
}
