/*
 * Handles runtime permissions in two roles. An instance made by init(Context) acts as a helper
 * object that checks and requests permissions. The same class, when started as an activity, shows
 * the system prompt or the overlay settings screen, reports back and finishes. The helper keeps a
 * PermissionTracking per kind, manifest permissions and overlay drawing, recording whether each
 * was checked and granted. A request launches this class with extras carrying a request code, the
 * permissions and a ResultReceiver, and the receiver updates tracking and calls the callback.
 * Checks must run before a request, because the request methods launch only for kinds that were
 * checked and not granted.
 */
package com.priteno.cameraremoteround.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelperActivity extends AppCompatActivity {
	private static final String TAG = "[PCR_Activity]PermissionHelperActivity";
	
	/**
	 * Intent extra keys shared by the launching helper and the launched activity; both sides read
	 * and write through these constants.
	 */
	public static final String REQUEST_PERMISSION_CODE = "CODE";
	public static final String REQUEST_PERMISSION_PERMISSIONS = "PERMISSIONS";
	public static final String REQUEST_PERMISSION_SOURCE = "SOURCE";
	public static final String REQUEST_PERMISSION_RESULT_RECEIVER = "RESULT_RECEIVER";
	/**
	 * The source value is only logged in onCreate; it does not change the flow.
	 */
	public static final int REQUEST_PERMISSION_SOURCE_NOTIFICATION = 0;
	public static final int REQUEST_PERMISSION_SOURCE_ACTIVITY = 1;
	
	// Manifest Permission Request code
	public static final int MANIFEST_PERMISSION_REQUEST_CODE = 101;
	// Draw over other apps Request code
	public static final int OVERLAY_PERMISSION_REQUEST_CODE = 102;
	
	
	/**
	 * Default permission set passed to checkManifestPermissions by checkPermissions.
	 */
	private final String[] MANIFEST_PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	/**
	 * Taken from the launching intent in onCreate and used to send results back; when the intent
	 * carries none, results are not sent.
	 */
	private ResultReceiver mResultReceiver = null;
	
	
	/**
	 * The helper gets this from init; the launched activity sets it to itself in onCreate.
	 */
	private Context mContext = null;
	private PermissionTracking manifestPermissionsTracking = new PermissionTracking("MANIFEST_PERMISSIONS");
	private PermissionTracking overlayPermissionTracking = new PermissionTracking("OVERLAY_PERMISSION");
	/**
	 * Remembered so request() can ask for the same set that was checked.
	 */
	private String[] checkedManifestPermissions = null;
	
	
	/*
	 * PUBLIC - STATIC - INIT - CONSTRUCTOR
	 */
	public PermissionHelperActivity() {
	}
	
	private PermissionHelperActivity(Context mContext) {
		Log.d(TAG, "### constructor ###");
		this.mContext = mContext;
	}
	
	/**
	 * Returns a helper bound to the given context; this instance is used as a plain object and is
	 * not shown on screen.
	 */
	public static PermissionHelperActivity init(Context mContext) {
		Log.d(TAG, "### init ###");
		return new PermissionHelperActivity(mContext);
	}
	
	
	/*
	 * PUBLIC - NON STATIC
	 */
	public PermissionHelperActivity checkManifestPermissions(String[] permissions) {
		// Starts true, so below API 23, where permissions are granted at install, everything
		// counts as granted. One missing permission makes it false, and the loop keeps going so
		// each missing one is logged; CAMERA granted with RECORD_AUDIO denied gives false.
		boolean granted = true;
		
		checkedManifestPermissions = permissions;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "### checkManifestPermissions - " + permission + " not granted ###");
					granted = false;
				}
			}
		}
		
		manifestPermissionsTracking.setChecked(true);
		manifestPermissionsTracking.setGranted(granted);
		return this;
	}
	
	public PermissionHelperActivity checkOverlayPermission() {
		boolean granted = true;
		
		// Settings.canDrawOverlays exists from API 23; below that the overlay counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(mContext)) {
				Log.d(TAG, "### checkOverlayPermission - android.settings.action.MANAGE_OVERLAY_PERMISSION not granted ###");
				granted = false;
			}
		}
		
		overlayPermissionTracking.setChecked(true);
		overlayPermissionTracking.setGranted(granted);
		
		return this;
	}
	
	/**
	 * Below API 23 neither branch runs and the callback is not called.
	 */
	public void requestManifestPermissions(String[] permissions, final PermissionResultCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!manifestPermissionsTracking.isGranted() && manifestPermissionsTracking.isChecked()) {
				Intent permissionIntent = new Intent(mContext, PermissionHelperActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an activity.
				permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				permissionIntent.putExtra(REQUEST_PERMISSION_CODE, MANIFEST_PERMISSION_REQUEST_CODE);
				permissionIntent.putExtra(REQUEST_PERMISSION_PERMISSIONS, permissions);
				permissionIntent.putExtra(REQUEST_PERMISSION_SOURCE, REQUEST_PERMISSION_SOURCE_ACTIVITY);
				// new Handler() binds to the calling thread's Looper, so onReceiveResult runs on
				// that thread, and the call needs a thread with a Looper. The receiver is parceled
				// into the intent, and the launched activity's send reaches this instance.
				permissionIntent.putExtra(REQUEST_PERMISSION_RESULT_RECEIVER, new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						// A missing or empty result array (an interrupted prompt) counts as refused.
						List<Integer> results = toIntegerList(resultData.getIntArray("permissionsGrantResults"));
						// With results [0, -1], the list contains PERMISSION_DENIED (-1), so the
						// kind is recorded as refused.
						manifestPermissionsTracking.setGranted(!results.isEmpty() && !results.contains(PackageManager.PERMISSION_DENIED));
						
						if (callback != null) {
							callback.onPermissionResult(manifestPermissionsTracking.isGranted());
						}
					}
				});
				mContext.startActivity(permissionIntent);
			} else {
				// No prompt is needed or the kind was never checked; the recorded state is
				// reported as it is, which is false if never checked.
				if (callback != null) callback.onPermissionResult(manifestPermissionsTracking.isGranted());
			}
		}
	}
	
	public void requestOverlayPermission(final PermissionResultCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!overlayPermissionTracking.isGranted() && overlayPermissionTracking.isChecked()) {
				Intent gotoOverlaySettings = new Intent(mContext, PermissionHelperActivity.class);
				gotoOverlaySettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				gotoOverlaySettings.putExtra(REQUEST_PERMISSION_CODE, OVERLAY_PERMISSION_REQUEST_CODE);
				gotoOverlaySettings.putExtra(REQUEST_PERMISSION_SOURCE, REQUEST_PERMISSION_SOURCE_ACTIVITY);
				gotoOverlaySettings.putExtra(REQUEST_PERMISSION_RESULT_RECEIVER, new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						// The flag comes from onActivityResult; a missing key reads as false.
						overlayPermissionTracking.setGranted(resultData.getBoolean("granted"));
						if (callback != null) callback.onPermissionResult(overlayPermissionTracking.isGranted());
					}
				});
				mContext.startActivity(gotoOverlaySettings);
			} else {
				if (callback != null) callback.onPermissionResult(overlayPermissionTracking.isGranted());
			}
		}
	}
	
	/**
	 * Unchecked kinds do not count against the result, so this is true when nothing has been
	 * checked.
	 */
	public boolean isGranted() {
		boolean granted = true;
		
		if (manifestPermissionsTracking.isChecked() && !manifestPermissionsTracking.isGranted()) granted = false;
		if (overlayPermissionTracking.isChecked() && !overlayPermissionTracking.isGranted()) granted = false;
		
		return granted;
	}
	
	
	/*
	 * PUBLIC - NON STATIC - WRAPPER
	 */
	public void request() {
		request(null);
	}
	
	/**
	 * The overlay request runs first, and the manifest request starts only from its callback, so
	 * the two screens never overlap. The final callback gets the combined isGranted(), not the
	 * inner result.
	 */
	public void request(final PermissionResultCallback resultCallback) {
		// Chain permission requests
		requestOverlayPermission(new PermissionResultCallback() {
			@Override
			public void onPermissionResult(boolean result) {
				requestManifestPermissions(checkedManifestPermissions, new PermissionResultCallback() {
					@Override
					public void onPermissionResult(boolean result) {
						Log.d(TAG, "### request - chain end - result: " + isGranted());
						if(resultCallback != null) {
							resultCallback.onPermissionResult(isGranted());
						}
					}
				});
			}
		});
	}
	
	
	/*
	 * PUBLIC - NON STATIC - HIGH LEVEL
	 */
	public PermissionHelperActivity checkPermissions() {
		Log.i(TAG, "### checkPermissions ###");
		
		// Both checks only record state, so their order does not matter.
		checkManifestPermissions(MANIFEST_PERMISSIONS);
		checkOverlayPermission();
		
		return this;
	}
	
	
	/*
	 * ACTIVITY - LIFECYCLE
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "### onCreate ###");
		
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		
		// Null when the intent has no receiver extra.
		mResultReceiver = getIntent().getParcelableExtra(REQUEST_PERMISSION_RESULT_RECEIVER);
		
		int permissionCode = 0;
		
		// -1 marks a missing source.
		int source = getIntent().getIntExtra(REQUEST_PERMISSION_SOURCE, -1);
		if (source == REQUEST_PERMISSION_SOURCE_NOTIFICATION) {
			Log.d(TAG, "### onCreate - source: NOTIFICATION ###");
		} else if (source == REQUEST_PERMISSION_SOURCE_ACTIVITY) {
			Log.d(TAG, "### onCreate - source: ACTIVITY ###");
		} else {
			Log.d(TAG, "### onCreate - source: unknown ###");
		}
		
		// Code 101 shows the runtime prompt and 102 opens the overlay settings; any other code
		// starts neither.
		permissionCode = getIntent().getIntExtra(REQUEST_PERMISSION_CODE, 0);
		if (permissionCode == MANIFEST_PERMISSION_REQUEST_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permissions = getIntent().getStringArrayExtra(REQUEST_PERMISSION_PERMISSIONS);
				// The outcome arrives in onRequestPermissionsResult.
				requestPermissions(permissions, MANIFEST_PERMISSION_REQUEST_CODE);
			}
		} else if (permissionCode == OVERLAY_PERMISSION_REQUEST_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				// The package URI opens this app's own entry in the overlay settings.
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "### onRequestPermissionsResult - permissions " + Arrays.toString(permissions) + " grantResults " + Arrays.toString(grantResults) + " ###");
		
		// grantResults is parallel to permissions by index.
		for(int i = 0; i < permissions.length; i++) {
			String state;
			if(grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
				state = "granted";
			} else {
				state = "not granted";
			}
			Log.d(TAG, "### onRequestPermissionsResult - permission " + permissions[i] + " " + state + " ###");
		}
		
		if (mResultReceiver != null) {
			Bundle resultData = new Bundle();
			// These keys must match what the receiver in requestManifestPermissions reads.
			resultData.putStringArray("permissions", permissions);
			resultData.putIntArray("permissionsGrantResults", grantResults);
			resultData.putInt(REQUEST_PERMISSION_CODE, requestCode);
			mResultReceiver.send(MANIFEST_PERMISSION_REQUEST_CODE, resultData);
		}
		
		// The activity serves a single round and closes once the result is sent.
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "### onActivityResult - requestCode " + requestCode + " resultCode " + resultCode + " ###");
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// resultCode is not used; the grant is read again from canDrawOverlays.
		if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				
				Log.d(TAG, "### onActivityResult - android.settings.action.MANAGE_OVERLAY_PERMISSION " + (Settings.canDrawOverlays(this) ? "granted" : "not granted") + " ###");
				
				if (mResultReceiver != null) {
					Bundle resultData = new Bundle();
					resultData.putBoolean("granted", Settings.canDrawOverlays(this));
					resultData.putInt(REQUEST_PERMISSION_CODE, requestCode);
					mResultReceiver.send(OVERLAY_PERMISSION_REQUEST_CODE, resultData);
				}
			}
		}
		
		// Finishes for any request code.
		finish();
	}
	
	
	/**
	 * Turns a null array into an empty list, which the manifest receiver treats as refused.
	 */
	private List<Integer> toIntegerList(int[] array) {
		List<Integer> result = new ArrayList<>();
		if (array != null) {
			for (int i : array) {
				result.add(i);
			}
		}
		return result;
	}
	
	
	/**
	 * Both flags start false until a check method sets them; only the receivers change the granted
	 * flag afterwards.
	 */
	private class PermissionTracking {
		private String name;
		private boolean isChecked = false;
		private boolean isGranted = false;
		
		private PermissionTracking(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		boolean isChecked() {
			return isChecked;
		}
		
		void setChecked(boolean checked) {
			isChecked = checked;
		}
		
		boolean isGranted() {
			return isGranted;
		}
		
		void setGranted(boolean granted) {
			isGranted = granted;
		}
	}
	
	public interface PermissionResultCallback {
		void onPermissionResult(boolean granted);
	}
}
