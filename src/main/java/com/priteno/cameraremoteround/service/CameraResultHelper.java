package com.priteno.cameraremoteround.service;

import android.graphics.Bitmap;
import android.util.Log;

import com.priteno.cameraremoteround.Constants;
import com.priteno.cameraremoteround.utils.BitmapUtils;
import com.priteno.cameraremoteround.utils.JSONBuilder;

/**
 * Builds the PHOTO_TAKEN / VIDEO_TAKEN message that tells the watch about a saved file.
 */
public class CameraResultHelper {
    private static final String TAG = "[PCR]CameraResultHelper";

    /**
     * Gives {"PHOTO_TAKEN" or "VIDEO_TAKEN": thumbnail JPEG in base64, "id": fileId, "path": path}.
     * The thumbnail is scaled to Constants.MICRO_THUMB_WIDTH wide, keeping its aspect ratio. A null
     * thumbnail gives a null value under the message key.
     */
    public static String prepareTakenImageJSON(long fileId, String path, Bitmap thumbnail, String type) {
        Log.d(TAG, "### prepareTakenImageJSON - fileId: " + fileId + " path: " + path + " type: " + type + " ###");
        if (thumbnail != null) {
            // Multiplying before dividing keeps precision. A 1920x1080 thumbnail becomes
            // MICRO_THUMB_WIDTH wide and MICRO_THUMB_WIDTH * 1080 / 1920 high, truncated. Smaller
            // thumbnails are scaled up.
            thumbnail = Bitmap.createScaledBitmap(thumbnail, Constants.MICRO_THUMB_WIDTH,
                    Constants.MICRO_THUMB_WIDTH * thumbnail.getHeight() / thumbnail.getWidth(), true);
        }
        return JSONBuilder.init()
                .put(Constants.PHOTO.equals(type) ? Constants.PHOTO_TAKEN : Constants.VIDEO_TAKEN,
                        BitmapUtils.bitmapB64(thumbnail, Bitmap.CompressFormat.JPEG, Constants.MICRO_THUMB_QUALITY))
                .put(Constants.CAMERA_PREVIEW_RECEIVED_ID, fileId)
                .put("path", path)
                .build();
    }
}
