/*
 * Holds the shared string keys, action names, setting lists, file-name templates and numeric
 * limits that the app's components exchange with each other and use for stored preferences. It has
 * no behaviour of its own, only static final values. Both sides of any exchange must read the same
 * constant, so changing a string value here changes it for every user of the constant. Code or
 * saved preferences that hold the old literal directly would then no longer match.
 */
package com.priteno.cameraremoteround;

import java.util.Arrays;
import java.util.List;

/**
 * All constants used in application.
 */
public class Constants {
    // Phone Camera Remote service
    public static final String ACTION_CAMERA_SERVICE_COMMAND = "android.intent.action.CAMERA_SERVICE_COMMAND";
    /**
     * Each action string below has a distinct value even though they share a prefix. Two actions
     * with the same value could not be told apart by a receiver that filters on the action.
     */
    public static final String ACTION_SERVICE_STOP_SELF = "android.intent.action.SERVICE_STOP_SELF";
    public static final String ACTION_PROVIDER_SERVICE_COMMAND = "android.intent.action.PROVIDER_BROADCAST_ACTION";
    public static final String ACTION_ERROR = "android.intent.action.PROVIDER_BROADCAST_ERROR_ACTION";
    public static final String ACTION_PREVIEW = "android.intent.action.PROVIDER_BROADCAST_PREVIEW_ACTION";
    /**
     * Most keys from here on use their own field name as their value. ACTION,
     * CAMERA_PREVIEW_RECEIVED_ID and, further down, VALUE and the PAGE strings are lower-case
     * exceptions. String comparison is case-sensitive, so "action" and "ACTION" are different
     * keys.
     */
    public static final String ACTION = "action";
    public static final String ERROR = "ERROR";
    public static final String ERROR_MSG = "ERROR_MSG";
    public static final String ERROR_MSG_TOAST = "ERROR_MSG_TOAST";
    public static final String ZOOM_NOT_SUPPORTED = "ZOOM_NOT_SUPPORTED";
    public static final String VIDEO_PAUSE_NOT_SUPPORTED = "VIDEO_PAUSE_NOT_SUPPORTED";
    public static final String CAMERA_PREVIEW = "CAMERA_PREVIEW";
    public static final String TAKE_PHOTO = "TAKE_PHOTO";
    public static final String CAMERA_PREVIEW_RECEIVED = "CAMERA_PREVIEW_RECEIVED";
    public static final String CAMERA_PREVIEW_RECEIVED_ID = "id";
    public static final String FOCUS_STATE = "FOCUS_STATE";
    public static final String SHUTTER_READY = "SHUTTER_READY";
    public static final String PHOTO_TAKEN = "PHOTO_TAKEN";
    public static final String CAMERA_MODE = "CAMERA_MODE";
    public static final String VIDEO = "VIDEO";
    public static final String PHOTO = "PHOTO";
    public static final String RECORD_VIDEO = "RECORD_VIDEO";
    public static final String RECORD_VIDEO_PAUSE = "RECORD_VIDEO_PAUSE";
    public static final String RECORD_VIDEO_RESUME = "RECORD_VIDEO_RESUME";
    public static final String RECORD_VIDEO_STOP = "RECORD_VIDEO_STOP";
    public static final String RECORD_VIDEO_STARTED = "RECORD_VIDEO_STARTED";
    public static final String VIDEO_TAKEN = "VIDEO_TAKEN";
    public static final String SWITCH_CAMERA = "SWITCH_CAMERA";
    public static final String CAMERA_SETTINGS = "CAMERA_SETTINGS";
    public static final String CAMERA_FOCUS_MODES = "CAMERA_FOCUS_MODES";
    public static final String CAMERA_FLASH_MODES = "CAMERA_FLASH_MODES";
    public static final String CAMERA_RESOLUTIONS = "CAMERA_RESOLUTIONS";
    public static final String CAMERA_SCENE_MODES = "CAMERA_SCENE_MODES";
    public static final String CAMERA_COLOR_EFFECTS = "CAMERA_COLOR_EFFECTS";
    public static final String ACTIVE_PHONE_PREVIEW_MODE = "ACTIVE_PHONE_PREVIEW_MODE";
    public static final String ACTIVE_VIDEO_PREVIEW_MODE = "ACTIVE_VIDEO_PREVIEW_MODE";
    public static final String ACTIVE_CAMERA_FLASH_MODE = "ACTIVE_CAMERA_FLASH_MODE";
    public static final String ACTIVE_CAMERA_FOCUS_MODE = "ACTIVE_CAMERA_FOCUS_MODE";
    public static final String ACTIVE_CAMERA_RESOLUTION = "ACTIVE_CAMERA_RESOLUTION";
    public static final String ACTIVE_CAMERA_SCENE_MODE = "ACTIVE_CAMERA_SCENE_MODE";
    public static final String ACTIVE_CAMERA_COLOR_EFFECT = "ACTIVE_CAMERA_COLOR_EFFECT";
    public static final String ACTIVE_IMAGE_SAVE_PATH = "ACTIVE_IMAGE_SAVE_PATH";
    public static final String ACTIVE_VIDEO_BITRATE = "ACTIVE_VIDEO_BITRATE";
    public static final String ACTIVE_AUTO_ROTATE_MODE = "ACTIVE_AUTO_ROTATE_MODE";
    public static final String SETTING_CAMERA = "SETTING_CAMERA";
    public static final String SETTING_CAMERA_MODE = "SETTING_CAMERA_MODE";
    public static final String SETTING_TORCH_MODE = "SETTING_TORCH_MODE";
    public static final String SETTING_PHONE_PREVIEW_MODE = "SETTING_PHONE_PREVIEW_MODE";
    public static final String SETTING_VIDEO_PREVIEW_MODE = "SETTING_VIDEO_PREVIEW_MODE";
    public static final String SETTING_FOCUS_MODE = "SETTING_FOCUS_MODE";
    public static final String SETTING_FLASH_MODE = "SETTING_FLASH_MODE";
    public static final String SETTING_COLOR_EFFECT = "SETTING_COLOR_EFFECT";
    public static final String SETTING_SCENE_MODE = "SETTING_SCENE_MODE";
    public static final String SETTING_RESOLUTION = "SETTING_RESOLUTION";
    public static final String SETTING_IMAGE_SAVE_PATH = "SETTING_IMAGE_SAVE_PATH";
    public static final String SETTING_IMAGE_SAVE_PATHS = "SETTING_IMAGE_SAVE_PATHS";
    public static final String SETTING_KEY = "SETTING_KEY";
    public static final String SETTING_VALUE = "SETTING_VALUE";
    public static final String SETTING_BITRATE = "SETTING_BITRATE";
    public static final String SETTING_ROTATE_PREVIEW = "SETTING_ROTATE_PREVIEW";
    public static final String SETTING_AUTO_ROTATE_PREVIEW = "SETTING_AUTO_ROTATE_PREVIEW";
    /**
     * Arrays.asList gives a fixed-size list: get and set work, but add or remove throw
     * UnsupportedOperationException. Each of these three entries also appears in
     * CAMERA_ID_DEPENDENT_SETTINGS, which adds scene mode and color effect.
     */
    public static final List<String> CAMERA_MODE_DEPENDENT_SETTINGS = Arrays.asList(
            SETTING_FLASH_MODE,
            SETTING_FOCUS_MODE,
            SETTING_RESOLUTION
    );
    public static final List<String> CAMERA_ID_DEPENDENT_SETTINGS = Arrays.asList(
            SETTING_FLASH_MODE,
            SETTING_FOCUS_MODE,
            SETTING_RESOLUTION,
            SETTING_SCENE_MODE,
            SETTING_COLOR_EFFECT
    );
    /**
     * None of these three entries appears in either of the two lists above.
     */
    public static final List<String> NON_PERSISTENT_SETTINGS = Arrays.asList(
            SETTING_CAMERA,
            SETTING_CAMERA_MODE,
            SETTING_TORCH_MODE
    );
    public static final String IMAGE_DELETE = "IMAGE_DELETE";
    public static final String IMAGE_OPEN_ON_PHONE = "IMAGE_OPEN_ON_PHONE";
    public static final String IMAGE_SHARE = "IMAGE_SHARE";
    public static final String IMAGE_SHARE_APPS = "IMAGE_SHARE_APPS";
    public static final String GALLERY_IMAGE_DATA = "GALLERY_IMAGE_DATA";
    public static final String GALLERY_IMAGE_THUMB = "GALLERY_IMAGE_THUMB";
    public static final String GALLERY_HD_IMAGE = "GALLERY_HD_IMAGE";
    public static final String GALLERY_IMAGE_ROTATE = "GALLERY_IMAGE_ROTATE";
    public static final String GALLERY_IMAGE_ZOOM = "GALLERY_IMAGE_ZOOM";
    public static final String CAMERA_ZOOM_LEVEL = "CAMERA_ZOOM_LEVEL";
    /**
     * PREVIEW_SIZE_FALLBACK is written as width x height. 640 / 480 reduces to 4 / 3, the ratio
     * that PREVIEW_ASPECT_VGA spells out, so the fallback size matches that aspect.
     */
    public static final String PREVIEW_SIZE = "PREVIEW_SIZE";
    public static final String PREVIEW_ASPECT_VGA = "4:3";
    public static final String PREVIEW_SIZE_FALLBACK = "640x480";
    public static final String CAMERA_ZOOM_IN = "CAMERA_ZOOM_IN";
    public static final String CAMERA_ZOOM_OUT = "CAMERA_ZOOM_OUT";
    public static final int ZOOM_STEP = 5;
    public static final String PHONE_BATTERY_LEVEL = "PHONE_BATTERY_LEVEL";
    public static final String APP_EXIT = "APP_EXIT";
    public static final String BLOCK_PREVIEW = "BLOCK_PREVIEW";
    public static final String PREFERENCE_NAME_DELIMITER = ".";
    public static final String PREFERENCE_SMARTWATCH_APP = "preference_smartwatch_app";
    public static final String PREFERENCE_SAVE_LOCATIONS = "preference_save_locations";
    public static final String PREFERENCE_CAMERA_SETTINGS = "preference_camera_settings";
    public static final String PREFERENCE_QUICK_REFERENCE = "preference_quick_reference";
    public static final String PREFERENCE_PERMISSIONS = "preference_permissions";
    public static final String PREFERENCE_NOTIFICATIONS = "preference_notifications";
    public static final String PREFERENCE_CAMERA_SERVICE = "preference_camera_service";
    public static final String PREFERENCE_SUPPORT = "preference_support";
    public static final String PREFERENCE_ABOUT = "preference_about";

    // Phone Camera Remote Settings
    public static final String PREF_NAME = "com.priteno.cameraremoteround";
    public static final String LAUNCH_CAMERA = "LAUNCH_CAMERA";
    public static final String FIRST_LAUNCH_SETTINGS = "FIRST_LAUNCH_SETTINGS";
    public static final String REQUEST_TYPE = "REQUEST_TYPE";
    /**
     * Two distinct int codes. Anything that branches on them relies on them staying different.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MACRO_THUMB_QUALITY = 80;  // 0 - 100
    public static final int MICRO_THUMB_QUALITY = 40;  // 0 - 100
    public static final int MICRO_THUMB_WIDTH = 90;  // pixels
    /**
     * Has a different value from SETTING_IMAGE_SAVE_PATHS, so the two act as separate keys even
     * though their names look alike.
     */
    public static final String IMAGE_SAVE_PATHS = "IMAGE_SAVE_PATHS";

    public static final String NEW_LINE = "\n";
    /**
     * Lists all nine PREFERENCE_* keys declared above, in the same order.
     * PREFERENCE_NAME_DELIMITER is not a key and is left out. The comma after the last entry is
     * legal in a Java array initializer and adds no element.
     */
    public static final String[] PREFERENCE_NAMES = {
            Constants.PREFERENCE_SMARTWATCH_APP,
            Constants.PREFERENCE_SAVE_LOCATIONS,
            Constants.PREFERENCE_CAMERA_SETTINGS,
            Constants.PREFERENCE_QUICK_REFERENCE,
            Constants.PREFERENCE_PERMISSIONS,
            Constants.PREFERENCE_NOTIFICATIONS,
            Constants.PREFERENCE_CAMERA_SERVICE,
            Constants.PREFERENCE_SUPPORT,
            Constants.PREFERENCE_ABOUT,
    };
    public static final String LOG_DIR = "logs";
    /**
     * Has four %s slots filled left to right. Formatting it with String.format and fewer than four
     * arguments throws MissingFormatArgumentException, while extra arguments are ignored.
     */
    public static final String LOG_NAME_TEMPLATE = "PCRR_v%s_%s_OS%s_%s.log";

    //Round Watchface App
    public static final String STOP_CAMERA = "STOP_CAMERA";
    public static final String STOP_SERVICE = "STOP_SERVICE";
    public static final String NOTIFICATION_CHANNEL_MAIN = "PCR_NOTIFICATION_CHANNEL_MAIN";
    public static final String PARAMS_STORED = "PARAMS_STORED";
    public static final String STATE = "STATE";
    public static final String VALUE = "value";

    //Samsung Galaxy Store
    public static final String SMARTWATCH_APP_URL = "https://galaxy.store/pcr";
    /**
     * PAGE_GALLERY and PAGE_WATCHFACE are lower-case values, unlike most constants above, so any
     * check against them must match that case exactly.
     */
    public static final String PAGE = "page";
    public static final String PAGE_GALLERY = "gallery";
    public static final String PAGE_WATCHFACE = "watchface";
}
