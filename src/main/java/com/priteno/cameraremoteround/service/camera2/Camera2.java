/*
 * Drives one Camera2 device for preview and reports what it supports. openCamera asks
 * CameraManager to open the device. The state callback then stores the device and builds a capture
 * session whose repeating request feeds both the SurfaceTexture given through setSurfaceTexture
 * and a YUV ImageReader, whose frames go to ImageUtils. setSurfaceTexture and setPreviewSize must
 * run before the device opens, because session creation reads both. The getSupported methods turn
 * the device's characteristics into strings and sizes through the lookup tables in
 * Camera2Settings, and releaseCamera closes what opening created.
 */
package com.priteno.cameraremoteround.service.camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.priteno.cameraremoteround.service.CameraSettings;
import com.priteno.cameraremoteround.service.CameraWrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Camera2 extends CameraWrap {

    private static final String TAG = "[PCR]Camera2";

 // Android native
    private CameraManager mCameraManager = null;
    private CameraDevice mCameraDevice = null;
    /**
     * Camera IDs are strings for CameraManager; the int constructor argument replaces this
     * default.
     */
    private String mCameraID = "0";
    private CameraCaptureSession mSession = null;
    /**
     * Format of the frames delivered to the ImageReader, matching the YUV 4:2:0 conversion the
     * image listener calls.
     */
    private int mPreviewFormat = ImageFormat.YUV_420_888;


    private CameraCharacteristics characteristics = null;
    private CaptureRequest.Builder previewBuilder = null;
    private ImageReader mImageReaderYUV = null;
    private ImageReader previewImageReader = null;
    private ImageReader captureImageReader = null;
    private SurfaceTexture mSurfaceTexture = null;
    private CameraCaptureSession mCameraCaptureSession = null;
    private HandlerThread mBackgroundThread = null;
    private Handler mBackgroundHandler = null;
    private Context mContext = null;

    /**
     * Preview size in pixels. It stays 0 by 0 until setPreviewSize is called and is read when the
     * session is created.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    private StreamConfigurationMap mConfigurationMap = null;

    public boolean cameraReady = false;

    private Camera2Settings cameraSettings = new Camera2Settings();

    /**
     * Looks up the characteristics and stream configuration map that the getSupported methods
     * read. If the lookup throws, the error is logged and both fields stay null, so those getters
     * cannot be used.
     */
    public Camera2(Context context, int id, boolean onlySettings){

        Log.d(TAG, "### constructor - only settings ###");

        mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The ID is rebuilt from the int (id 1 gives "1") and stored before the lookup, so
            // openCamera later opens the same camera.
            characteristics = mCameraManager.getCameraCharacteristics(mCameraID = ("" + id));
            mConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            Log.e(TAG, "## constructor - Exception: " + e.getMessage() + " ##", e);
        }
    }

    public Camera2(Context context, CameraSettings settings, CameraWrap.OnCameraEventListener listener){
    }

    public Camera2(Context context, int id){

        this(context, id, false);
    }

    /**
     * Receives the device's lifecycle from CameraManager.openCamera. Because no handler is passed
     * there, these callbacks run on the looper of the thread that called openCamera.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        private static final String SUB_TAG = ".CameraDevice.StateCallback";
        public boolean callbackDone = false;

        @Override
        public void onOpened( CameraDevice camera) {
            Log.d(TAG + SUB_TAG, "### onOpened ###");
            mCameraDevice = camera;

            // The session can only be built once a device exists, so opening the camera is what
            // starts the preview.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d(TAG + SUB_TAG, "### onDisconnected ###");

            // The device is closed and cleared on loss or error, so createPreviewRequest and
            // setRepeatingRequest see null and return early.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG + SUB_TAG, "## onError - error: " + error + " ##");

            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Log.d(TAG + SUB_TAG, "### onClosed ###");
            super.onClosed(camera);
        }
    };

    /**
     * Builds the preview pipeline in one pass. It sizes the texture's buffers to the stored
     * preview size, wraps the texture in a Surface, and creates a YUV reader of the same size. It
     * then asks the device for a session over both surfaces, and the repeating request starts only
     * once the session reports configured.
     */
    private void createCameraPreviewSession() {
        Log.d(TAG, "### createCameraPreviewSession ###");

        // mSurfaceTexture is used outside the try block, so setSurfaceTexture must have been
        // called before the device opened.
        mSurfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
        Surface surface = new Surface(mSurfaceTexture);

        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            // The reader lets at most two images be held at once, which is why the listener closes
            // every image it acquires.
            mImageReaderYUV = ImageReader.newInstance(previewWidth, previewHeight , mPreviewFormat, 2);
            mImageReaderYUV.setOnImageAvailableListener(mOnImageAvailableListener, null);

            builder.addTarget(surface);
            // Each target surface must also be among the session's outputs given below, or the
            // device rejects the request.
            builder.addTarget(mImageReaderYUV.getSurface());

            mCameraDevice.createCaptureSession(
                    Arrays.asList(surface, mImageReaderYUV.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured( CameraCaptureSession session) {
                            mSession = session;
                            try{
                                // The builder from the enclosing method is captured, so the
                                // repeating request targets both the preview and reader surfaces.
                                // No capture callback or handler is attached.
                                mSession.setRepeatingRequest(builder.build(), null, null);
                            } catch( CameraAccessException e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed( CameraCaptureSession session) {}

                    }, null
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the background thread, then opens the camera only if the CAMERA permission is
     * granted. Without that permission the call returns with nothing opened and no callback.
     */
    public void openCamera(){

        Log.d(TAG, "### openCamera - cameraId: " + mCameraID + " ###");
        startBackgroundThread();
        try {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                // The result arrives asynchronously in mStateCallback, which is where the session
                // gets built.
                manager.openCamera(mCameraID, mStateCallback, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "## openCamera - Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Builds previewBuilder from the preview template with cameraSettings applied. It must run
     * after the device is open and before setRepeatingRequest, which builds its request from
     * previewBuilder.
     */
    private void createPreviewRequest() {

        Log.d(TAG, "### createPreviewRequest ###");

        if (mCameraDevice == null) {

            Log.e(TAG, "## createPreviewRequest - camera not available! ##");
            return;
        }

        Log.d(TAG, "### createPreviewRequest - camera: " + mCameraDevice + " ###");

        try {

            previewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            cameraSettings.setupBuilder(previewBuilder, characteristics, false);

        } catch (CameraAccessException e) {
            Log.e(TAG, "## createPreviewRequest - Exception: " + e.getMessage() + " ##", e);
        }
    }

    private void setRepeatingRequest() {
        Log.d(TAG, "### setRepeatingRequest ###");
        // Needs both a device and mCameraCaptureSession; otherwise it logs and returns without
        // sending anything.
        if (mCameraDevice == null || mCameraCaptureSession == null) {
            Log.e(TAG, "## setRepeatingRequest - no camera or capture session ##");
            return;
        }
        try {
            // This request reports to previewCaptureCallback, so its autofocus state is logged for
            // each completed frame.
            mCameraCaptureSession.setRepeatingRequest(previewBuilder.build(), previewCaptureCallback, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "## setRepeatingRequest - Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Runs for each frame the YUV reader receives. Since the reader was given no handler, it runs
     * on the looper of the thread that created the session.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        private static final String SUB_TAG = ".ImageReader.OnImageAvailableListener";

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = null;
            try {
                // acquireLatestImage skips to the newest frame, releasing older ones, and returns
                // null when no frame is waiting.
                image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // The conversion's result is not kept. The image is closed right away so the
                // reader's two slots do not fill up.
                ImageUtils.convertYUV420ToNV21(image);
                image.close();
            } catch (Exception e){
                // Closing on failure as well keeps a slot from staying held when conversion
                // throws.
                if(image != null)
                    image.close();
            }

        }
    };

    private CameraCaptureSession.CaptureCallback previewCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureProgressed( CameraCaptureSession session, CaptureRequest request,
                                                 CaptureResult partialResult) {
                    Log.d(TAG, "### onCaptureProgressed ###");
                }

                @Override
                public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request,
                                                TotalCaptureResult result) {
                    Log.d(TAG, "### onCaptureCompleted ###");

                    // The AF state is unboxed to int, so the result must carry that key.
                    int afstate = result.get(CaptureResult.CONTROL_AF_STATE);

                    // Only the two locked states are logged; scanning and inactive states pass
                    // silently.
                    if (afstate == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        Log.d(TAG, "### onCaptureCompleted - autofocus success but no callback set ###");

                    } else if (afstate == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {

                        Log.d(TAG, "### onCaptureCompleted - autofocus failed but no callback set ###");
                    }
                }

            };

    @Override
    public void handlePreviewReceived(int previewBufferIndex, boolean available){
        //no use for this function in this class
    }

    private void startBackgroundThread() {
        // the thread of an earlier call is quit before it is replaced
        if (mBackgroundThread != null)
            mBackgroundThread.quitSafely();
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        // The handler is bound to the new thread's looper and is replaced together with it.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Quits the looper after any queued messages, then waits for the thread to end. The fields are
     * cleared only if the wait is not interrupted. mBackgroundThread must already exist, so
     * openCamera has to have run first.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getPreviewCameraSurfaceView() {
        //no use for this function in this class
        return null;
    }

    @Override
    public Float zoomIn() {
        //no use for this function in this class
        return null;
    }

    @Override
    public Float zoomOut() {
        //no use for this function in this class
        return null;
    }

    @Override
    public void setRecordingHint(boolean flag) {
        //no use for this function in this class
    }

    @Override
    public void switchCamera(int cameraId) {
        //no use for this function in this class
    }

    @Override
    public int getActiveCameraId() {
        //no use for this function in this class
        return 0;
    }

    @Override
    public void setBlockPreview(boolean shouldBeBlocked) {
        //no use for this function in this class
    }

    @Override
    public void takePhoto() {
        //no use for this function in this class
    }

    @Override
    public void startVideoRecording() {
        //no use for this function in this class
    }

    @Override
    public void stopVideoRecording() {
        //no use for this function in this class
    }

    @Override
    public void pauseVideoRecording() {
        //no use for this function in this class
    }

    @Override
    public void resumeVideoRecording() {
        //no use for this function in this class
    }

    @Override
    public void stop() {
        //no use for this function in this class
    }



    @Override
    public String flatten() {
        //no use for this function in this class
        return "";
    }

    @Override
    public List<String> getSupportedFlashModes() {

        List<String> supportedModes = new ArrayList<>();

        // Each available AE mode is used directly as an index into flashModes. For example, modes
        // {0, 1, 2} give ["off", "off", "auto"], so the list may hold "off" twice. Each value must
        // lie within the table's five entries.
        int[] values = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

        for(int x = 0; x < values.length; x++) {
            supportedModes.add(cameraSettings.flashModes[values[x]]);
        }

        Log.d(TAG, "### getSupportedFlashModes - " + supportedModes + " ###");
        return supportedModes;
    }

    @Override
    public void setFlashMode(String mode) {
        //no use for this function in this class
    }

    @Override
    public List<String> getSupportedFocusModes() {
        List<String> supportedModes = new ArrayList<>();

        // AF modes index autofocusModes the same way; for example, {1, 4} gives ["auto",
        // "continuous-picture"].
        int[] values = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for(int x = 0; x < values.length; x++) {
            supportedModes.add(cameraSettings.autofocusModes[values[x]]);
        }

        Log.d(TAG, "### getSupportedFocusModes - " + supportedModes + " ###");
        return supportedModes;
    }

    @Override
    public void setFocusMode(String mode) {
        //no use for this function in this class
    }

    @Override
    public List<Size> getSupportedPictureSizes() {

        List<Size> supportedSizes = new ArrayList<>();

        // Sizes the device can produce as JPEG, copied into the wrapper's own Size type. Unlike
        // the two size methods below, this array is not null-checked.
        android.util.Size[] values = mConfigurationMap.getOutputSizes(ImageFormat.JPEG);
        for(int x = 0; x < values.length; x++) {
            supportedSizes.add(new Size(values[x].getWidth(), values[x].getHeight()));
        }
        return supportedSizes;
    }

    @Override
    public void setPictureSize(int width, int height) {
        //no use for this function in this class
    }

    @Override
    public List<Size> getSupportedVideoSizes() {
        List<Size> supportedSizes = new ArrayList<>();

        // Sizes usable for a MediaRecorder surface; a null array yields an empty list.
        android.util.Size[] values = mConfigurationMap.getOutputSizes(MediaRecorder.class);
        if(values != null) {
            for (int x = 0; x < values.length; x++) {
                supportedSizes.add(new Size(values[x].getWidth(), values[x].getHeight()));
            }
        }
        return supportedSizes;
    }

    @Override
    public void setTorchMode(boolean enable) {

    }

    @Override
    public List<Size> getSupportedPreviewSizes() {

        List<Size> supportedSizes = new ArrayList<>();

        // Sizes usable for a SurfaceTexture output, the kind the preview draws into.
        // CameraTextureView picks its preview size from this list.
        android.util.Size[] values = mConfigurationMap.getOutputSizes(SurfaceTexture.class);
        if(values != null) {
            for (int x = 0; x < values.length; x++) {
                supportedSizes.add(new Size(values[x].getWidth(), values[x].getHeight()));
            }
        }
        return supportedSizes;
    }

    @Override
    public List<String> getSupportedSceneModes() {

        List<String> supportedMode = new ArrayList<>();

        // Scene-mode ints index sceneModes. For example, {0, 1, 5} give ["auto", "night"], because
        // "face-priority" is always dropped. A null array gives an empty list.
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        if(modes != null) {
            for (int mode : modes) {
                if (!"face-priority".equals(cameraSettings.sceneModes[mode])) {
                    supportedMode.add(cameraSettings.sceneModes[mode]);
                }
            }
        }
        return supportedMode;
    }

    @Override
    public void setSceneMode(String mode) {
        //no use for this function in this class
    }

    @Override
    public List<String> getSupportedColorEffects() {

        List<String> supportedModes = new ArrayList<>();

        // Effect ints index colorEffects the same way; for example, {0, 1} give ["none", "mono"].
        int[] values = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        for(int mode : values) {
            supportedModes.add(cameraSettings.colorEffects[mode]);
        }
        return supportedModes;
    }

    @Override
    public void setColorEffect(String mode) {
        //no use for this function in this class
    }

    /**
     * The stored size is also reapplied when the session is built, so calling this before
     * setSurfaceTexture still takes effect.
     */
    @Override
    public void setPreviewSize(int width, int height){
        Log.d(TAG, "### setPreviewSize - width " + width + ", height " + height + " ###");
        this.previewWidth = width;
        this.previewHeight = height;
        if(mSurfaceTexture != null) {
            mSurfaceTexture.setDefaultBufferSize(width, height);
        } else {
            Log.d(TAG, "### setPreviewSize - mSurfaceTexture is NULL, DefaultBufferSize is not set ###");
        }
    }

    @Override
    public void releaseCamera(){

        Log.d(TAG, "### release ###");

        // The background thread is stopped first. Because stopBackgroundThread has no null check,
        // this requires that openCamera has run.
        stopBackgroundThread();

        // The session, device and readers are each closed and nulled, so later null checks treat
        // them as gone.
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }

        previewBuilder = null;

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        if (mImageReaderYUV != null) {
            mImageReaderYUV.close();
            mImageReaderYUV = null;
        }

        if (previewImageReader != null) {
            previewImageReader.close();
            previewImageReader = null;
        }
    }

    /**
     * Must be called before the device opens, because createCameraPreviewSession wraps this
     * texture in the preview Surface.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "### setSurfaceTexture - texture: " + surfaceTexture + " ###");
        this.mSurfaceTexture = surfaceTexture;
    }
}
