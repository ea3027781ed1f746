/*
 * Displays the camera settings stored in shared preferences as a list, and this class only reads
 * them. onCreate inflates the layout, wires the back button and calls prepareList, which reads the
 * general values and, through prepareListForCamera, the values for camera ids 0 and 1. Each value
 * is wrapped in a SettingWrapper, and the whole list goes to CameraSettingsListAdapter. A row with
 * only a group name opens a section, and the setting rows after it belong to that section until
 * the next such row.
 */
package com.priteno.cameraremoteround.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.priteno.cameraremoteround.R;
import com.priteno.cameraremoteround.utils.CameraSettingsListAdapter;
import com.priteno.cameraremoteround.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CameraSettingsActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = "[PCR_Activity]CameraSettingsActivity";
	
	private ListView list = null;
	/**
	 * Set in onCreate and used for finish and getSharedPreferences, so it is null before onCreate
	 * runs.
	 */
	public Activity mActivity = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "### onCreate ###");
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.camera_settings_list);
		findViewById(R.id.back_btn).setOnClickListener(this);
		list = findViewById(R.id.list);
		prepareList();
	}
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "### onClick ###");
		// Only the back button finishes the screen; clicks from any other view are logged and
		// ignored.
		if(R.id.back_btn == v.getId()) {
			mActivity.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "### onDestroy ###");
	}
	
	
	/**
	 * Rows are added in display order: the Camera 0 header and its eight rows, the Camera 1 header
	 * and its eight rows, then the General header and three rows, for 22 entries.
	 */
	private void prepareList() {
		
		final List<SettingWrapper> data=new ArrayList<>();
		
		// Preferences
		SharedPreferences sharedPreferences = mActivity.getSharedPreferences("com.priteno.cameraremoteround", Activity.MODE_MULTI_PROCESS);
		
		// These defaults apply when a key was never stored. The bitrate is kept as text, and
		// getString throws ClassCastException if a key holds another type.
		String autoRotatePreview = sharedPreferences.getString("SETTING_AUTO_ROTATE_PREVIEW", "on");
		String videoPreviewMode = sharedPreferences.getString("SETTING_VIDEO_PREVIEW_MODE", "on");
		String bitrate = sharedPreferences.getString("SETTING_BITRATE", "17000000");
		
		// Header rows carry null for name and value.
		data.add(new SettingWrapper("Camera 0",  null,  null));
		prepareListForCamera(0, data, sharedPreferences);
		data.add(new SettingWrapper("Camera 1",  null,  null));
		prepareListForCamera(1, data, sharedPreferences);
		
		data.add(new SettingWrapper("General",  null,  null));
		data.add(new SettingWrapper(null,  "Auto Rotate",  autoRotatePreview));
		data.add(new SettingWrapper(null,  "Video Preview",  videoPreviewMode));
		data.add(new SettingWrapper(null,  "Bitrate",  bitrate));
		
		CameraSettingsListAdapter adapter = new CameraSettingsListAdapter(mActivity, data);
		list.setAdapter(adapter);
	}
	
	/**
	 * Reads eight values for one camera. Keys are built by StringUtils.joinName from a prefix,
	 * PHOTO or VIDEO where the setting differs by mode, and the id; for cameraId 1 the photo flash
	 * key joins "SETTING_FLASH_MODE", "PHOTO" and "1". Focus and resolution default to null, so
	 * their rows can have a null value.
	 */
	private void prepareListForCamera(Integer cameraId, List<SettingWrapper> data, SharedPreferences sharedPreferences) {
		String pFlashMode = sharedPreferences.getString(
				StringUtils.joinName("SETTING_FLASH_MODE", "PHOTO", cameraId.toString()), "off");
		String vFlashMode = sharedPreferences.getString(
				StringUtils.joinName("SETTING_FLASH_MODE", "VIDEO", cameraId.toString()), "off");
		
		String pFocusMode = sharedPreferences.getString(
				StringUtils.joinName("SETTING_FOCUS_MODE", "PHOTO", cameraId.toString()), null);
		String vFocusMode = sharedPreferences.getString(
				StringUtils.joinName("SETTING_FOCUS_MODE", "VIDEO", cameraId.toString()), null);
		
		String pResolution = sharedPreferences.getString(
				StringUtils.joinName("SETTING_RESOLUTION", "PHOTO", cameraId.toString()), null);
		String vResolution = sharedPreferences.getString(
				StringUtils.joinName("SETTING_RESOLUTION", "VIDEO", cameraId.toString()), null);
		
		String sceneMode = sharedPreferences.getString(
				StringUtils.joinName("SETTING_SCENE_MODE", cameraId.toString()), "auto");
		String colorEffect = sharedPreferences.getString(
				StringUtils.joinName("SETTING_COLOR_EFFECT", cameraId.toString()), "none");
		
		// The order of these adds fixes the order of rows under the camera header.
		data.add(new SettingWrapper(null,  "Photo Flash",  pFlashMode));
		data.add(new SettingWrapper(null,  "Video Flash",  vFlashMode));
		data.add(new SettingWrapper(null,  "Photo Focus",  pFocusMode));
		data.add(new SettingWrapper(null,  "Video Focus",  vFocusMode));
		data.add(new SettingWrapper(null,  "Photo Resolution",  pResolution));
		data.add(new SettingWrapper(null,  "Video Resolution",  vResolution));
		data.add(new SettingWrapper(null,  "Scene Mode",  sceneMode));
		data.add(new SettingWrapper(null,  "Color Effect",  colorEffect));
		
	}
	
	
	/**
	 * Row model for the adapter; a non-null group name marks a header row. Fields are set only in
	 * the constructor. As a non-static inner class, each instance holds a reference to the
	 * enclosing activity.
	 */
	public class SettingWrapper {
		private String settingGroupName = null;
		private String settingName = null;
		private String settingValue = null;
		
		SettingWrapper(String settingGroupName, String settingName, String settingValue) {
			this.settingGroupName = settingGroupName;
			this.settingName = settingName;
			this.settingValue = settingValue;
		}
		
		public String getSettingGroupName() {
			return this.settingGroupName;
		}
		
		public String getSettingName() {
			return this.settingName;
		}
		
		public String getSettingValue() {
			return this.settingValue;
		}
	}
}
