/*
 * Runs as a foreground Android service that acts as the phone-side agent of an accessory link. It
 * finds or accepts a peer, keeps the socket it gets, and relays camera and battery events to that
 * peer as strings. onCreate posts the notification, builds the gallery and camera-settings
 * helpers, registers five broadcast receivers and initializes the accessory SDK.
 * onServiceConnectionResponse then casts the socket to ServiceConnection and hands it those
 * helpers and this service. Every receiver reads the shared mServiceConnection field and drops its
 * event while it is null, and clearServiceConnection sets it back to null; stopService broadcasts
 * a stop command to the camera side and ends the service, after which onDestroy unregisters the
 * receivers and closes the link if it is still up.
 */
package com.priteno.cameraremoteround.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.activity.PermissionHelperActivity;
import com.priteno.cameraremoteround.utils.Utils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONObject;

public class ProviderService extends SAAgent {
    public static final int CHANNEL_ID = 104;
    private static final String TAG = "[PCR]ProviderService";

    /**
     * Passed to the SAAgent constructor so the framework builds each connected socket as a
     * ServiceConnection, which is what lets onServiceConnectionResponse cast the socket it
     * receives.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;

    /**
     * Static and shared with any code that reads it; onCreate seeds it from the battery intent,
     * and after that it moves only when a new level is actually sent to the peer.
     */
    public static int lastBatteryLevel = 0;
    @Deprecated
    public static boolean useCamera2Api = false;
    public static boolean useCamera1Api = true;
    /**
     * Set true only when a socket arrives with result 0, and set false by stopService; the battery
     * receiver sends nothing while it is false.
     */
    public static boolean mGearConnected = false;

    private final IBinder mBinder = new LocalBinder();
    private ServiceConnection mServiceConnection = null;
    private GalleryHelper mGalleryHelper = null;
    private CameraSettings mCameraSettings = null;
    private Context mContext = null;

    public ProviderService() {
        super(TAG, SASOCKET_CLASS);
        Log.i(TAG, "### constructor ###");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "### onBind ###");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "### onCreate ###");

        // mContext must be set before startForeground, which reads the notification title through
        // it.
        mContext = getApplicationContext();
        // Posted before any step that can throw, so the service is already in the foreground even
        // if the setup below fails.
        startForeground();
        // Anything thrown in this block skips every step after it, so some receivers may never be
        // registered; onDestroy tolerates that case.
        try {
            mGalleryHelper = new GalleryHelper(mContext);
            mCameraSettings = new CameraSettings(mContext);
            Utils.registerAppReceiver(mContext, mCameraErrorReceiver, new IntentFilter("android.intent.action.PROVIDER_BROADCAST_ERROR_ACTION"));
            Utils.registerAppReceiver(mContext, mCameraPreviewReceiver,  new IntentFilter("android.intent.action.PROVIDER_BROADCAST_PREVIEW_ACTION"));
            Utils.registerAppReceiver(mContext, mCameraActionReceiver,  new IntentFilter("android.intent.action.PROVIDER_BROADCAST_ACTION"));
            Utils.registerAppReceiver(mContext, mStopServiceReceiver,  new IntentFilter("android.intent.action.SERVICE_STOP_SELF"));
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering returns the last
            // battery intent at once; its level seeds lastBatteryLevel, which stays at 0 if no
            // intent or extra is present.
            Intent batIntent = mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (null != batIntent) lastBatteryLevel = batIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            SA accessory = new SA();
            accessory.initialize(mContext);


        } catch (SsdkUnsupportedException e) {
            Log.e(TAG, "## onCreate - SsdkUnsupportedException: " + e.getMessage() + " ##", e);

            // Error Handling
            e.printStackTrace();
            // Only vendor or device rejection stops the service here; a missing library, or a
            // required or recommended update, is only logged and the service keeps running.
            int errType = e.getType();
            if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                    || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                stopService();
            } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                Log.e(TAG, "### onCreate - You need to install Samsung Accessory SDK to use this application. ###");
            } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
                Log.e(TAG, "### onCreate - You need to update Samsung Accessory SDK to use this application. ###");
            } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
                Log.e(TAG, "### onCreate - We recommend that you update your Samsung Accessory SDK before using this application. ###");
            }
        } catch (Exception e1) {
            // Any other failure is treated as fatal and ends the service.
            Log.e(TAG, "## onCreate - Cannot initialize Accessory package. ##", e1);
            stopService();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "### onStartCommand ###");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and all of its setup again.
        return START_STICKY;
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        super.onFindPeerAgentsResponse(peerAgents, result);

        Log.d(TAG, "### onFindPeerAgentResponse - peerAgents size = " + (peerAgents != null ? peerAgents.length : 0) + " max allowed size = " + (peerAgents != null && peerAgents.length > 0 ? peerAgents[0].getMaxAllowedDataSize() : 0) + " ###");

        // 0: peers found, 1793: no accessory connected, 1794: no matching service
        if (result == 0) {
            // Only the first peer in the list is used; result codes other than the three handled
            // leave the service running without sending a connection request.
            requestServiceConnection(peerAgents[0]);
        } else if (result == 1793) {
            Log.e(TAG, "### onFindPeerAgentResponse - Peer Agents are not found, no accessory device connected. ###");
            stopService();
        } else if (result == 1794) {
            Log.e(TAG, "### onFindPeerAgentResponse - No matching service on connected accessory. ###");
            stopService();
        }

    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        Log.d(TAG, "### onServiceConnectionRequested - peerAgent = " + peerAgent + " ###");
        if (peerAgent != null) {
            // Any non-null peer is accepted without further checks; a null peer is neither
            // accepted nor rejected.
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        Log.d(TAG, "### onServiceConnectionResponse - peerAgent = " + peerAgent + ", result = " + result + " ###");
        if (result == 0) {
            if (null != socket) {
                mGearConnected = true;
                // The helpers passed below were built in onCreate; if onCreate threw before
                // creating them, null is handed on instead.
                mServiceConnection = (ServiceConnection) socket;

                mServiceConnection.setContext(mContext);
                mServiceConnection.setProviderService(this);
                mServiceConnection.setGalleryHelper(mGalleryHelper);
                mServiceConnection.setCameraSettings(mCameraSettings);
            } else {
                Log.e(TAG, "## onServiceConnectionResponse - SASocket object is null ##");
                stopService();
            }
        } else if (result == 1280) {
            Log.e(TAG, "## onServiceConnectionResponse - CONNECTION_FAILURE_NETWORK ##");
            stopService();
        } else if (result == 1028) {
            Log.e(TAG, "## onServiceConnectionResponse - CONNECTION_FAILURE_DEVICE_UNREACHABLE ##");
            stopService();
        } else if (result == 1029) {
            Log.e(TAG, "## onServiceConnectionResponse - CONNECTION_ALREADY_EXIST ##");
            stopService();
        } else {
            Log.e(TAG, "## onServiceConnectionResponse - result error = " + result + " ##");
            stopService();
        }
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.d(TAG, "### onError - string " + errorMessage + ", i " + errorCode + " ###");
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "### onLowMemory ###");
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "### onDestroy ###");

        try {
            // Each receiver is removed in its own try block because unregisterReceiver throws for
            // a receiver that is not registered, as happens when onCreate failed part-way; one
            // failure must not skip the removals after it.
            mContext.unregisterReceiver(mCameraErrorReceiver);
        } catch (Exception e) {
            Log.i(TAG, "## onDestroy - Exception: " + e.getMessage() + " ##", e);
        }

        try {
            mContext.unregisterReceiver(mCameraPreviewReceiver);
        } catch (Exception e) {
            Log.i(TAG, "## onDestroy - Exception: " + e.getMessage() + " ##", e);
        }

        try {
            mContext.unregisterReceiver(mCameraActionReceiver);
        } catch (Exception e) {
            Log.i(TAG, "## onDestroy - Exception: " + e.getMessage() + " ##", e);
        }

        try {
            mContext.unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {
            Log.i(TAG, "## onDestroy - Exception: " + e.getMessage() + " ##", e);
        }

        try {
            mContext.unregisterReceiver(mStopServiceReceiver);
        } catch (Exception e) {
            Log.e(TAG, "## onDestroy - Exception: " + e.getMessage() + "##", e);
        }

        // The link is closed only while it is still connected, and only after the receivers are
        // gone, so no new events are forwarded during shutdown.
        if (mServiceConnection != null && mServiceConnection.isConnected()) {
            mServiceConnection.initiateAppClose();
        }

        super.onDestroy();
    }

    public void stopService() {
        Log.i(TAG, "### stopService ###");

        // Cleared first so the battery receiver stops sending even before the service is
        // destroyed.
        mGearConnected = false;

        // Tells the camera side, through a broadcast carrying the STOP_SERVICE action extra, to
        // stop before this service stops itself.
        Intent stopCameraIntent = new Intent("android.intent.action.CAMERA_SERVICE_COMMAND");
        stopCameraIntent.putExtra("action", "STOP_SERVICE");
        mContext.sendBroadcast(stopCameraIntent);

        try {
            // If clients are still bound, the system destroys the service only after they unbind,
            // so the cleanup in onDestroy may come later than this call.
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, "## stopCamera - Exception: " + e.getMessage() + " ##", e);
        }
    }

    @Override
    protected void acceptServiceConnectionRequest(final SAPeerAgent peerAgent) {
        // This override and the reject override add only a log line before the framework call.
        Log.i(TAG, "### acceptServiceConnectionRequest ###");
        super.acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void rejectServiceConnectionRequest(SAPeerAgent peerAgent) {
        Log.i(TAG, "### rejectServiceConnectionRequest ###");
        super.rejectServiceConnectionRequest(peerAgent);
    }

    public void startForeground() {
        Log.d(TAG, "### runAsForeground ###");

        Notification.Builder builder;
        // NotificationChannel exists only from API 26 (O); older versions use the builder without
        // a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_MAIN = "PCR_NOTIFICATION_CHANNEL_MAIN";
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_NONE keeps the channel from making sound or showing alerts; creating a
            // channel whose ID already exists does not add a second one, so each onCreate reuses
            // the same channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_MAIN, "PCR notification channel", NotificationManager.IMPORTANCE_NONE);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(getApplicationContext(), CHANNEL_MAIN);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(getApplicationContext());
        }

        Notification notification = builder
                .setContentTitle(mContext.getText(R.string.local_service_started_title))
                .setSmallIcon(R.drawable.ic_launcher)
                .build();
        // The notification ID 101 is fixed, so a repeated call replaces the same notification
        // rather than adding one.
        startForeground(101, notification);
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        private static final String SUB_TAG = ".mBatInfoReceiver";

        public void onReceive(Context context, Intent intent) {
            try {
                int currentLevel = intent.getIntExtra("level", 0);
                // The level is sent only when it differs from the last one sent and a connection
                // is up, and lastBatteryLevel changes only then, so a change made while
                // disconnected is still sent later; with 80 stored, a drop to 79 while
                // disconnected leaves 80, and the next broadcast of 79 after connecting sends
                // PHONE_BATTERY_LEVEL 79.
                if (lastBatteryLevel != currentLevel) {
                    if (mServiceConnection != null && mGearConnected) {
                        lastBatteryLevel = currentLevel;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("PHONE_BATTERY_LEVEL", currentLevel);
                        mServiceConnection.sendMessage(jsonObject.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG + SUB_TAG, "## onReceive - Exception: " + e.getMessage() + " ##", e);
            }
        }
    };

    private BroadcastReceiver mCameraErrorReceiver = new BroadcastReceiver() {
        private static final String SUB_TAG = ".mCameraErrorReceiver";

        public void onReceive(Context context, Intent intent) {
            Log.d(TAG + SUB_TAG, "### onReceive ###");

            // The ERROR extra is forwarded unchanged as the message text; getStringExtra yields
            // null when the extra is missing, and that null is passed on as read.
            String cameraResponse = intent.getStringExtra("ERROR");
            // Check service availability
            if (mServiceConnection != null) {
                mServiceConnection.sendMessage(cameraResponse);
            }


        }
    };

    private BroadcastReceiver mCameraPreviewReceiver = new BroadcastReceiver() {
        private static final String SUB_TAG = ".mCameraPreviewReceiver";

        public void onReceive(Context context, Intent intent) {
            // Each preview frame arrives already as a string and is forwarded as is; frames that
            // arrive with no connection are dropped.
            String imageStr = intent.getStringExtra("CAMERA_PREVIEW");
            // Check service availability
            if (mServiceConnection != null) {
                mServiceConnection.sendMessage(imageStr);
            }

        }
    };

    private BroadcastReceiver mCameraActionReceiver = new BroadcastReceiver() {
        private static final String SUB_TAG = ".mCameraActionReceiver";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");

            Log.d(TAG + SUB_TAG, "### onReceive - action " + action + " ###");

            // With no connection every action is ignored, including PHOTO_TAKEN and VIDEO_TAKEN,
            // so no thumbnail is loaded.
            if (mServiceConnection == null) {
                return;
            }

            // Each simple action forwards the string extra of the same name, except STATE, which
            // reads the lowercase state extra; unknown actions match no branch and send nothing.
            if ("ZOOM_NOT_SUPPORTED".equals(action)) {
                String cameraResponse = intent.getStringExtra("ZOOM_NOT_SUPPORTED");
                mServiceConnection.sendMessage(cameraResponse);
            } else if ("STATE".equals(action)) {
                String cameraResponse = intent.getStringExtra("state");
                mServiceConnection.sendMessage(cameraResponse);
            } else if ("FOCUS_STATE".equals(action)) {
                String cameraResponse = intent.getStringExtra("FOCUS_STATE");
                mServiceConnection.sendMessage(cameraResponse);
            } else if ("SWITCH_CAMERA".equals(action)) {
                String cameraResponse = intent.getStringExtra("SWITCH_CAMERA");
                mServiceConnection.sendMessage(cameraResponse);
            } else if ("CAMERA_ZOOM_LEVEL".equals(action)) {
                String cameraResponse = intent.getStringExtra("CAMERA_ZOOM_LEVEL");
                mServiceConnection.sendMessage(cameraResponse);
            } else if ("RECORD_VIDEO_STARTED".equals(action)) {
                String cameraResponse = intent.getStringExtra("RECORD_VIDEO_STARTED");
                mServiceConnection.sendMessage(cameraResponse);
            } else if ("PHOTO_TAKEN".equals(action)) {
                // A missing fileId defaults to -1; the MICRO_KIND thumbnail lookup and the JSON
                // building sit inside the try, so any failure there is only logged and no message
                // is sent.
                long fileId = intent.getLongExtra("fileId", -1L);
                String path = intent.getStringExtra("path");
                try {
                    Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(mContext.getApplicationContext().getContentResolver(), fileId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    String jsonResponse = CameraResultHelper.prepareTakenImageJSON(fileId, path, thumbnail, "PHOTO");
                    mServiceConnection.sendMessage(jsonResponse);
                } catch (Exception e) {
                    Log.e(TAG + SUB_TAG, "## onReceive - Exception: " + e.getMessage() + " ##", e);
                }

            } else if ("VIDEO_TAKEN".equals(action)) {
                // Same as PHOTO_TAKEN, but reads the thumbnail from the video store and tags the
                // JSON as VIDEO.
                long fileId = intent.getLongExtra("fileId", -1L);
                String path = intent.getStringExtra("path");
                try {
                    Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(mContext.getApplicationContext().getContentResolver(), fileId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                    String jsonResponse = CameraResultHelper.prepareTakenImageJSON(fileId, path, thumbnail, "VIDEO");
                    mServiceConnection.sendMessage(jsonResponse);
                } catch (Exception e) {
                    Log.e(TAG + SUB_TAG, "## onReceive - Exception: " + e.getMessage() + " ##", e);
                }
            }
        }
    };

    private BroadcastReceiver mStopServiceReceiver = new BroadcastReceiver() {
        private static final String SUB_TAG = ".mStopServiceReceiver";

        public void onReceive(Context context, Intent intent) {
            Log.i(TAG + SUB_TAG, "### onReceive ###");
            // The stop flag is set whenever a connection object exists, but the close is started
            // only if that connection is still up.
            if (mServiceConnection != null) {
                mServiceConnection.setServiceStopRequested(true);
            }
            if (mServiceConnection != null && mServiceConnection.isConnected()) {
                mServiceConnection.initiateAppClose();
            }

        }
    };

    public void clearServiceConnection() {
        // After this, every receiver drops its events until a new socket arrives in
        // onServiceConnectionResponse.
        mServiceConnection = null;
    }

    public boolean checkPermissionsGranted() {
        // Builds the permission helper on the application context, starts its request, and returns
        // whatever isGranted reports as soon as request returns.
        PermissionHelperActivity activity = PermissionHelperActivity.init(mContext).checkPermissions();
        activity.request();
        return activity.isGranted();
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a client bound in the same process get this service instance directly from the
         * IBinder that onBind returns.
         */
        public ProviderService getService() {
            return ProviderService.this;
        }
    }


}
