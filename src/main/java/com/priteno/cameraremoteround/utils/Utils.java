/*
 * Stateless static helpers. They name timestamped photo and video files and format byte sizes,
 * dimensions and paths. They pick a camera preview size and frame-rate range, wrap messages in
 * JSON error strings, and check a path against SD-card mount points. They also register broadcast
 * receivers by Android version and convert between rotation degrees and EXIF orientation codes.
 */
package com.priteno.cameraremoteround.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.priteno.cameraremoteround.Constants;
import com.priteno.cameraremoteround.service.CameraWrap.Size;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Utils {
    private static final String TAG = "[PCR]Utils";

    /**
     * Creates the directory if needed and returns a File named IMG_PCR_ or VID_PCR_ plus a
     * yyyyMMdd_HHmmss timestamp; the file itself is not created. Two calls in the same second give
     * the same name. Returns null if the directory cannot be made or the type is neither image nor
     * video.
     */
    public static File getOutputMediaFile(int type, String path) {
        File pathFile = new File(path);
        if (!pathFile.exists()) {
            if (!pathFile.mkdirs()) {
                Log.e(TAG, "## getOutputMediaFile - failed to create directory ##");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == Constants.MEDIA_TYPE_IMAGE) {
            return new File(pathFile.getPath() + File.separator + "IMG_PCR_" + timeStamp + ".jpg");
        } else if (type == Constants.MEDIA_TYPE_VIDEO) {
            return new File(pathFile.getPath() + File.separator + "VID_PCR_" + timeStamp + ".mp4");
        } else {
            return null;
        }
    }

    public static String getFormattedSize(final long fileSize) {
        String size = null;
        // Integer division drops leftover bytes, and later steps work from whole KB. Example:
        // 5,000,000 bytes gives 4882 KB, which is over 1024, so MB: 4882 / 1024 = 4.77, rounded to
        // one decimal is 4.8 MB. GB starts only once KB / 1024, also as whole numbers, exceeds
        // 1024.
        long fileSizeKb = fileSize / 1024;
        if (fileSizeKb > 1024) {
            if (fileSizeKb / 1024 > 1024) {
                size = Math.round((fileSizeKb / 1024f / 1024f) * 10f) / 10f + " GB";
            } else {
                size = Math.round((fileSizeKb / 1024f) * 10f) / 10f + " MB";
            }
        } else {
            // Below the MB threshold the value is a whole KB count, so the decimal is always .0,
            // e.g. 1023 bytes gives 0.0 KB and 1,048,576 bytes gives 1024.0 KB.
            size = Math.round(fileSizeKb * 10f) / 10f + " KB";
        }
        return size;
    }

    public static String parseDimentions(final int width, final int height, final String  defaultVal, final boolean useDefault) {
        // Returns defaultVal only when useDefault is true, defaultVal is non-null and both sides
        // are 0; otherwise it returns WxH. Example: (0, 0, "auto", true) gives auto, and (0, 0,
        // "auto", false) gives 0x0.
        return !useDefault || ( (defaultVal == null) || (width != 0) || (height != 0) ) ? width + "x" + height : defaultVal;
    }

    public static Size getBestPreviewSize(final List<Size> previewSizes) {
        // Reverses the caller's list in place, then returns the first size at least 640 wide with
        // a 4:3 aspect. If the list came largest first, this picks the smallest such size. When
        // nothing matches, a new 640x480 size is returned.
        Collections.reverse(previewSizes);
        for (final Size previewSize : previewSizes) {
            if ( (previewSize.width >= 640) && ("4:3".equals( Utils.getAspectString(previewSize) )) ) {
                Log.d(TAG, "### getBestPreviewSize - best size: " + previewSize.toString() + " aspect: " + Utils.getAspectString(previewSize) + " ###");
                return previewSize;
            }
            Log.d(TAG, "### getBestPreviewSize - size: " + previewSize.toString() + " aspect: " + Utils.getAspectString(previewSize) + " ###");
        }
        return new Size("640x480");
    }

    public static Point getBestPreviewFpsRange(final List<int[]> supportedPreviewFpsRanges) {
        if (supportedPreviewFpsRanges == null){
            return null;
        }
        Point fpsRange = null;
        // Also reverses the caller's list in place. It keeps the first range whose min and max
        // differ and whose max is at most 30000; later ranges are only logged.
        Collections.reverse(supportedPreviewFpsRanges);
        for(int[] range: supportedPreviewFpsRanges){
            if ( (range[0] != range[1]) && (range[1] <= 30000) && (fpsRange == null) ) {
                fpsRange = new Point(range[0], range[1]);
            }
            Log.d(TAG, "### getBestPreviewFpsRange - range min " + range[0] + " max " + range[1] + " ###");
        }
        if (fpsRange == null){
            // If no range qualifies, the first one after reversal is used, and an empty list
            // throws here.
            fpsRange = new Point(supportedPreviewFpsRanges.get(0)[0], supportedPreviewFpsRanges.get(0)[1]);
        }
        return fpsRange;
    }

    private static String getAspectString(final Size size) {
        // Tries multipliers 1 to 40 on width and height as shares of their sum. The first
        // multiplier that makes both parts within 0.02 of whole numbers gives the ratio. For
        // 640x480 the total is 1120; at 7 the parts are 4.0 and 3.0, so 4:3. For 1920x1080 it
        // stops at 25 with 16:9. At 40 the rounded parts are returned whatever the error.
        final int total = size.width+size.height;
        int ratioW = 1;
        while (ratioW <= 40){
            final double w = ratioW * 1.0d;
            final double partW = (w * size.width) / total;
            final double partH = (w * size.height) / total;
            if ( (ratioW == 40) || (Math.abs(partW - Math.round(partW)) <= 0.02) && (Math.abs(partH - Math.round(partH)) <= 0.02) ){
                return Math.round(partW) + ":" + Math.round(partH);
            }
            ratioW++;
        }
        return null;
    }

    /**
     * Orders sizes by pixel area, largest first, e.g. 1920x1080 before 640x480. Sizes with equal
     * area compare as equal.
     */
    public static Comparator<Size> sizeComparator = new Comparator<Size>() {
        @Override 
        public int compare(final Size r1, final Size r2) {
            return r2.width*r2.height - r1.width*r1.height;
        }
    };

    /**
     * Builds {"ERROR_MSG": msg}. A null msg makes toString throw, and the fixed Unknown error JSON
     * is returned instead.
     */
    public static String errorMsg(final CharSequence msg) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("ERROR_MSG", msg.toString());
            return jsonObject.toString();
        } catch(final Exception e) {
            return "{\"ERROR_MSG\":\"Unknown error\"}";
        }
    }

    /**
     * Same as errorMsg but under the key ERROR_MSG_TOAST.
     */
    public static String errorMsgToast(final CharSequence msg) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("ERROR_MSG_TOAST", msg.toString());
            return jsonObject.toString();
        } catch(final Exception e) {
            return "{\"ERROR_MSG_TOAST\":\"Unknown error\"}";
        }
    }

    public static boolean isSdCard(final String path){
        // SECONDARY_STORAGE is read as a colon-separated list of mount points. The path counts as
        // SD card if it contains, ignoring case, the last segment of a mount point whose name does
        // not mention usb. Without the variable the result is false.
        final String secondaryStorage = System.getenv().get("SECONDARY_STORAGE");
        if (secondaryStorage != null) {
            final String[] secondaryStorages = secondaryStorage.split(":");
            for (String tempStorage : secondaryStorages) {
                final String str = tempStorage.substring(tempStorage.lastIndexOf("/") + 1, tempStorage.length());
                if (path.toLowerCase().contains(str.toLowerCase()) && !tempStorage.toLowerCase().contains("usb")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int dpToPixels(final int dp, final Resources resources) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int)(dp * resources.getDisplayMetrics().density + 0.5f);
    }

    public static String getFormattedPath(final String fullPath) {
        // Example: /storage/emulated/0/DCIM/Camera gives "... > DCIM > Camera". A path of at most
        // two tokens, such as /DCIM (tokens "" and DCIM), comes back unchanged.
        final String[] tokens = fullPath.split(File.separator);
        Log.d(TAG, "### getFormattedPath - fullPath: " + fullPath + " segments.length " + tokens.length + " ###");
        if (tokens.length <= 2) {
            return fullPath;
        } else {
            return "... > " + tokens[tokens.length - 2] + " > " + tokens[tokens.length - 1];
        }
    }

    public static String getText(final Context context, final int id) {
        // Returns null instead of throwing when the resource has no text.
        return context.getText(id) == null ? null : context.getText(id).toString();
    }

    public static Size toSize(final String size) {
        return size == null ? null : new Size(size);
    }

    public static <T> T firstNotNull(T ...c){
        for(T element : c){
            if(element!=null){
                return element;
            }
        }
        // "throw null" raises a NullPointerException, so callers get an exception, not null, when
        // every argument is null or none are given.
        throw null;
    }

    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 on, the receiver is registered as not exported, so only this app can
        // send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older versions export the receiver; only holders of this signature permission,
            // which the manifest declares for this app, may send to it.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public static int getLayoutParamsType() {
        int type;
        // android.os.Build.VERSION.SDK_INT - the system's build version code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 on, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier
            // versions use TYPE_SYSTEM_ALERT.
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        return type;
    }

    public static <T> T getDefault(T obj, T defVal){
        return obj == null ? defVal : obj;
    }

    public static int getRotation(int orientation) {
        // Maps the three EXIF rotation codes to degrees. Any other code, including normal,
        // undefined and the flipped ones, gives 0.
        return orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
               orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
               orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
    }

    public static int getExifOrientation(int rotation) {
        // Inverse of getRotation for 90, 180 and 270. Any other value, including 0 and -90, gives
        // ORIENTATION_UNDEFINED, not ORIENTATION_NORMAL.
        return rotation == 90 ? ExifInterface.ORIENTATION_ROTATE_90 :
               rotation == 180 ? ExifInterface.ORIENTATION_ROTATE_180 :
               rotation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_UNDEFINED;
    }


}
