/*
 * Keeps the camera service's settings in a shared-preferences file and exchanges them with the
 * connected peer as JSON messages. On first launch, sendCameraSettings probes a camera through
 * CameraWrap and filters each list of supported modes. For each list it stores either the first
 * entry or a fixed value as the active setting, then sends one FIRST_LAUNCH_SETTINGS message per
 * list. Afterwards, saveSetting persists changes under keys built from the setting name plus
 * camera mode and id, and handleSettings mirrors the general settings into fields.
 * getActiveSettings reads the per-camera keys back into an ActiveSettings snapshot.
 * setServiceConnection must be called before any method that sends a message.
 */
package com.priteno.cameraremoteround.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.priteno.cameraremoteround.Constants;
import com.priteno.cameraremoteround.service.CameraWrap.CameraState;
import com.priteno.cameraremoteround.service.CameraWrap.Size;
import com.priteno.cameraremoteround.utils.StringUtils;
import com.priteno.cameraremoteround.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettings {

    private static final String TAG = "[PCR]CameraSettings";
    /**
     * Used to open a probing camera in sendCameraSettings and to reopen the preferences file in
     * getActiveSettings.
     */
    private Context mContext;
    ///////////////////////////////////////////////////////
    // static definition
    ///////////////////////////////////////////////////////
    private static final String FLASH_MODE_RESTRICTION = "auto,on,off";
    /**
     * Both restriction strings are matched with String.contains, which is a substring test on the
     * comma-joined text, so a mode passes when its text appears anywhere in the list; for example
     * "torch" and "red-eye" are dropped from flash modes.
     */
    private static final String FOCUS_MODE_RESTRICTION = "off,auto,infinity,macro,continuous-video,continuous-picture,fixed,edof,auto-macro,face-detection";
    ///////////////////////////////////////////////////////
    // activeSettings
    ///////////////////////////////////////////////////////
    private boolean autoRotate = true;
    /**
     * The defaults here match the values sendDefaultActiveSettings stores: auto-rotate on, video
     * preview on, phone preview off.
     */
    private boolean showVideoPreview = true;
    private boolean showPhonePreview = false;
    /**
     * Same number as CameraWrap.Parameters.DEFAULT_BITRATE, so the field agrees with the stored
     * default before loadActiveGeneralSettings runs.
     */
    private int videoBitrate = 17000000;
    /**
     * Stays null until loadActiveGeneralSettings, addImageSavePaths or handleSettings assigns it.
     */
    private String currentImageSavePath = null;
    /**
     * Degrees, read from the SETTING_ROTATE_PREVIEW preference by loadActiveSettings and
     * handleSettings.
     */
    private int rotationCorrection = 0;

    // Preferences
    private SharedPreferences mSharedPreferences;
    /**
     * Set by setServiceConnection; every send path, including the error paths in the catch blocks,
     * dereferences it without a null check.
     */
    private ServiceConnection mServiceConnection;

    CameraSettings(Context context)
    {
        mContext = context;
        // Same file name that getActiveSettings reopens; MODE_MULTI_PROCESS makes a later read
        // pick up writes that another process made to the file.
        mSharedPreferences = context.getSharedPreferences("com.priteno.cameraremoteround", Context.MODE_MULTI_PROCESS);
    }

    ///////////////////////////////////////////////////////
    // Getter and Setter
    ///////////////////////////////////////////////////////
    public void setServiceConnection(ServiceConnection serviceConnection){
        mServiceConnection = serviceConnection;
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public boolean isShowVideoPreview() {
        return showVideoPreview;
    }

    public boolean isShowPhonePreview() {
        return showPhonePreview;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public String getCurrentImageSavePath() {
        return currentImageSavePath;
    }

    public int getRotationCorrection() {
        return rotationCorrection;
    }

    public Size getVideoSize(CameraState cameraState)
    {
        // The key joins SETTING_RESOLUTION, VIDEO and the camera id, which is the key
        // prepareResolutionsObj writes for video; when nothing was written, null is what gets
        // passed to Utils.toSize.
        return Utils.toSize(
                mSharedPreferences.getString(
                        StringUtils.joinName("SETTING_RESOLUTION", "VIDEO", cameraState.getCameraId().toString()),
                        null)
        );
    }

    public Size getPreviewSize()
    {
        // Falls back to 640x480 until preparePreviewSize has stored a value; the Size constructor
        // splits the string on 'x'.
        return new Size(mSharedPreferences.getString("PREVIEW_SIZE", "640x480"));
    }

    ///////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////

    void sendActiveSettings()
    {
        Log.d(TAG, "### sendActiveSettings ###");

        try
        {
            // Both helpers add their fields to this one message. Any exception, for example a
            // stored path list that is not JSON array text, is turned into an error message
            // instead.
            JSONObject msgJSON = new JSONObject();

            // video pause
            addVideoPauseSupportedInfo(msgJSON);

            // image save path
            addImageSavePaths(msgJSON);

            mServiceConnection.sendMessage(msgJSON.toString());

        }
        catch(Exception e)
        {
            Log.e(TAG, "## sendActiveSettings - Exception: " + e.getMessage() + " ##", e);
            mServiceConnection.sendErrorMessage("Failed to send camera settings");
        }

    }

    /**
     * Builds every message before sending any of them, so a failure in one prepare step sends none
     * of the lists. The preference writes made by the earlier prepare steps stay committed.
     */
    void sendCameraSettings(int currCameraId)  {

        Log.d(TAG, "### sendCameraSettings - cameraId " + currCameraId + " ###");
        // The camera is opened with isInit true and outside the try block, so a failure while
        // opening it is not caught here.
        CameraWrap camera = CameraWrap.getInstance(mContext, currCameraId, true);

        try
        {
            //////////////////////////////////////
            // send flash modes
            //////////////////////////////////////
            List<String> flashModes = camera.getSupportedFlashModes();
            JSONObject jsonFlashPhoto = prepareFlashModesObj(flashModes, currCameraId, "PHOTO");
            // The same flash list feeds both modes; prepareFlashModesObj keeps "auto" only for
            // PHOTO.
            JSONObject jsonFlashVideo = prepareFlashModesObj(flashModes, currCameraId, "VIDEO");

            //////////////////////////////////////
            // send focus modes
            //////////////////////////////////////
            List<String> focusModes = camera.getSupportedFocusModes();
            JSONObject jsonFocusPhoto = prepareFocusModesObj(focusModes, currCameraId, "PHOTO");
            JSONObject jsonFocusVideo = prepareFocusModesObj(focusModes, currCameraId, "VIDEO");

            //////////////////////////////////////
            // send resolution
            //////////////////////////////////////
            List<Size> photoSizes = camera.getSupportedPictureSizes();
            // Photo lists every supported size, while the VIDEO call below is cut to five entries
            // inside prepareResolutionsObj.
            JSONObject jsonPhotoResolution = prepareResolutionsObj(photoSizes, currCameraId, "PHOTO");

            List<Size> videoSizes = camera.getSupportedVideoSizes();
            JSONObject jsonVideoResolution = prepareResolutionsObj(videoSizes, currCameraId, "VIDEO");

            //////////////////////////////////////
            // send scene modes
            //////////////////////////////////////
            List<String> sceneModes = camera.getSupportedSceneModes();
            JSONObject jsonSceneModes = prepareSceneModesObj(sceneModes, currCameraId);

            //////////////////////////////////////
            // send effects modes
            //////////////////////////////////////
            List<String> colorEffects = camera.getSupportedColorEffects();
            JSONObject jsonEffectsModes = prepareColorEffectsObj(colorEffects, currCameraId);

            /////////////////////////////////////
            // set preview size
            /////////////////////////////////////
            if(currCameraId == 0) {
                List<Size> previewSizes = camera.getSupportedPreviewSizes();
                preparePreviewSize(previewSizes);
            }

            /////////////////////////////////////
            // send json objects
            /////////////////////////////////////
            mServiceConnection.sendMessage(jsonFlashPhoto.toString());
            mServiceConnection.sendMessage(jsonFlashVideo.toString());

            mServiceConnection.sendMessage(jsonFocusPhoto.toString());
            mServiceConnection.sendMessage(jsonFocusVideo.toString());

            mServiceConnection.sendMessage(jsonPhotoResolution.toString());
            mServiceConnection.sendMessage(jsonVideoResolution.toString());

            mServiceConnection.sendMessage(jsonSceneModes.toString());
            mServiceConnection.sendMessage(jsonEffectsModes.toString());

            ////////////////////////////////////
            // Release camera
            ////////////////////////////////////
            camera.releaseCamera();
            camera = null;

        }
        catch(Exception e)
        {
            // Releases the probed camera before reporting, so a failure partway does not leave it
            // open.
            if(camera!=null)
                camera.releaseCamera();

            mServiceConnection.sendErrorMessage("Failed to get initial settings for camera " + currCameraId);
        }

    }

    /**
     * Writes the four defaults with a synchronous commit, so a later loadActiveGeneralSettings
     * reads them, then sends the same values under ACTIVE_ keys; a JSONException is passed on to
     * the caller.
     */
    void sendDefaultActiveSettings() throws JSONException
    {
        Log.d(TAG, "### sendDefaultActiveSettings ###");

        // store defaults
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("SETTING_AUTO_ROTATE_PREVIEW", CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON);
        editor.putString("SETTING_PHONE_PREVIEW_MODE", CameraWrap.Parameters.PHONE_PREVIEW_OFF);
        editor.putString("SETTING_VIDEO_PREVIEW_MODE", CameraWrap.Parameters.VIDEO_PREVIEW_ON);
        editor.putString("SETTING_BITRATE", CameraWrap.Parameters.DEFAULT_BITRATE);
        editor.commit();

        // send defaults
        JSONObject msgJSON = new JSONObject();
        msgJSON.put("ACTIVE_AUTO_ROTATE_MODE", CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON);
        msgJSON.put("ACTIVE_PHONE_PREVIEW_MODE", CameraWrap.Parameters.PHONE_PREVIEW_OFF);
        msgJSON.put("ACTIVE_VIDEO_PREVIEW_MODE", CameraWrap.Parameters.VIDEO_PREVIEW_ON);
        msgJSON.put("ACTIVE_VIDEO_BITRATE", CameraWrap.Parameters.DEFAULT_BITRATE);
        mServiceConnection.sendMessage(msgJSON.toString());
    }

    void loadActiveGeneralSettings()
    {
        Log.d(TAG, "### loadActiveSettings ###");

        // auto rotate
        String autoRotateString = mSharedPreferences.getString("SETTING_AUTO_ROTATE_PREVIEW", CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON);
        // Each flag is true only when the stored string equals "on"; any other stored value yields
        // false.
        autoRotate = CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON.equals(autoRotateString);

        // phone preview
        String showPhonePreviewString = mSharedPreferences.getString("SETTING_PHONE_PREVIEW_MODE", CameraWrap.Parameters.PHONE_PREVIEW_OFF);
        showPhonePreview = CameraWrap.Parameters.PHONE_PREVIEW_ON.equals(showPhonePreviewString);

        // video preview
        String showVideoPreviewString = mSharedPreferences.getString("SETTING_VIDEO_PREVIEW_MODE", CameraWrap.Parameters.VIDEO_PREVIEW_ON);
        showVideoPreview = CameraWrap.Parameters.VIDEO_PREVIEW_ON.equals(showVideoPreviewString);

        // bitrate
        String bitrateString = mSharedPreferences.getString("SETTING_BITRATE", CameraWrap.Parameters.DEFAULT_BITRATE);
        // parseInt throws NumberFormatException for a non-numeric stored bitrate, and nothing here
        // catches it.
        videoBitrate = Integer.parseInt(bitrateString);

        // image save path
        String defaultSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/PhoneCameraRemote";
        // The default, DCIM/PhoneCameraRemote, is the same first predefined path that
        // addImageSavePaths offers.
        currentImageSavePath = mSharedPreferences.getString("SETTING_IMAGE_SAVE_PATH", defaultSavePath);
    }

    void loadActiveSettings(Integer currCameraId)
    {
        Log.d(TAG, "### loadActiveSettings ###");

        // rotation correction
        String rotationCorrectionString = mSharedPreferences.getString("SETTING_ROTATE_PREVIEW", "0");
        // Reads the plain SETTING_ROTATE_PREVIEW key with "0" as default, so a fresh install gets
        // 0 degrees.
        rotationCorrection = Integer.parseInt(rotationCorrectionString);

    }

    /**
     * Applies one setting to the in-memory fields by exact name match; names that match no branch
     * are ignored. This method writes nothing to preferences.
     */
    void handleSettings(String name, String value)
    {
        // auto rotate
        if("SETTING_AUTO_ROTATE_PREVIEW".equals(name))
        {
            autoRotate = CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON.equals(value);
        }
        // rotation correction
        else if("SETTING_ROTATE_PREVIEW".equals(name))
        {
            // reload stored rotation correction
            String rotationCorrectionString = mSharedPreferences.getString("SETTING_ROTATE_PREVIEW", "0");
            // Uses the stored value instead of value because saveSetting stores the accumulated
            // angle, not the incoming step; if this runs before saveSetting has committed, it
            // picks up the previous angle.
            rotationCorrection = Integer.parseInt(rotationCorrectionString);
        }
        // video preview
        else if("SETTING_VIDEO_PREVIEW_MODE".equals(name))
        {
            showVideoPreview = CameraWrap.Parameters.VIDEO_PREVIEW_ON.equals(value);
        }
        // phone preview
        else if("SETTING_PHONE_PREVIEW_MODE".equals(name))
        {
            showPhonePreview = CameraWrap.Parameters.PHONE_PREVIEW_ON.equals(value);
        }
        // video bitrate
        else if("SETTING_BITRATE".equals(name))
        {
            // A non-numeric value throws NumberFormatException to the caller.
            videoBitrate = Integer.parseInt(value);
        }
        // image save path
        else if("SETTING_IMAGE_SAVE_PATH".equals(name))
        {
            // Taken as given; no check that the directory exists.
            currentImageSavePath = value;
        }
    }

    ///////////////////////////////////////////////////////
    // Private internal methods
    ///////////////////////////////////////////////////////
    private void addVideoPauseSupportedInfo(JSONObject msgJSON) throws JSONException {

        // video pause
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            msgJSON.put("VIDEO_PAUSE_NOT_SUPPORTED", true);
    }

    private void addImageSavePaths(JSONObject msgJSON) throws JSONException {

        // Offers the two predefined DCIM folders unless a list was saved, and reports the active
        // path, defaulting to the first of them.
        Log.d(TAG, "### getImageSavepathsObj ###");

        // DCIM directory
        String defaultSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

        // predefined paths
        JSONArray predefinedSavePaths = new JSONArray();
        predefinedSavePaths.put(defaultSavePath + "/PhoneCameraRemote");
        predefinedSavePaths.put(defaultSavePath + "/Camera");

        // A stored SETTING_IMAGE_SAVE_PATHS value must be JSON array text, because it is parsed
        // back with new JSONArray just below.
        String imageSavePaths = mSharedPreferences.getString("SETTING_IMAGE_SAVE_PATHS", predefinedSavePaths.toString());

        // The assignment also refreshes currentImageSavePath as a side effect of sending.
        msgJSON.put("ACTIVE_IMAGE_SAVE_PATH", currentImageSavePath = mSharedPreferences.getString("SETTING_IMAGE_SAVE_PATH", defaultSavePath + "/PhoneCameraRemote"));
        msgJSON.put("IMAGE_SAVE_PATHS", new JSONArray(imageSavePaths));
    }

    /**
     * Builds the flash message for one camera and mode and always records "off" as the active
     * flash mode.
     */
    private JSONObject prepareFlashModesObj(List<String> flashModes, Integer id, String mode) throws JSONException {
        JSONObject msgJSON = new JSONObject();
        JSONArray modes = new JSONArray();
        if(flashModes != null)
        {
            for (String flashMode : flashModes)
            {
                if(FLASH_MODE_RESTRICTION.contains(flashMode)) {
                    // For a camera list [auto, on, off, torch], PHOTO keeps [auto, on, off] and
                    // VIDEO keeps [on, off].
                    if(("PHOTO".equals(mode) && "auto".equals(flashMode)) || !"auto".equals(flashMode))
                    modes.put(flashMode);
                }
            }
        }
        else
        {
            // A null list is treated as no flash support and offered as just ["off"].
            modes.put("off");
        }

        // set active flash mode in sharedprefs
        String setFlashMode = StringUtils.joinName("SETTING_FLASH_MODE", mode, id.toString());
        // The active mode is reset to "off" regardless of the list, overwriting any earlier choice
        // for this camera and mode.
        mSharedPreferences.edit().putString(setFlashMode, "off").commit();

        msgJSON.put("type", "FIRST_LAUNCH_SETTINGS");
        msgJSON.put("cameraId", id);
        msgJSON.put("mode", mode);
        msgJSON.put("ACTIVE_CAMERA_FLASH_MODE", "off");
        msgJSON.put("CAMERA_FLASH_MODES", modes);

        return msgJSON;
    }

    /**
     * Builds the focus message; the first kept mode becomes the active one and is stored in
     * preferences.
     */
    private JSONObject prepareFocusModesObj(List<String> focusModes, Integer id, String mode) throws JSONException {
        JSONObject msgJSON = new JSONObject();
        JSONArray modes = new JSONArray();
        if(focusModes != null)
        {
            for (String focusMode : focusModes)
            {
                // continuous-video is kept only in the VIDEO list and continuous-picture only in
                // the PHOTO list, while other allowed modes go in both, keeping camera order; for
                // example [auto, continuous-video, continuous-picture] gives VIDEO [auto,
                // continuous-video].
                if(FOCUS_MODE_RESTRICTION.contains(focusMode))
                {
                    // add default focus mode
                    if("VIDEO".equals(mode) && CameraWrap.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode))
                        modes.put(focusMode);
                    if("PHOTO".equals(mode) && CameraWrap.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode))
                        modes.put(focusMode);

                    if(!CameraWrap.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode) && !CameraWrap.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode))
                        modes.put(focusMode);
                }
            }
        }
        else
        {
            modes.put("off");
        }

        // set active focus mode in sharedprefs
        String setFocusMode = StringUtils.joinName("SETTING_FOCUS_MODE", mode, id.toString());
        // If filtering leaves the array empty, getString(0) throws JSONException, which
        // sendCameraSettings catches and reports as an error.
        mSharedPreferences.edit().putString(setFocusMode, modes.getString(0)).commit();

        msgJSON.put("type", "FIRST_LAUNCH_SETTINGS");
        msgJSON.put("cameraId", id);
        msgJSON.put("mode", mode);
        msgJSON.put("ACTIVE_CAMERA_FOCUS_MODE", modes.getString(0));
        msgJSON.put("CAMERA_FOCUS_MODES", modes);

        return msgJSON;
    }

    /**
     * Scene modes are passed through unfiltered; the first one becomes active, and a null list
     * becomes ["auto"].
     */
    private JSONObject prepareSceneModesObj(List<String> sceneModes, Integer id) throws JSONException {
        JSONObject msgJSON = new JSONObject();
        JSONArray modes = new JSONArray();
        if(sceneModes != null)
        {
            modes = new JSONArray(sceneModes);
        }
        else
        {
            modes.put("auto");
        }

        // set active scene mode in shared prefs
        String sceneMode = StringUtils.joinName("SETTING_SCENE_MODE", id.toString());
        // The key holds only the camera id, so one scene mode is shared by photo and video.
        mSharedPreferences.edit().putString(sceneMode, modes.getString(0)).commit();

        msgJSON.put("type", "FIRST_LAUNCH_SETTINGS");
        msgJSON.put("cameraId", id);
        msgJSON.put("ACTIVE_CAMERA_SCENE_MODE", modes.getString(0));
        msgJSON.put("CAMERA_SCENE_MODES", modes);

        return msgJSON;
    }

    /**
     * Same scheme as scene modes: unfiltered list, first entry active, null becomes ["none"], and
     * the key holds only the camera id.
     */
    private JSONObject prepareColorEffectsObj(List<String> colorEffects, Integer id) throws JSONException {
        JSONObject msgJSON = new JSONObject();
        JSONArray effects = new JSONArray();
        if(colorEffects != null)
        {
            effects = new JSONArray(colorEffects);
        }
        else
        {
            effects.put("none");
        }

        // set active color effect in shared prefs
        String colorEffect = StringUtils.joinName("SETTING_COLOR_EFFECT", id.toString());
        mSharedPreferences.edit().putString(colorEffect, effects.getString(0)).commit();

        msgJSON.put("type", "FIRST_LAUNCH_SETTINGS");
        msgJSON.put("cameraId", id);
        msgJSON.put("ACTIVE_CAMERA_COLOR_EFFECT", effects.getString(0));
        msgJSON.put("CAMERA_COLOR_EFFECTS", effects);

        return msgJSON;
    }

    private void preparePreviewSize(List<Size> previewSizes) {

        // The chosen size is stored as "WxH" text, which getPreviewSize parses back.
        Size previewSize = Utils.getBestPreviewSize(previewSizes);
        // store preview size in shared prefs
        mSharedPreferences.edit().putString("PREVIEW_SIZE", previewSize.toString()).commit();
    }

    /**
     * Builds the resolution message; the first size in camera order becomes the active resolution
     * for this camera and mode.
     */
    private JSONObject prepareResolutionsObj(List<Size> sizes, Integer id, String mode) throws JSONException {
        JSONObject msgJSON = new JSONObject();

        JSONArray resolutions = new JSONArray();
        if(sizes != null)
        {
            for (Size size : sizes)
            {
                resolutions.put(size.toString());
                // The VIDEO list stops after five sizes, for example seven supported sizes yield
                // the first five; PHOTO keeps all of them.
                if("VIDEO".equals(mode) && resolutions.length() == 5)
                    break;
            }
        }

        // set active resolution in shared prefs
        String resolution = StringUtils.joinName("SETTING_RESOLUTION", mode, id.toString());
        // A null size list leaves the array empty, so getString(0) throws and sendCameraSettings
        // reports an error.
        mSharedPreferences.edit().putString(resolution, resolutions.getString(0)).commit();

        // create object
        msgJSON.put("type", "FIRST_LAUNCH_SETTINGS");
        msgJSON.put("cameraId", id);
        msgJSON.put("mode", mode);
        msgJSON.put("ACTIVE_CAMERA_RESOLUTION", resolutions.get(0));
        msgJSON.put("CAMERA_RESOLUTIONS", resolutions);


        return msgJSON;
    }

    /**
     * Persists one setting under a key scoped by camera mode and/or camera id according to the
     * Constants sets; rotation values are stored as an accumulated angle.
     */
    public void saveSetting(String setting, String value, Integer cameraId, String cameraMode){

        // skip settings that are not persisted
        if(Constants.NON_PERSISTENT_SETTINGS.contains(setting))
            return;

        String valueCameraMode = null;
        if(Constants.CAMERA_MODE_DEPENDENT_SETTINGS.contains(setting))
            valueCameraMode = cameraMode;

        String valueCameraId = null;
        if(Constants.CAMERA_ID_DEPENDENT_SETTINGS.contains(setting))
            valueCameraId = cameraId.toString();

        // Parts not in the matching Constants set stay null when passed to joinName.
        String keyName = StringUtils.joinName(setting, valueCameraMode, valueCameraId);

        if("SETTING_ROTATE_PREVIEW".equals(setting))
        {
            // load current rotation correction
            String rotationCorrectionString = mSharedPreferences.getString(StringUtils.joinName(setting, valueCameraId), "0");

            // For a stored 90 and an incoming 180, the sum is 270; Java's % keeps the sign, so a
            // negative sum such as -90 stays -90.
            int absoluteRotation = Integer.parseInt(value) + Integer.parseInt(rotationCorrectionString);
            // A sum of 360 or more is taken modulo 360, so 180 + 270 gives 90.
            absoluteRotation = absoluteRotation % 360;

            value = ""+absoluteRotation;

        }

        Log.d(TAG, "### saveSetting - pref " + keyName + ", value " + value + " ###");
        // commit writes synchronously, so a handleSettings call made afterwards reloads the new
        // rotation.
        mSharedPreferences.edit().putString(keyName, value).commit();
    }

    /**
     * Reads the per-camera settings written by the prepare methods and saveSetting for the state's
     * mode and camera id.
     */
    public ActiveSettings getActiveSettings(CameraWrap.CameraState cameraState)
    {
        ActiveSettings activeS = new ActiveSettings();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.priteno.cameraremoteround", Context.MODE_MULTI_PROCESS);

        // Each lookup falls back to a fixed default when the key was never written: off, off,
        // none, auto and 0x0.
        String flashMode = sharedPreferences.getString(StringUtils.joinName("SETTING_FLASH_MODE", cameraState.getMode(), cameraState.getCameraId().toString()), "off");
        String focusMode = sharedPreferences.getString(StringUtils.joinName("SETTING_FOCUS_MODE", cameraState.getMode(), cameraState.getCameraId().toString()), "off");
        String effectMode = sharedPreferences.getString(StringUtils.joinName("SETTING_COLOR_EFFECT", cameraState.getCameraId().toString()), "none");
        String sceneMode = sharedPreferences.getString(StringUtils.joinName("SETTING_SCENE_MODE", cameraState.getCameraId().toString()), "auto");
        // The "0x0" default parses to a 0 by 0 Size instead of failing.
        String resolution = sharedPreferences.getString(StringUtils.joinName("SETTING_RESOLUTION", cameraState.getMode(), cameraState.getCameraId().toString()), "0x0");

        // An active torch replaces the stored flash mode with "torch".
        flashMode = cameraState.getTorch() ? CameraWrap.Parameters.FLASH_MODE_TORCH : flashMode;

        activeS.setFlashMode(flashMode);
        activeS.setFocusMode(focusMode);
        activeS.setColorEffect(effectMode);
        activeS.setSceneMode(sceneMode);
        activeS.setPictureSize(new Size(resolution));

        Log.d(TAG, "### getActiveSettings activeSettings " + activeS.toString());
        Log.d(TAG, sharedPreferences.getAll().toString());

        return activeS;
    }

    ///////////////////////////////////////////////////////
    // inner classes
    ///////////////////////////////////////////////////////
    public class ActiveSettings
    {
        /**
         * Holds the values getActiveSettings assembles. As a non-static inner class, each instance
         * keeps a reference to its CameraSettings.
         */
        private String flashMode;
        private String focusMode;
        private String colorEffect;
        private String sceneMode;
        private Size pictureSize;


        public String getFlashMode() {
            return flashMode;
        }

        public void setFlashMode(String flashMode) {
            this.flashMode = flashMode;
        }

        public String getFocusMode() {
            return focusMode;
        }

        public void setFocusMode(String focusMode) {
            this.focusMode = focusMode;
        }

        public String getColorEffect() {
            return colorEffect;
        }

        public void setColorEffect(String colorEffect) {
            this.colorEffect = colorEffect;
        }

        public String getSceneMode() {
            return sceneMode;
        }

        public void setSceneMode(String sceneMode) {
            this.sceneMode = sceneMode;
        }

        public Size getPictureSize() {
            return pictureSize;
        }

        public void setPictureSize(Size pictureSize) {
            this.pictureSize = pictureSize;
        }

        public int getPictureSizeWidth() {
            // Requires setPictureSize to have been called first, as getActiveSettings does;
            // otherwise pictureSize is null.
            return this.pictureSize.width;
        }

        public int getPictureSizeHeight() {
            return this.pictureSize.height;
        }

        @Override
        public String toString() {
            String res = "";
            res += "\nflashMode: " + flashMode;
            res += "\nfocusMode: " + focusMode;
            res += "\ncolorEffect: " + colorEffect;
            res += "\nsceneMode: " + sceneMode;
            // Also dereferences pictureSize, so it needs a size set first.
            res += "\npictureSize: " + pictureSize.width + "x" + pictureSize.height;

            return res;
        }
    }
}
