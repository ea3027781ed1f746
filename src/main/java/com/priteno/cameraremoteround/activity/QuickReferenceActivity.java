/*
 * Displays the static quick reference layout and keeps no state, adding only logging to creation
 * and destruction.
 */
package com.priteno.cameraremoteround.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.priteno.cameraremoteround.R;

public class QuickReferenceActivity extends Activity {
	private static final String TAG = "[PCR_Activity]QuickReferenceActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "### onCreate ###");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_reference);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "### onDestroy ###");
	}
}
