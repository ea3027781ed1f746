/*
 * Serves one accessory socket between the phone and a wearable peer. Incoming bytes are decoded as
 * text: STOP_CAMERA only sets a flag, and every other message is parsed as JSON and dispatched on
 * REQUEST_TYPE. The handlers broadcast camera commands, push camera settings, or call the gallery
 * helper and send its result back. Outgoing text goes through sendMessage, which writes on a new
 * thread that locks the connection. The context, gallery helper, camera settings and provider
 * service are injected through setters and used without null checks, so they must be set before
 * messages arrive or the connection drops. On loss, the service stops at once if a stop was
 * requested, otherwise after 3 seconds unless a new connection was constructed meanwhile.
 */
package com.priteno.cameraremoteround.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.utils.Utils;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConnection extends SASocket {
    private static final String TAG = "[PCR]ServiceConnection";
    private Context mContext = null;
    private ProviderService providerService = null;
    private GalleryHelper galleryHelper = null;
    private CameraSettings cameraSettings = null;

    // shared by the lost connection and the one that takes its place
    private static boolean isReconnect = false;
    /**
     * Only read in onServiceConnectionLost to choose a log line; no shown code sets it.
     */
    private boolean appCloseRequested = false;
    /**
     * Set by a STOP_CAMERA message or by setServiceStopRequested, then consumed and reset when the
     * connection is lost.
     */
    private boolean serviceStopRequested = false;

    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread whichever thread
     * reported the loss.
     */
    private Handler mTimeoutHandler;
    // Stops the service when no reconnect happened before the timeout
    private Runnable timeoutRunnable=new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "### Runnable - run reconnected "+isReconnect+" ###");

            // The flag is static, so a ServiceConnection constructed during the delay sets it true
            // and keeps the service alive.
            if (isReconnect == false){
                providerService.stopService();
            }
        }
    };

    /**
     * Every new socket marks the shared flag, which is how a pending timeout from a lost
     * connection learns that a reconnect happened.
     */
    public ServiceConnection() {
        super(ServiceConnection.class.getName());
        this.mTimeoutHandler = new Handler(Looper.getMainLooper());
        isReconnect = true;

    }

    /**
     * Only logs; it changes no state and starts no reconnect timer, unlike
     * onServiceConnectionLost.
     */
    @Override
    public void onError(int channelId, String errorString, int error) {

        Log.e(TAG, "## onError - Connection is not alive ERROR: " + errorString + " "+ error+" ##");

    }

    /** {@inheritDoc} */
    @Override
    public void onReceive(int channelId, byte[] data) {

        // Decoded with the platform default charset, so the peer's text must match it.
        String message = new String(data);

        // The match is a substring test, so any text containing STOP_CAMERA is treated as a stop
        // and never parsed as JSON. The stop itself happens only later, when the connection is
        // lost.
        if (message.contains("STOP_CAMERA")) {
            Log.d(TAG, "### onReceive - STOP_CAMERA will set serviceStopRequested true ###");
            serviceStopRequested = true;


        } else{

            // Text that is not valid JSON is logged and dropped; the peer gets no error reply.
            try {
                JSONObject jsonData = new JSONObject(message);
                handleReceivedMessage(jsonData);

            } catch (JSONException e) {
                Log.e(TAG, "## onReceive - Failed to parce json from "+message+" JSONException: " + e.getMessage()+" ##", e);
            }

        }
    }


    /**
     * The reason code only selects a log line; the steps after the logging are the same for every
     * reason.
     */
    @Override
    protected void onServiceConnectionLost(int reason) {

        Log.d(TAG, "### onServiceConectionLost - error code = " + reason +" ###");

        if(CONNECTION_LOST_PEER_DISCONNECTED == reason){
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason +" error CONNECTION_LOST_PEER_DISCONNECTED ###");
        }else if(SASocket.CONNECTION_LOST_DEVICE_DETACHED == reason){
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason +" error CONNECTION_LOST_DEVICE_DETACHED ###");
        }else if(SASocket.CONNECTION_LOST_RETRANSMISSION_FAILED == reason){
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason +" error CONNECTION_LOST_RETRANSMISSION_FAILED ###");
        }else if(SASocket.CONNECTION_LOST_RECEIVE_LIMIT_VIOLATED == reason){
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason +" error CONNECTION_LOST_RECEIVE_LIMIT_VIOLATED ###");
        }else if(SASocket.CONNECTION_LOST_UNKNOWN_REASON == reason){
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason +" error CONNECTION_LOST_UNKNOWN_REASON ###");
        }else {
            Log.d(TAG, "### onServiceConectionLost - error code = " + reason +" error unknown ###");
        }

        if(appCloseRequested){
            Log.d(TAG, "### onServiceConectionLost - user requested app close ###");

        } else{
            Log.d(TAG, "### onServiceConectionLost - connection lost ###");
        }

        // The provider drops this connection before the stop-or-wait decision is made.
        providerService.clearServiceConnection();
        // Clearing the shared flag lets the delayed runnable tell whether a new connection was
        // constructed after this loss.
        isReconnect = false;

        if(serviceStopRequested){
            // Reset so the request applies to this loss only.
            serviceStopRequested=false;

            Log.d(TAG, "### onServiceConectionLost - It is safe to stop service ###");
            providerService.stopService();
        } else {
            Log.e(TAG, "## onServiceConectionLost - Seems that connection is lost. Will wait for reconnect ##");
            // Removing any pending runnable first means repeated losses restart one 3-second
            // window instead of queuing several stops. Example: loss at 0 s, new connection at 1.5
            // s sets the flag, and the runnable at 3 s leaves the service running.
            mTimeoutHandler.removeCallbacks(timeoutRunnable);
            mTimeoutHandler.postDelayed(timeoutRunnable,3000);
        }

    }

    @Override
    public void close() {
        Log.d(TAG, "### close ###");
        super.close();
    }

    private void handleReceivedMessage(JSONObject jsonData) {

        // Preview and HD gallery requests are frequent or large, so their contents are not logged.
        if(!(jsonData.toString().contains("GALLERY_HD_IMAGE") || jsonData.toString().contains("CAMERA_PREVIEW_RECEIVED"))){
            Log.d(TAG, "### handleReceivedMessage - jsonData: " + jsonData.toString() + " ###");
        }


        // Holds PARAMS_STORED, which records that the full settings were already sent to the peer
        // once.
        SharedPreferences prefs = mContext.getSharedPreferences("com.priteno.cameraremoteround", Context.MODE_MULTI_PROCESS);

        try {
            // get throws JSONException when REQUEST_TYPE is missing; the catch below only logs it,
            // so the peer gets no reply.
            if ("LAUNCH_CAMERA".equals(jsonData.get("REQUEST_TYPE"))) {

                // Returns before any settings are sent or the camera service is started.
                if (!providerService.checkPermissionsGranted()){
                    sendErrorMessage(mContext.getResources().getText(R.string.err_missing_permissions).toString());
                    return;
                }

                boolean isFirstLaunch = true;

                // getBoolean throws if isFirstLaunch is absent. The peer's claim is trusted only
                // when the flag is stored too: isFirstLaunch false with PARAMS_STORED false still
                // runs the full first-launch path.
                if (!jsonData.getBoolean("isFirstLaunch") && prefs.getBoolean("PARAMS_STORED", false)) {
                    // seems there will be reconnect.
                    isFirstLaunch = false;


                }
                // A level of 0 or below is not sent.
                if (ProviderService.lastBatteryLevel > 0) {
                    JSONObject response = new JSONObject();
                    response.put("PHONE_BATTERY_LEVEL", ProviderService.lastBatteryLevel);
                    sendMessage(response.toString());
                }

                if (isFirstLaunch) {
                    Log.d(TAG, "### handleReceivedMessage - first launch ###");

                    // on first start store all - init stage
                    cameraSettings.sendCameraSettings(0);
                    cameraSettings.sendCameraSettings(1);


                    cameraSettings.sendDefaultActiveSettings();
                    // commit writes synchronously, so a later launch in another process sees the
                    // flag.
                    prefs.edit().putBoolean("PARAMS_STORED", true).commit();
                }

                // Active settings are sent on every launch, first or not, after any full settings.
                cameraSettings.sendActiveSettings();

                // Start camera to handle messages
                Intent intent = new Intent(mContext, CameraService.class);
                // From Android O, background starts need startForegroundService, and the started
                // service must then call startForeground within the system's time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(intent);
                } else {
                    mContext.startService(intent);
                }

            } else if ("CAMERA_PREVIEW_RECEIVED".equals(jsonData.get("REQUEST_TYPE"))) {

                // Camera commands reach the camera side only as broadcasts on this action string,
                // with the command in the action extra.
                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "CAMERA_PREVIEW_RECEIVED");
                // getInt throws when id is missing, and the catch below swallows that.
                intent.putExtra("id", jsonData.getInt("id"));
                mContext.sendBroadcast(intent);
            } else if ("TAKE_PHOTO".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "TAKE_PHOTO");
                mContext.sendBroadcast(intent);

            } else if ("RECORD_VIDEO".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "RECORD_VIDEO");
                mContext.sendBroadcast(intent);

            } else if ("RECORD_VIDEO_PAUSE".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "RECORD_VIDEO_PAUSE");
                mContext.sendBroadcast(intent);

            } else if ("RECORD_VIDEO_RESUME".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "RECORD_VIDEO_RESUME");
                mContext.sendBroadcast(intent);

            } else if ("RECORD_VIDEO_STOP".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "RECORD_VIDEO_STOP");
                mContext.sendBroadcast(intent);

            } else if ("CAMERA_SETTINGS".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "CAMERA_SETTINGS");
                intent.putExtra("SETTING_KEY", jsonData.getString("SETTING_KEY"));
                intent.putExtra("SETTING_VALUE", jsonData.getString("SETTING_VALUE"));
                // optString lets CAMERA_MODE be absent, whereas a missing SETTING_KEY or
                // SETTING_VALUE throws.
                intent.putExtra("CAMERA_MODE", jsonData.optString("CAMERA_MODE"));
                mContext.sendBroadcast(intent);

            } else if ("CAMERA_ZOOM_IN".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "CAMERA_ZOOM_IN");
                mContext.sendBroadcast(intent);

            } else if ("CAMERA_ZOOM_OUT".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "CAMERA_ZOOM_OUT");
                mContext.sendBroadcast(intent);

            } else if ("GALLERY_HD_IMAGE".equals(jsonData.get("REQUEST_TYPE"))) {
                int imageIndex = jsonData.getInt("id");
                int orientation = jsonData.getInt("orientation");
                boolean isVideo = jsonData.getBoolean("isVideo");
                // The helper's result goes straight back to the peer; a null result is logged and
                // dropped by sendMessage.
                sendMessage(galleryHelper.getGalleryThumbnail(imageIndex, isVideo, true,orientation));

            } else if ("GALLERY_IMAGE_ZOOM".equals(jsonData.get("REQUEST_TYPE"))) {
                int imageIndex = jsonData.getInt("id");
                sendMessage(galleryHelper.getGalleryImageZoom(imageIndex));

            } else if ("GALLERY_IMAGE_ROTATE".equals(jsonData.get("REQUEST_TYPE"))) {
                int imageIndex = jsonData.getInt("id");
                int rotation = jsonData.getInt("degree");
                sendMessage(galleryHelper.galleryImageRotate(imageIndex, rotation));

            } else if ("IMAGE_OPEN_ON_PHONE".equals(jsonData.get("REQUEST_TYPE"))) {
                int imageIndex = jsonData.getInt("id");
                boolean isVideo = jsonData.getBoolean("isVideo");
                // Opens the file on the phone without sending any reply to the peer.
                galleryHelper.openFile(imageIndex, isVideo);

            } else if ("IMAGE_SHARE_APPS".equals(jsonData.get("REQUEST_TYPE"))) {
                boolean sharingMulti = jsonData.getBoolean("shareMultiple");
                sendMessage(galleryHelper.getShareActivities(sharingMulti));

            } else if ("IMAGE_SHARE".equals(jsonData.get("REQUEST_TYPE"))) {
                String packageName = jsonData.getString("packageName");
                String className = jsonData.getString("className");
                // images arrives as a string holding a JSON array, so it is parsed a second time.
                JSONArray paths = new JSONArray(jsonData.getString("images"));
                galleryHelper.shareFiles(paths, packageName, className);

            } else if ("IMAGE_DELETE".equals(jsonData.get("REQUEST_TYPE"))) {
                JSONArray paths = new JSONArray(jsonData.getString("images"));
                galleryHelper.deleteFiles(paths);

            } else if ("BLOCK_PREVIEW".equals(jsonData.get("REQUEST_TYPE"))) {

                Intent intent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
                intent.putExtra("action", "BLOCK_PREVIEW");
                // Both value and page are required; if either is missing, no broadcast is sent.
                intent.putExtra("value", jsonData.getBoolean("value"));
                intent.putExtra("page", jsonData.getString("page"));

                mContext.sendBroadcast(intent);

            } else {
                // Unknown request types get an error reply, unlike malformed JSON, which is only
                // logged.
                Log.e(TAG, "## handleReceivedMessage - request is not valid " + jsonData.toString() +" ##");
                sendErrorMessage("Failed to proceed request");
            }
        } catch (JSONException e) {
            Log.e(TAG, "## handleReceivedMessage - JSONException: " + e.getMessage()+" ##", e);
        }
    }

    public void sendMessage(String message) {
        sendMessage(message,"");
    }

    /**
     * A null message is logged, and nothing is sent while disconnected. Each send runs on its own
     * thread, and the lock on this connection keeps writes from overlapping. Java monitors are not
     * fair, though, so two quick calls may reach the peer in either order.
     */
    public void sendMessage(final String message, final String caller) {
        if (message == null) {
            Log.e(TAG, "## sendMessage - message is null ##");
        }else {

            if(isConnected()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ServiceConnection.this) {
                            try {
                                // Only short messages without preview or gallery image data are
                                // logged.
                                if((message.length() < 1000) && !(message.contains("CAMERA_PREVIEW") || message.contains("GALLERY_IMAGE_DATA"))){
                                    Log.d(TAG, "### sendMessage - connection active " + isConnected() +" sendMessage to gear " + message + " caller: " + caller + " " +
                                            "###");
                                }
                                // An IOException is logged below with the peer state; the message
                                // is not retried.
                                send(ProviderService.CHANNEL_ID, message.getBytes());
                            } catch (IOException e) {
                                Log.e(TAG,"## sendMessage - getConnectedPeerAgent is null? "+ (getConnectedPeerAgent() == null) +" isConnected: "+ isConnected() +" IOException: "+e.getMessage()+" ##", e);

                            }
                        }
                    }
                }).start();
            }
        }
    }


    /**
     * The exception may be null, as in the one-argument overload, and is used only for the log.
     */
    public void sendErrorMessage(String message, Exception e) {
        Log.e(TAG, "## sendErrorMessage - msg " + message + " ##", e);
        sendMessage(Utils.errorMsg(message), "sendErrorMessage");
    }

    public void sendErrorMessage(String message) {
        sendErrorMessage(message, null);
    }

    /**
     * Same path as sendErrorMessage, but Utils.errorMsgToast formats the message.
     */
    public void sendErrorMessageToast(String message, Exception e) {
        Log.e(TAG, "## sendErrorMessageToast - msg " + message+ " ##", e);
        sendMessage(Utils.errorMsgToast(message), "sendErrorMessageToast");
    }

    /**
     * Only tells the peer to exit; the socket stays open until the peer closes it.
     */
    public void initiateAppClose() {
        Log.d(TAG, "### initiateAppClose ###");
        try {
            JSONObject response = new JSONObject();
            response.put("APP_EXIT", true);
            sendMessage(response.toString());

        } catch (Exception e) {
            Log.e(TAG, "## initiateAppClose - Exception: " + e.getMessage()+" ##", e);

        }
    }

    public void setContext(Context ctx){
        this.mContext = ctx;
    }

    public void setGalleryHelper(GalleryHelper helper){
        this.galleryHelper = helper;
    }

    public void setCameraSettings(CameraSettings settings){
        this.cameraSettings = settings;
        // Gives the settings object a back-reference so its setting messages go out through this
        // connection.
        this.cameraSettings.setServiceConnection(this);
    }

    public void setProviderService(ProviderService service){
        this.providerService = service;
    }

    /**
     * Lets phone-side code request that the next connection loss stop the service at once, with no
     * STOP_CAMERA message from the peer.
     */
    public void setServiceStopRequested(boolean serviceStopRequested) {
        this.serviceStopRequested = serviceStopRequested;
    }
}
