/*
 * Wraps the legacy android.hardware.Camera API for CameraWrap. It applies CameraSettings to the
 * camera, takes JPEG photos (focusing first in auto or macro focus mode), records video through
 * MediaRecorder and streams small preview images to an OnCameraEventListener. Preview frames pass
 * through a two-slot availability list: onPreviewFrame claims a free slot, a worker thread
 * converts the NV21 frame to RGBA with RenderScript, scales and Base64-encodes it as JPEG, and
 * hands it to the listener with the slot index, which handlePreviewReceived later frees. The
 * context constructor builds the conversion buffers but opens no camera; switchCamera opens and
 * configures one and starts the preview. The camera handle is static, so every instance shares it,
 * and it is unlocked for MediaRecorder while a recording runs.
 */
package com.priteno.cameraremoteround.service.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicYuvToRGB;
import androidx.renderscript.Type;

import com.priteno.cameraremoteround.Constants;
import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.service.CameraSettings;
import com.priteno.cameraremoteround.service.CameraWrap;
import com.priteno.cameraremoteround.service.ScriptC_yuv;
import com.priteno.cameraremoteround.utils.BitmapUtils;
import com.priteno.cameraremoteround.utils.InternalExeption;
import com.priteno.cameraremoteround.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class Camera1 extends CameraWrap {
    private static final String TAG = "[PCR]Camera1";

    private Context mContext;
    private CameraSurfaceView mPreviewCameraSurface;
    /**
     * Gets autofocus results, preview frames and media scan results; the full constructor rejects
     * null, and the callbacks call it without a further check.
     */
    private OnCameraEventListener mOnCameraEventListener;

    /**
     * Static, so every Camera1 instance shares one handle: opening a camera in one instance
     * replaces the handle the others see, and releaseCamera clears it for all of them.
     */
    private static Camera mCamera;
    /**
     * Non-null only from startVideoRecording until releaseMediaRecorder; while it is set the
     * camera is unlocked and belongs to the recorder.
     */
    private MediaRecorder mMediaRecorder;

    // for converting preview frames to RGB
    private RenderScript mRS = null;
    /**
     * Converts inData, which holds raw NV21 preview bytes, into outData as RGBA pixels;
     * initRenderscript sizes both allocations from mPreviewSize.
     */
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = null;
    private Allocation inData = null;
    private Allocation outData = null;

    /**
     * Receives each converted frame from outData; it is reused for every frame rather than created
     * per frame.
     */
    private Bitmap outputBitmap = null;

    /**
     * Zoom index, not ratio, last written by zoomIn or zoomOut; switchCamera writes it again to
     * the new camera when it is above 0.
     */
    private int currentZoomLevel = 0;

    /**
     * Read once from the settings at construction, then used both as the camera preview size in
     * switchCamera and as the size of the conversion buffers, so the two stay equal.
     */
    private Size mPreviewSize = null;
    private Size mVideoSize = null;
    /**
     * File of the last recording that got past file creation; it is kept after recording stops so
     * stopVideoRecording can have it scanned.
     */
    private File mPreparedVideoFile = null;
    /**
     * One flag per preview slot, where true means the slot is free for a new frame. The fixed-size
     * list from Arrays.asList allows set and fill. Both slots start false, so no frame is
     * converted until switchCamera, setBlockPreview(false) or handlePreviewReceived frees a slot.
     */
    private List<Boolean> previewReceivedBuffer = Arrays.asList(false, false);

    /**
     * Records the id and opens that camera, but sets no context, settings, listener, surface or
     * conversion buffers; those fields stay null.
     */
    public Camera1(int cameraId) {
        super();
        Log.d(TAG, "### constructor - cameraId " + cameraId + " ###");
        mCameraState.setCameraId(cameraId);
        mCamera = Camera.open(cameraId);
    }

    /**
     * Checks the three arguments, creates the RenderScript context and YUV-to-RGB intrinsic,
     * builds the preview surface and reads the preview size. No camera is opened here;
     * switchCamera does that.
     */
    public Camera1(Context context, CameraSettings cameraSettings, OnCameraEventListener onCameraEventListener) {
        super(context);
        Log.d(TAG, "### constructor ###");
        if (context == null)
            throw new IllegalArgumentException("context must not be null");
        if (cameraSettings == null)
            throw new IllegalArgumentException("cameraSettings must not be null");
        if (onCameraEventListener == null)
            throw new IllegalArgumentException("onCameraEventListener must not be null");

        this.mContext = context;
        this.mCameraSettings = cameraSettings;
        this.mOnCameraEventListener = onCameraEventListener;

        this.mRS = RenderScript.create(mContext);
        this.yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(mRS, Element.RGBA_8888(mRS));
        this.mPreviewCameraSurface = new CameraSurfaceView(mContext, onCameraEventListener);
        // Must be set before initRenderscript, which throws IllegalStateException when it is null.
        this.mPreviewSize = mCameraSettings.getPreviewSize();

        // prepare allocations used for preview frame conversion
        initRenderscript();
    }

    @Override
    public View getPreviewCameraSurfaceView() {
        return this.mPreviewCameraSurface.getView();
    }

    @Override
    public int getActiveCameraId() {
        return this.mCameraState.getCameraId();
    }

    /**
     * After the base class stores the mode, reattaches the preview callback and rewrites flash and
     * focus from the settings that are active for the new state. A camera must already be open.
     */
    @Override
    public void setCameraMode(String mode) {
        super.setCameraMode(mode);

        mCamera.setPreviewCallback(mPreviewCallback);
        CameraSettings.ActiveSettings activeSettings = mCameraSettings.getActiveSettings(mCameraState);
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(activeSettings.getFlashMode());
        params.setFocusMode(activeSettings.getFocusMode());
        mCamera.setParameters(params);
    }

    /**
     * Releases the old camera, then opens the new one and sets preview size, format and fps before
     * the other parameters and the zoom. Last, it attaches the surface and starts the preview.
     */
    @Override
    public void switchCamera(int cameraId) {
        Log.d(TAG, "### switchCamera - cameraId " + cameraId + " surface ready? " + mPreviewCameraSurface.isReady() + " ###");
        // Release the current camera
        releaseCamera();

        // Set new camera ID
        this.mCameraState.setCameraId(cameraId);

        // Mark all preview buffers as available
        Collections.fill(previewReceivedBuffer, true);

        // Open new camera
        mCamera = Camera.open(cameraId);
        mCamera.enableShutterSound(false);

        CameraSettings.ActiveSettings activeSettings = mCameraSettings.getActiveSettings(mCameraState);

        // Uses the size fixed at construction, so frames match the conversion buffers; NV21
        // matches the YUV format those buffers were built with.
        setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        setPreviewFormat(ImageFormat.NV21);

        // Utils picks the range from the supported list; when it returns null the camera keeps its
        // own fps range.
        Point fpsRange = Utils.getBestPreviewFpsRange(mCamera.getParameters().getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            setPreviewFpsRange(fpsRange.x, fpsRange.y);
        }

        // Read again after the helpers above have each written their own value, so writing this
        // object back does not overwrite them with older values.
        Camera.Parameters params = mCamera.getParameters();

        params.setFlashMode(activeSettings.getFlashMode());
        params.setFocusMode(activeSettings.getFocusMode());
        params.setColorEffect(activeSettings.getColorEffect());
        params.setSceneMode(activeSettings.getSceneMode());
        params.setPictureSize(activeSettings.getPictureSizeWidth(), activeSettings.getPictureSizeHeight());

        // A zoom level of 0 is not written to the new camera.
        if (currentZoomLevel > 0)
            params.setZoom(currentZoomLevel);
        mCamera.setParameters(params);

        if (mPreviewCallback != null)
            mCamera.setPreviewCallback(mPreviewCallback);

        // Attach surface to the new camera
        try {
            // Any failure while attaching the surface or starting the preview is rethrown as
            // InternalExeption.
            mCamera.setPreviewDisplay(mPreviewCameraSurface.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            throw new InternalExeption("Failed to set preview display");
        }
    }

    @Override
    public void stop() {
        // The recorder is released before the camera because releaseMediaRecorder locks mCamera
        // again and needs it to be non-null.
        super.stop();
        releaseMediaRecorder();
        releaseCamera();
    }

    @Override
    public void takePhoto() {
        Log.d(TAG, "### takePhoto ###");
        isTakingPhoto = true;

        List<String> supportedFocusModes = Arrays.asList(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);
        if (supportedFocusModes.contains(mCamera.getParameters().getFocusMode())) {
            try {
                mCamera.autoFocus(mAutoFocusCallback);
            } catch (Exception e) {
                Log.e(TAG, "## takePicture - autoFocus Exception: " + e.getMessage() + " ##", e);
                // If autofocus cannot start, the listener is told focusing failed and the picture
                // is taken without focusing.
                mOnCameraEventListener.onAutoFocus(false);
                if (isTakingPhoto) {
                    mCamera.takePicture(null, null, mPictureCallbackJPEG);
                    isTakingPhoto = false;
                }
            }
        } else {
            mCamera.takePicture(null, null, mPictureCallbackJPEG);
            isTakingPhoto = false;
        }
    }

    @Override
    public void startVideoRecording() {
        Log.d(TAG, "### startVideoRecording ###");
        try {
            // Java evaluates both arguments before the call, so the supported list is read even
            // when the settings give a size; an empty list throws here and is handled by the catch
            // below.
            mVideoSize = Utils.firstNotNull(mCameraSettings.getVideoSize(mCameraState), getSupportedVideoSizes().get(0));

            mPreparedVideoFile = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_VIDEO, mCameraSettings.getCurrentImageSavePath());
            // A null file leads to the catch, which replaces this message with the localized start
            // error.
            if (mPreparedVideoFile == null)
                throw new InternalExeption("Error creating video file, check storage permissions");

            Log.d(TAG, "### startVideoRecording - mVideoSize " + mVideoSize.toString() + " ###");
            Log.d(TAG, "### startVideoRecording - surface ready? " + mPreviewCameraSurface.isReady() + " ###");

            setRecordingHint(true);

            // From here the camera belongs to the recorder until releaseMediaRecorder locks it
            // again.
            mCamera.unlock();

            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);

            // Set orientation and sources
            int rotation;
            // Example: orientation 270 with correction 180 gives 450 % 360 = 90, which camera id 1
            // then turns into 270.
            if (mCameraSettings.isAutoRotate())
                rotation = (getCurrentOrientation() + mCameraSettings.getRotationCorrection()) % 360;
            else
                rotation = mCameraSettings.getRotationCorrection();

            // For camera id 1, a quarter turn is mirrored: 90 becomes 270 and 270 becomes 90. 0
            // and 180 stay the same.
            if ((rotation == 90 || rotation == 270) && mCameraState.getCameraId() == 1)
                rotation = 360 - rotation;

            mMediaRecorder.setOrientationHint(rotation);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Set a CamcorderProfile
            CamcorderProfile camcorderProfile = CamcorderProfile.get(mCameraState.getCameraId(), CamcorderProfile.QUALITY_HIGH);
            camcorderProfile.videoFrameWidth = mVideoSize.width;
            camcorderProfile.videoFrameHeight = mVideoSize.height;
            camcorderProfile.videoFrameRate = 30;
            camcorderProfile.videoBitRate = mCameraSettings.getVideoBitrate();
            mMediaRecorder.setProfile(camcorderProfile);

            // Set output file
            mMediaRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);
            mMediaRecorder.setOutputFile(mPreparedVideoFile.getPath());

            // Set the preview output
            mMediaRecorder.setPreviewDisplay(mPreviewCameraSurface.getHolder().getSurface());

            // Prepare configured MediaRecorder
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            CameraSettings.ActiveSettings activeSettings = mCameraSettings.getActiveSettings(mCameraState);
            Camera.Parameters params = mCamera.getParameters();
            // Flash mode ON is written as TORCH so the light stays lit while recording; any other
            // mode is written unchanged.
            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON.equals(activeSettings.getFlashMode()) ? Camera.Parameters.FLASH_MODE_TORCH : activeSettings.getFlashMode());
            mCamera.setParameters(params);
        } catch (Exception e) {
            // The recorder is released, which locks the camera again, before the localized error
            // is thrown.
            Log.e(TAG, "## startVideoRecording - Exception: " + e.getMessage() + " ##", e);
            e.printStackTrace();
            releaseMediaRecorder();
            throw new InternalExeption(mContext.getResources().getText(R.string.err_video_start).toString());
        }

        // Whether frames keep streaming during recording depends on the isShowVideoPreview
        // setting.
        mCamera.startPreview();
        mCamera.setPreviewCallback(mCameraSettings.isShowVideoPreview() ? mPreviewCallback : null);

        isRecordingVideo = true;
        isRecordingVideoPaused = false;
        // Stored as epoch milliseconds; stopVideoRecording clears it.
        mCameraState.setVideoStartDate(new Date().getTime());
    }

    @Override
    public void pauseVideoRecording() {
        Log.d(TAG, "### pauseVideoRecording ###");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                mMediaRecorder.pause();
                CameraSettings.ActiveSettings activeSettings = mCameraSettings.getActiveSettings(mCameraState);
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(activeSettings.getFlashMode());
                mCamera.setParameters(params);

                isRecordingVideoPaused = true;
            } catch (Exception e) {
                Log.e(TAG, "## pauseVideoRecording - Exception: " + e.getMessage() + " ##", e);
                throw new InternalExeption(e.getMessage());
            }
        }
    }

    @Override
    public void resumeVideoRecording() {
        Log.d(TAG, "### resumeVideoRecording ###");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                mMediaRecorder.resume();
                CameraSettings.ActiveSettings activeSettings = mCameraSettings.getActiveSettings(mCameraState);
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON.equals(activeSettings.getFlashMode()) ? Camera.Parameters.FLASH_MODE_TORCH : activeSettings.getFlashMode());
                mCamera.setParameters(params);

                isRecordingVideoPaused = false;
            } catch (Exception e) {
                Log.e(TAG, "## resumeVideoRecording - Exception: " + e.getMessage() + " ##", e);
                throw new InternalExeption(e.getMessage());
            }
        }
    }

    @Override
    public void stopVideoRecording() {
        Log.d(TAG, "### stopVideoRecording ###");
        if (isRecordingVideo) {
            isRecordingVideo = false;
            isRecordingVideoPaused = false;
            mCameraState.setVideoStartDate(null);

            Log.d(TAG, "### mMediaRecorder is null ? " + Boolean.toString(mMediaRecorder == null));
            // stop throws if no valid data was recorded. The flags are cleared before the call, and
            // the recorder is released and the preview restored after it, even when it throws.
            try {
                mMediaRecorder.stop();
            } finally {
                setRecordingHint(false);
                releaseMediaRecorder();

                // Restores the normal preview: callback attached, and the flash mode from settings
                // instead of torch.
                mCamera.startPreview();
                mCamera.setPreviewCallback(mPreviewCallback);
                CameraSettings.ActiveSettings activeSettings = mCameraSettings.getActiveSettings(mCameraState);
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(activeSettings.getFlashMode());
                mCamera.setParameters(params);
            }
        }
        // The scan runs even when nothing was recording, and it uses the file from the last
        // successful start, if there was one.
        if (mPreparedVideoFile != null)
            MediaScannerConnection.scanFile(mContext, new String[]{mPreparedVideoFile.getAbsolutePath()}, null, onVideoScanListener);
    }

    @Override
    public void handlePreviewReceived(int previewBufferIndex, boolean available) {
        previewReceivedBuffer.set(previewBufferIndex, available);
    }

    @Override
    public void setBlockPreview(boolean block) {
        Log.d(TAG, "### setBlockPreview block? " + block + " ###");
        if (mCamera != null)
            mCamera.setPreviewCallback(block ? null : mPreviewCallback);
        if (!block)
            Collections.fill(previewReceivedBuffer, true);
    }

    @Override
    public List<String> getSupportedFlashModes() {
        return mCamera.getParameters().getSupportedFlashModes();
    }

    @Override
    public List<String> getSupportedFocusModes() {
        return mCamera.getParameters().getSupportedFocusModes();
    }

    @Override
    public List<Size> getSupportedPictureSizes() {
        Camera.Parameters params = mCamera.getParameters();
        List<Size> result = new ArrayList<>();
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            result.add(new Size(size.width, size.height));
        }
        Collections.sort(result, Utils.sizeComparator);
        return result;
    }

    @Override
    public List<Size> getSupportedVideoSizes() {
        Camera.Parameters params = mCamera.getParameters();
        List<Size> result = new ArrayList<>();

        List<Camera.Size> rawVideoSizes = params.getSupportedVideoSizes();
        if (rawVideoSizes != null) {
            for (Camera.Size size : rawVideoSizes) {
                result.add(new Size(size.width, size.height));
            }
            Collections.sort(result, Utils.sizeComparator);
        } else {
            Log.d(TAG, "### getSupportedVideoSizes - Video Sizes is null, will use Preview Sizes ###");
            result = getSupportedPreviewSizes();
        }
        return result;
    }

    @Override
    public List<Size> getSupportedPreviewSizes() {
        Camera.Parameters params = mCamera.getParameters();
        List<Size> result = new ArrayList<>();

        List<Camera.Size> rawPreviewSizes = params.getSupportedPreviewSizes();
        if (rawPreviewSizes != null) {
            for (Camera.Size size : rawPreviewSizes) {
                result.add(new Size(size.width, size.height));
            }
            Collections.sort(result, Utils.sizeComparator);
        }
        return result;
    }

    @Override
    public List<String> getSupportedSceneModes() {
        return mCamera.getParameters().getSupportedSceneModes();
    }

    @Override
    public List<String> getSupportedColorEffects() {
        return mCamera.getParameters().getSupportedColorEffects();
    }

    @Override
    public void setTorchMode(boolean torch) {
        Log.d(TAG, "### setTorchMode - " + torch + " ###");
        try {
            mCameraState.setTorch(torch);
            CameraSettings.ActiveSettings activeSettings = mCameraSettings.getActiveSettings(mCameraState);
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : activeSettings.getFlashMode());
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setTorchMode - " + torch + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    public void setPictureSize(int width, int height) {
        Log.d(TAG, "### setPictureSize - " + width + "x" + height + " ###");
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPictureSize(width, height);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setPictureSize - " + width + "x" + height + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    public void setColorEffect(String colorEffect) {
        Log.d(TAG, "### setColorEffect - " + colorEffect + " ###");
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setColorEffect(colorEffect);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setColorEffect - " + colorEffect + " Exception: " + e.getMessage() + " ##", e);
        }

    }

    @Override
    public void setFlashMode(String flashMode) {
        Log.d(TAG, "### setFlashMode - " + flashMode + " ###");
        Log.d(TAG, "### setFlashMode - torch on ? " + mCameraState.getTorch() + " ###");
        // While the torch is on a new flash mode is ignored, so it cannot switch the torch off;
        // setTorchMode(false) then applies the settings' mode instead.
        if (mCameraState.getTorch())
            return;
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(flashMode);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setFlashMode - " + flashMode + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    public void setFocusMode(String focusMode) {
        Log.d(TAG, "### setFocusMode - " + focusMode + " ###");
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(focusMode);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setFocusMode - " + focusMode + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    public void setSceneMode(String sceneMode) {
        Log.d(TAG, "### setSceneMode - " + sceneMode + " ###");
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setSceneMode(sceneMode);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setSceneMode - " + sceneMode + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    public Float zoomIn() {
        Camera.Parameters params = mCamera.getParameters();
        if (!params.isZoomSupported())
            return null;

        int maxZoom = params.getMaxZoom();

        currentZoomLevel = params.getZoom();
        if (currentZoomLevel < maxZoom) {
            // Each step moves ZOOM_STEP zoom indexes and is clamped to maxZoom. getZoomRatios holds
            // values in hundredths, so 250 is returned as 2.5.
            currentZoomLevel += Constants.ZOOM_STEP;
            if (currentZoomLevel > maxZoom)
                currentZoomLevel = maxZoom;

            params.setZoom(currentZoomLevel);
        }
        Float currentZoomRatio = (float) params.getZoomRatios().get(currentZoomLevel) / 100;
        mCamera.setParameters(params);

        mCameraState.setZoom(currentZoomRatio.toString());
        return currentZoomRatio;
    }

    @Override
    public Float zoomOut() {
        Camera.Parameters params = mCamera.getParameters();
        if (!params.isZoomSupported())
            return null;

        currentZoomLevel = params.getZoom();
        if (currentZoomLevel > 0) {
            //zoom out
            currentZoomLevel -= Constants.ZOOM_STEP;
            if (currentZoomLevel < 0)
                currentZoomLevel = 0;

            params.setZoom(currentZoomLevel);
        }
        Float currentZoomRatio = (float) params.getZoomRatios().get(currentZoomLevel) / 100;
        mCamera.setParameters(params);

        mCameraState.setZoom(currentZoomRatio.toString());
        return currentZoomRatio;
    }

    @Override
    public void setRecordingHint(boolean hint) {
        Camera.Parameters params = mCamera.getParameters();
        params.setRecordingHint(hint);
        mCamera.setParameters(params);
    }

    @Override
    public void setPreviewSize(int width, int height) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(width, height);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setPreviewSize - " + width + "x" + height + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    private void setPreviewFormat(int format) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewFormat(format);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setPreviewFormat - " + format + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    private void setPreviewFpsRange(int min, int max) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewFpsRange(min, max);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "## setPreviewFpsRange - " + min + " - " + max + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    public void releaseCamera() {
        Log.d(TAG, "### releaseCamera ###");
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private void releaseMediaRecorder() {
        // Reset comes before release; lock then gives the camera back from the recorder, so
        // mCamera must still be open here.
        Log.d(TAG, "### releaseMediaRecorder ###");
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    @Override
    public String flatten() {
        try {
            return mCamera.getParameters().flatten();
        } catch (Exception e) {
            Log.e(TAG, "## flatten - Exception: " + e.getMessage() + " ##", e);
            return null;
        }
    }

    Camera.Parameters getParameters() {
        // Package-private read of the parameters that fails fast with IllegalStateException when
        // no camera is open.
        if (mCamera == null)
            throw new IllegalStateException("mCamera is null");
        return mCamera.getParameters();
    }

    private Camera.PictureCallback mPictureCallbackJPEG = new Camera.PictureCallback() {
        private static final String SUB_TAG = ".PictureCallback";

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "### onPictureTaken ###");
            mCamera.startPreview();

            System.gc();
            File photoFile = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE, mCameraSettings.getCurrentImageSavePath());

            if (photoFile == null) {
                Log.e(TAG + SUB_TAG, "## onPictureTaken - Error creating media file, check storage permissions ##");
                // This is thrown out of the camera callback; nothing has been written or scanned
                // at that point.
                throw new InternalExeption("Error creating photo file, check storage permissions");
            }

            int rotation;
            // Rotation is worked out the same way as in startVideoRecording, including the mirror
            // for camera id 1.
            if (mCameraSettings.isAutoRotate())
                rotation = (getCurrentOrientation() + mCameraSettings.getRotationCorrection()) % 360;
            else
                rotation = mCameraSettings.getRotationCorrection();

            if ((rotation == 90 || rotation == 270) && mCameraState.getCameraId() == 1)
                rotation = 360 - rotation;

            try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                fos.write(data);
                fos.flush();
            } catch (Exception e) {
                Log.e(TAG + SUB_TAG, "## onPictureTaken - Exception: " + e.getMessage() + " ##", e);
                // a photo that was not written is not scanned or reported
                return;
            }

            try {
                // EXIF tags are written after the JPEG bytes are on disk, since ExifInterface
                // edits an existing file.
                ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
                exifInterface.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER.toUpperCase(Locale.UK));
                exifInterface.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
                // Utils turns the rotation in degrees into an EXIF orientation code; a failure
                // here is logged and the photo is still scanned.
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + Utils.getExifOrientation(rotation));
                exifInterface.saveAttributes();
            } catch (Exception e) {
                Log.e(TAG + SUB_TAG, "## onPictureTaken - Exception: " + e.getMessage() + " ##", e);
            }

            // When the scan ends, onImageScanListener passes the path and content Uri to the
            // listener.
            MediaScannerConnection.scanFile(mContext, new String[]{photoFile.getAbsolutePath()}, null, onImageScanListener);
        }
    };

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            int availableFrameIndex = previewReceivedBuffer.indexOf(true);

            if (mOnCameraEventListener == null)
                return;

            if (availableFrameIndex >= 0) {
                previewReceivedBuffer.set(availableFrameIndex, false);
                handleCameraPreview(data, availableFrameIndex);
            }
        }
    };

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        private static final String SUB_TAG = ".AutoFocusCallback";

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG + SUB_TAG, "### onAutoFocus - mCameraId: " + mCameraState.getCameraId() + " isTakingPhoto " + isTakingPhoto + " Focusing..." + (success ? "successful" : "failed") + ". ###");
            if (mCameraState.getCameraId() == 0 && isTakingPhoto)
                mOnCameraEventListener.onAutoFocus(success);

            if (isTakingPhoto) {
                mCamera.takePicture(null, null, mPictureCallbackJPEG);
                isTakingPhoto = false;
            }
        }
    };

    private void initRenderscript() {
        // Builds an NV21 input allocation and an RGBA output allocation, both the size of
        // mPreviewSize, plus a matching ARGB bitmap. An NV21 frame is width times height luma
        // bytes plus half that again for chroma, so 640x480 takes 460800 bytes.
        if (this.mPreviewSize == null)
            throw new IllegalStateException("mPreviewSize is null");

        Log.i(TAG, "### initRenderscript - mPreviewSize " + this.mPreviewSize + " ###");

        Type.Builder yuvType = new Type.Builder(mRS, Element.U8(mRS));
        yuvType.setX(this.mPreviewSize.width);
        yuvType.setY(this.mPreviewSize.height);
        yuvType.setYuvFormat(ImageFormat.NV21);

        Type.Builder rgbaType = new Type.Builder(mRS, Element.RGBA_8888(mRS));
        rgbaType.setX(this.mPreviewSize.width);
        rgbaType.setY(this.mPreviewSize.height);

        this.inData = Allocation.createTyped(mRS, yuvType.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);
        this.outData = Allocation.createTyped(mRS, rgbaType.create(), Allocation.MipmapControl.MIPMAP_NONE, 0);

        this.outputBitmap = Bitmap.createBitmap(this.mPreviewSize.width, this.mPreviewSize.height, Bitmap.Config.ARGB_8888);

        ScriptC_yuv yuv = new ScriptC_yuv(mRS);
        yuv.set_gIn(inData);
        yuv.set_width(this.mPreviewSize.width);
        yuv.set_height(this.mPreviewSize.height);
        yuv.set_frameSize(this.mPreviewSize.width * this.mPreviewSize.height);
    }

    private MediaScannerConnection.OnScanCompletedListener onImageScanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(final String filePath, final Uri uri) {
            // Passes the scanned photo path and its content Uri to the listener.
            mOnCameraEventListener.onPhotoScanCompleted(filePath, uri);
        }
    };

    private MediaScannerConnection.OnScanCompletedListener onVideoScanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(final String filePath, final Uri uri) {
            // Passes the scanned video path and its content Uri to the listener.
            mOnCameraEventListener.onVideoScanCompleted(filePath, uri);
        }
    };

    private void handleCameraPreview(final byte[] frame, final int previewBufferIndex) {
        // Starts one new thread per accepted frame. Each frame holds a slot, so at most two
        // threads have frames at once, and they still take turns on the lock.
        try {
            Thread handleCameraPreviewThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The worker threads share inData, outData and outputBitmap, and two can
                        // run at once when both slots are free, so one conversion at a time holds
                        // them, until the frame is sent.
                        synchronized (Camera1.this) {
                            inData.copyFrom(frame);
                            yuvToRgbIntrinsic.setInput(inData);
                            yuvToRgbIntrinsic.forEach(outData);
                            outData.copyTo(outputBitmap);

                            Bitmap resizedBitmap = outputBitmap;
                            if (resizedBitmap != null) {
                                // Scales to 320 pixels wide and keeps the aspect ratio: 1280x720
                                // becomes 320 by 320*720/1280 = 180. A preview already 320 wide is
                                // sent without scaling.
                                final int resizeMaxDim = 320;
                                if (resizeMaxDim != mPreviewSize.width) {
                                    resizedBitmap = Bitmap.createScaledBitmap(
                                            outputBitmap,
                                            resizeMaxDim,
                                            (resizeMaxDim * mPreviewSize.height) / mPreviewSize.width,
                                            true
                                    );
                                }
                            }
                            if (resizedBitmap == null) {
                                return;
                            }

                            // Sent as Base64 JPEG at quality 20 with the slot index, so the
                            // receiver can free the slot through handlePreviewReceived.
                            mOnCameraEventListener.onPreviewFrame(BitmapUtils.bitmapB64(resizedBitmap, Bitmap.CompressFormat.JPEG, 20), previewBufferIndex);

                            // the shared output bitmap is reused for the next frames
                            if (resizedBitmap != outputBitmap)
                                resizedBitmap.recycle();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "## handleCameraPreview - Exception: " + e.getMessage() + " ##", e);
                    }
                }
            };
            handleCameraPreviewThread.start();
        } catch (Exception e) {
            Log.e(TAG, "## handleCameraPreview - Exception: " + e.getMessage() + " ##", e);
        }
    }
}
