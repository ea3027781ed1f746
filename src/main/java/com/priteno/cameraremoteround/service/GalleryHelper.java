package com.priteno.cameraremoteround.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.priteno.cameraremoteround.Constants;
import com.priteno.cameraremoteround.utils.BitmapUtils;
import com.priteno.cameraremoteround.utils.JSONBuilder;
import com.priteno.cameraremoteround.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the watch's gallery requests. Ids are MediaStore ids, as PHOTO_TAKEN and VIDEO_TAKEN
 * sent them; the file is found through the row's _data column. On failure a method logs and
 * returns null, which ServiceConnection.sendMessage only logs.
 */
public class GalleryHelper {
    private static final String TAG = "[PCR]GalleryHelper";
    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile throws.
     */
    private static final String AUTHORITY = "com.priteno.cameraremoteround.activity.provider";
    // The round watch screen is 360x360 pixels: more only costs Bluetooth time and watch memory.
    private static final int WATCH_SIZE = 360;
    // For zooming, 4x the screen: real detail up to 4x zoom, while a camera-sized photo (4000 px
    // and more) is not sent whole over Bluetooth.
    private static final int ZOOM_SIZE = 1440;
    private Context mContext;

    public GalleryHelper(Context context) {
        mContext = context;
    }

    /**
     * {"GALLERY_HD_IMAGE": JPEG in base64, "id": id}: the image, or a frame of the video, at most
     * WATCH_SIZE on its long side, turned by its EXIF rotation plus orientation. The only caller
     * passes hd true.
     */
    public String getGalleryThumbnail(int id, boolean isVideo, boolean hd, int orientation) {
        Log.d(TAG, "### getGalleryThumbnail - id: " + id + " isVideo: " + isVideo + " orientation: " + orientation + " ###");
        try {
            String path = getPath(id, isVideo);
            // a video frame comes already upright; videos carry no EXIF rotation
            if (isVideo) {
                // MINI_KIND frames are about 512x384 and get scaled to WATCH_SIZE. A video that
                // cannot be read gives null, which ends up as a null answer.
                return imageJSON(Constants.GALLERY_HD_IMAGE, id, ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND), WATCH_SIZE, orientation);
            }
            // BitmapFactory ignores EXIF, so the rotation is applied by the matrix. The sum can
            // pass 360, e.g. 270 + 180 = 450, and postRotate takes that as is.
            return imageJSON(Constants.GALLERY_HD_IMAGE, id, decode(path, WATCH_SIZE), WATCH_SIZE, getExifRotation(new ExifInterface(path)) + orientation);
        } catch (Exception e) {
            Log.e(TAG, "## getGalleryThumbnail - Exception: " + e.getMessage() + " ##", e);
            return null;
        }
    }

    /**
     * {"GALLERY_IMAGE_ZOOM": JPEG in base64, "id": id}: the image at most ZOOM_SIZE on its long
     * side, turned by its EXIF rotation.
     */
    public String getGalleryImageZoom(int id) {
        Log.d(TAG, "### getGalleryImageZoom - id: " + id + " ###");
        try {
            String path = getPath(id, false);
            return imageJSON(Constants.GALLERY_IMAGE_ZOOM, id, decode(path, ZOOM_SIZE), ZOOM_SIZE, getExifRotation(new ExifInterface(path)));
        } catch (Exception e) {
            Log.e(TAG, "## getGalleryImageZoom - Exception: " + e.getMessage() + " ##", e);
            return null;
        }
    }

    /**
     * Stores EXIF rotation + degree in the file and answers {"GALLERY_IMAGE_ROTATE": JPEG in
     * base64, "id": id}, the image sized as for GALLERY_HD_IMAGE and turned by the new rotation.
     */
    public String galleryImageRotate(int id, int degree) {
        Log.d(TAG, "### galleryImageRotate - id: " + id + " degree: " + degree + " ###");
        try {
            String path = getPath(id, false);
            ExifInterface exifInterface = new ExifInterface(path);
            // + 360 keeps a turn to the left (-90) positive
            int rotation = (getExifRotation(exifInterface) + degree + 360) % 360;
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + Utils.getExifOrientation(rotation));
            // Only the orientation tag is rewritten; the pixels stay as they are, so the image is
            // still decoded upright and then turned by the new rotation.
            exifInterface.saveAttributes();
            return imageJSON(Constants.GALLERY_IMAGE_ROTATE, id, decode(path, WATCH_SIZE), WATCH_SIZE, rotation);
        } catch (Exception e) {
            Log.e(TAG, "## galleryImageRotate - Exception: " + e.getMessage() + " ##", e);
            return null;
        }
    }

    public void openFile(int id, boolean isVideo) {
        Log.d(TAG, "### openFile - id: " + id + " isVideo: " + isVideo + " ###");
        try {
            // The id picks a row in the video table or the image table; the two have separate
            // content Uris.
            Uri uri = ContentUris.withAppendedId(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, isVideo ? "video/*" : "image/*");
            // NEW_TASK is needed when mContext is not an Activity; the read grant lets the viewer
            // open the content Uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "## openFile - Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * {"IMAGE_SHARE_APPS": [{"packageName", "className", "label"}, ...]}: the activities taking
     * ACTION_SEND, or ACTION_SEND_MULTIPLE, of images.
     */
    public String getShareActivities(boolean multiple) {
        Log.d(TAG, "### getShareActivities - multiple: " + multiple + " ###");
        try {
            Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("image/*");
            PackageManager packageManager = mContext.getPackageManager();
            JSONArray apps = new JSONArray();
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                apps.put(new JSONObject()
                        .put("packageName", info.activityInfo.packageName)
                        .put("className", info.activityInfo.name)
                        .put("label", info.loadLabel(packageManager).toString()));
            }
            return JSONBuilder.init().put(Constants.IMAGE_SHARE_APPS, apps).build();
        } catch (Exception e) {
            Log.e(TAG, "## getShareActivities - Exception: " + e.getMessage() + " ##", e);
            return null;
        }
    }

    /**
     * Sends the files as FileProvider content Uris to the given activity: ACTION_SEND for one,
     * ACTION_SEND_MULTIPLE for several. The type is the files' one, or any type when they differ.
     */
    public void shareFiles(JSONArray paths, String packageName, String className) {
        Log.d(TAG, "### shareFiles - paths: " + paths + " to " + packageName + "/" + className + " ###");
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            String type = null;
            for (int i = 0; i < paths.length(); i++) {
                String path = paths.getString(i);
                uris.add(FileProvider.getUriForFile(mContext, AUTHORITY, new File(path)));
                String fileType = URLConnection.guessContentTypeFromName(path);
                type = (type == null || type.equals(fileType)) ? fileType : "*/*";
            }
            Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            // ACTION_SEND takes one Parcelable EXTRA_STREAM, and ACTION_SEND_MULTIPLE an ArrayList
            // of them.
            if (uris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.setType(type);
            intent.setClassName(packageName, className);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "## shareFiles - Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Deletes each file and its MediaStore row(s).
     */
    public void deleteFiles(JSONArray paths) {
        Log.d(TAG, "### deleteFiles - paths: " + paths + " ###");
        try {
            // An exception on any entry ends the loop; files handled before it stay deleted.
            for (int i = 0; i < paths.length(); i++) {
                String path = paths.getString(i);
                boolean deleted = new File(path).delete();
                // The MediaStore row is removed by its _data path even when File.delete failed;
                // rows is 0 when no row matched.
                int rows = mContext.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                Log.d(TAG, "### deleteFiles - " + path + " deleted: " + deleted + " rows: " + rows + " ###");
            }
        } catch (Exception e) {
            Log.e(TAG, "## deleteFiles - Exception: " + e.getMessage() + " ##", e);
        }
    }

    private String getPath(int id, boolean isVideo) throws FileNotFoundException {
        try (Cursor cursor = mContext.getContentResolver().query(
                isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            // No row for the id throws, and the public callers then answer null.
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("no MediaStore row for id " + id);
            }
            return cursor.getString(0);
        }
    }

    private static int getExifRotation(ExifInterface exifInterface) {
        // A missing orientation tag is passed on as 0.
        return Utils.getRotation(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    // Decodes at a power-of-two reduction that still keeps the long side at least maxSize.
    private static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // e.g. 4000x3000 at 360 stops at 8, giving 500x375; at 1440 it stops at 2, giving
        // 2000x1500. An unreadable file leaves outWidth at -1, the loop never runs, and decodeFile
        // returns null.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // Scales the bitmap down to at most maxSize on its long side and turns it by rotation degrees.
    private static String imageJSON(String key, int id, Bitmap bitmap, int maxSize, int rotation) throws IOException {
        if (bitmap == null) {
            throw new IOException("no image to send");
        }
        // Never above 1, so small images are not enlarged. e.g. 500x375 at 360 gives 0.72, i.e.
        // 360x270.
        float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        // With a 90 or 270 rotation, width and height swap in the result; filter true smooths the
        // downscale.
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return JSONBuilder.init()
                .put(key, BitmapUtils.bitmapB64(turned, Bitmap.CompressFormat.JPEG, Constants.MACRO_THUMB_QUALITY))
                .put(Constants.CAMERA_PREVIEW_RECEIVED_ID, id)
                .build();
    }
}
