/*
 * Defines the camera operations the service drives, with two implementations chosen by the static
 * ProviderService.useCamera1Api flag in both getInstance factories. The base class holds a
 * CameraState with mode, camera id, zoom and torch, plus boolean flags for subclasses. It also
 * holds an orientation listener that the context constructor starts and stop() shuts down. It
 * supplies the Size value type, the OnCameraEventListener callbacks and the Parameters strings
 * that CameraSettings stores as preference values.
 */
package com.priteno.cameraremoteround.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.List;

public abstract class CameraWrap {

    private static final String TAG = "[PCR]CameraWrap";

    protected CameraSettings mCameraSettings = null;
    protected boolean isTakingPhoto = false;
    protected boolean isRecordingVideo = false;
    protected boolean isRecordingVideoPaused = false;

    /**
     * Null when built with the no-argument constructor or after stop().
     */
    protected CustomOrientationEventListener customOrientationEventListener = null;
    protected CameraState mCameraState = new CameraState();


    /**
     * Leaves the orientation listener null, so getCurrentOrientation must not be called on such an
     * instance.
     */
    public CameraWrap(){
    }

    public CameraWrap(Context context){

        Log.d(TAG, "### constructor ###");

        customOrientationEventListener = new CustomOrientationEventListener(context);

        // Enabled only when the device can report orientation; otherwise the listener stays
        // non-null but disabled.
        if (customOrientationEventListener.canDetectOrientation()) {
            customOrientationEventListener.enable();
        }
    }

    public int getCurrentOrientation(){
        // Needs the context constructor and no earlier stop(), since otherwise the listener is
        // null.
        return customOrientationEventListener.getCurrentOrientation();
    }

    public void stop(){

        // The null check and reset make a second stop() do nothing.
        if(customOrientationEventListener != null)
        {
            customOrientationEventListener.disable();
            customOrientationEventListener = null;
        }
    }

    public CameraState getCameraState() {
        return mCameraState;
    }

    public void setCameraMode(String mode) {
        this.mCameraState.setMode(mode);
    }

    public int getCameraId() {
        return mCameraState.getCameraId();
    }

    /**
     * Builds a full camera with settings and an event listener; the implementation depends only on
     * the static flag.
     */
    public static CameraWrap getInstance(Context context, CameraSettings cameraSettings, OnCameraEventListener mOnCameraEventListener){

        if(ProviderService.useCamera1Api)
            return new com.priteno.cameraremoteround.service.camera.Camera1(context, cameraSettings, mOnCameraEventListener);
        else
            return new com.priteno.cameraremoteround.service.camera2.Camera2(context, cameraSettings, mOnCameraEventListener);
    }

    /**
     * Builds a camera addressed by id, as CameraSettings does with isInit true when probing; the
     * Camera1 branch uses only the id.
     */
    public static CameraWrap getInstance(Context context, int cameraId, boolean isInit){

        if(ProviderService.useCamera1Api)
            return new com.priteno.cameraremoteround.service.camera.Camera1(cameraId);
        else
            return new com.priteno.cameraremoteround.service.camera2.Camera2(context, cameraId, isInit);
    }

    /**
     * Defaults to camera 0 in PHOTO mode with zoom "1.0" and torch off; the mode string goes into
     * CameraSettings preference keys.
     */
    public static class CameraState
    {
        /**
         * CameraSettings builds keys with "PHOTO" or "VIDEO", so another value leads to keys it
         * never writes.
         */
        private String mode = "PHOTO";
        private Integer cameraId = 0;
        /**
         * Stays null until set.
         */
        private Long videoStartDate;
        private String zoom = "1.0";
        /**
         * When true, CameraSettings.getActiveSettings reports "torch" as the flash mode.
         */
        private Boolean torch = false;


        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public Integer getCameraId() {
            return cameraId;
        }

        public void setCameraId(Integer cameraId) {
            this.cameraId = cameraId;
        }

        public Long getVideoStartDate() {
            return videoStartDate;
        }

        public void setVideoStartDate(Long videoStartDate) {
            this.videoStartDate = videoStartDate;
        }

        public String getZoom() {
            return zoom;
        }

        public void setZoom(String zoom) {
            this.zoom = zoom;
        }

        public Boolean getTorch() {
            return torch;
        }

        public void setTorch(Boolean torch) {
            this.torch = torch;
        }
    }

    public abstract String flatten();

    public abstract int getActiveCameraId();


    public abstract List<Size> getSupportedPreviewSizes();
    public abstract List<Size> getSupportedPictureSizes();
    public abstract List<Size> getSupportedVideoSizes();
    /**
     * For flash, focus, scene and color-effect lists, CameraSettings treats null as unsupported
     * and substitutes a one-entry default.
     */
    public abstract List<String> getSupportedFlashModes();
    public abstract List<String> getSupportedFocusModes();
    public abstract List<String> getSupportedColorEffects();
    public abstract List<String> getSupportedSceneModes();

    public abstract void setBlockPreview(boolean block);
    public abstract void setPictureSize(int pictureWidth, int pictureHeight);
    public abstract void setPreviewSize(int width, int height);
    public abstract void setRecordingHint(boolean isVideoRecording);
    public abstract void switchCamera(int cameraId);


    public abstract View getPreviewCameraSurfaceView();
    public abstract void handlePreviewReceived(int previewBufferIndex, boolean available);

    public abstract void setFlashMode(String flashMode);

    public abstract void setFocusMode(String focusmode);

    public abstract void setColorEffect(String effect);

    public abstract void setSceneMode(String scene);

    public abstract void setTorchMode(boolean on);

    public abstract Float zoomOut();
    public abstract Float zoomIn();

    public abstract void takePhoto();

    public abstract void startVideoRecording();
    public abstract void pauseVideoRecording();
    public abstract void resumeVideoRecording();
    public abstract void stopVideoRecording();

    public abstract void releaseCamera();

    /**
     * Width and height as a value type whose text form is "WxH", the format used in preferences
     * and messages.
     */
    public static class Size {
        public int width = 0;
        public int height = 0;

        public Size(int w, int h) {
            width = w;
            height = h;
        }

        /**
         * "1920x1080" gives width 1920 and height 1080; text without an 'x' throws
         * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
         */
        public Size(String size) {
            String[] size_split = size.split("x");
            width = Integer.parseInt(size_split[0]);
            height = Integer.parseInt(size_split[1]);
        }

        /**
         * Overloads rather than overrides equals(Object), so only calls with a Size-typed argument
         * compare the fields.
         */
        public boolean equals(Size size) {
            return (this.width == size.width && this.height == size.height);
        }

        public String toString()
        {
            // Produces the same "WxH" form the string constructor parses.
            return width + "x" + height;
        }
    }

    ///////////////////////////////////////////////////////
    // listener
    ///////////////////////////////////////////////////////
    public interface OnCameraEventListener {

        public void onPhotoScanCompleted(String savedPath, Uri uri);
        public void onVideoScanCompleted(String savedPath, Uri uri);
        public void onPreviewSurfaceReady();
        public void onPreviewFrame(byte[] data);
        public void onPreviewFrame(String message, int previewBufferIndex);
        public void onAutoFocus(boolean success);
    }

    /**
     * Several constants share the text "on", so CameraSettings' equals checks cannot tell them
     * apart.
     */
    public class Parameters {

        /**
         * Kept as text because it is stored in preferences and read back with Integer.parseInt.
         */
        public static final String DEFAULT_BITRATE = "17000000";

        public static final String FLASH_MODE_ON = "on";
        public static final String FLASH_MODE_OFF = "off";
        public static final String FLASH_MODE_AUTO = "auto";
        public static final String FLASH_MODE_TORCH = "torch";
        public static final String FLASH_MODE_RED_EYE = "red-eye";

        public static final String FOCUS_MODE_AUTO = "auto";
        public static final String FOCUS_MODE_OFF = "off";
        public static final String FOCUS_MODE_CONTINUOUS_VIDEO = "continuous-video";
        public static final String FOCUS_MODE_MACRO = "macro";
        public static final String FOCUS_MODE_CONTINUOUS_PICTURE = "continuous-picture";

        public static final String SCENE_MODE_AUTO = "auto";
        public static final String SCENE_MODE_FACE_PRIORITY = "face-priority";

        public static final String EFFECT_NONE = "none";

        public static final String VIDEO_PREVIEW_ON = "on";
        public static final String PHONE_PREVIEW_ON = "on";
        public static final String PHONE_PREVIEW_OFF = "off";
        public static final String AUTO_ROTATE_PREVIEW_ON = "on";
    }
}
