/*
 * Shows the settings layout inside a PreferenceActivity and closes when the back button is
 * pressed; the class loads no preference resources of its own and stores nothing.
 */
package com.priteno.cameraremoteround.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;

import com.priteno.cameraremoteround.R;

public class PreferencesActivity extends PreferenceActivity implements View.OnClickListener {
	private static final String TAG = "[PCR_Activity]PreferencesActivity";
	
	public Activity mActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "### onCreate ###");
		super.onCreate(savedInstanceState);
		mActivity = this;
		
		setContentView(R.layout.settings);
		
		findViewById(R.id.back_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "### onClick ###");
		// Clicks from any other view are ignored.
		if (R.id.back_btn == v.getId()) {
			mActivity.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "### onDestroy ###");
		super.onDestroy();
	}
}
