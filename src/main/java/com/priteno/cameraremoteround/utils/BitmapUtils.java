/*
 * Compresses a bitmap in the given format and quality and returns the bytes as one Base64 string,
 * or null when the bitmap is null or any step throws.
 */
package com.priteno.cameraremoteround.utils;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    private static final String TAG = "[PCR]BitmapUtils";

    public static String bitmapB64(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        String baseEnc64;
        try {
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality goes straight to Bitmap.compress, which expects 0 to 100 and ignores it for
            // lossless PNG.
            bitmap.compress(compressFormat, quality, byteArrayOutputStream);
            // NO_WRAP leaves out line breaks, so the result is one unbroken string.
            baseEnc64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
            byteArrayOutputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "## bitmapB64 - Exception: " + e.getMessage() + " ##", e);
            baseEnc64 = null;
        }
        return baseEnc64;
    }
}
