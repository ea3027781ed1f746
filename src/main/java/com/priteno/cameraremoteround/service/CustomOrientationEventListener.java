package com.priteno.cameraremoteround.service;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Keeps the device's last orientation, snapped to 0, 90, 180 or 270 degrees; 0 until one is known.
 */
public class CustomOrientationEventListener extends OrientationEventListener {

    private int currentOrientation = 0;

    public CustomOrientationEventListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The device lying nearly flat reports ORIENTATION_UNKNOWN; the last known orientation is
        // kept.
        if (orientation == ORIENTATION_UNKNOWN)
            return;
        // nearest quarter turn, e.g. 44 gives 0, 46 gives 90 and 350 gives 0
        currentOrientation = ((orientation + 45) / 90 % 4) * 90;
    }

    public int getCurrentOrientation() {
        return currentOrientation;
    }
}
