/*
 * Holds the capture settings for a preview request and writes them into a CaptureRequest.Builder.
 * setupBuilder applies scene mode, colour effect, the optional AF mode and auto exposure in that
 * order, and adds JPEG orientation and quality only for ZSL. The public string arrays are lookup
 * tables whose index is the Camera2 integer constant. Camera2 uses them to turn reported
 * capabilities into names.
 */
package com.priteno.cameraremoteround.service.camera2;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

public class Camera2Settings {

    private static final String TAG = "[PCR]Camera2Settings";

    // Settings
    private int rotation = 0;
    /**
     * A byte because CaptureRequest.JPEG_QUALITY takes a Byte; 90 is on its 1 to 100 scale.
     */
    private byte jpegQuality = 90;
    private int sceneMode = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
    private int colorEffect = CameraMetadata.CONTROL_EFFECT_MODE_OFF;

    // Autofocus
    private boolean hasAfMode = false;
    private int afMode = CameraMetadata.CONTROL_AF_MODE_AUTO;

    // All available settings in string format
    public String[] flashModes = { "off", "off", "auto", "on", "red-eye" };
    public String[] autofocusModes = { "off", "auto", "macro", "continuous-video", "continuous-picture", "edof"  };
    public String[] sceneModes = { "auto", "face-priority", "action", "portrait", "landscape", "night", "night-portrait", "theatre", "beach", "snow", "sunset", "steadyphoto", "fireworks", "sports", "party", "candlelight", "barcode", "highspeedvideo", "hdr" };
    public String[] colorEffects = { "none", "mono", "negative", "solarize", "sepia", "posterize", "whiteboard", "blackboard", "aqua"  };

    public void setupBuilder(CaptureRequest.Builder builder, CameraCharacteristics characteristics, boolean zslEnabled) {
        Log.d(TAG, "### setupBuilder ###");

        setSceneMode(builder);
        setColorEffect(builder);

        setFocusMode(builder);
        // Auto exposure is always switched on, whatever scene mode was written before it.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        if (zslEnabled) {
            builder.set(CaptureRequest.JPEG_ORIENTATION, rotation);
            builder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
        }
    }

    /**
     * Returns whether it wrote anything. Nothing is written when the builder already holds the
     * stored mode, or holds none while the stored mode is DISABLED. For example, a template
     * without a scene mode and the default DISABLED returns false.
     */
    private boolean setSceneMode(CaptureRequest.Builder builder) {

        Log.d(TAG, "### setSceneMode - builder: " + builder + " ###");

        Integer currentSceneMode = builder.get(CaptureRequest.CONTROL_SCENE_MODE);

        if((currentSceneMode == null && sceneMode == CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
                || (currentSceneMode != null && currentSceneMode == sceneMode)) {
            return false;
        } else {
            Log.d(TAG, "### setSceneMode - setting scene mode: " + sceneMode + " ###");
            // DISABLED needs plain auto control, while any other scene only takes effect under
            // USE_SCENE_MODE.
            if(sceneMode == CaptureRequest.CONTROL_SCENE_MODE_DISABLED) {
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            } else {
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
            }
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
            return true;
        }

    }

    private boolean setColorEffect(CaptureRequest.Builder builder) {

        Integer currentColorEffect = builder.get(CaptureRequest.CONTROL_EFFECT_MODE);

        // Same rule as for scene modes: an unset effect counts as OFF, so nothing is written for
        // the default.
        if((currentColorEffect == null && colorEffect == CameraMetadata.CONTROL_EFFECT_MODE_OFF)
                || (currentColorEffect != null && currentColorEffect == colorEffect)) {
            return false;
        } else {
            Log.d(TAG, "### setColorEffect - setting color effect: " + colorEffect + " ###");
            builder.set(CaptureRequest.CONTROL_EFFECT_MODE, colorEffect);
            return true;
        }
    }

    private void setFocusMode(CaptureRequest.Builder builder) {
        // Without hasAfMode, the template's own AF mode is kept.
        if(hasAfMode) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        }
    }
}
