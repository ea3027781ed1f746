/*
 * Abstracts a preview target: its View, drawing Surface, transform matrix and readiness check.
 */
package com.priteno.cameraremoteround.service;

import android.graphics.Matrix;
import android.view.Surface;
import android.view.View;

public interface CameraSurface {

    public View getView();
    public Surface getSurface();

    public void setTransform(Matrix matrix);

    public boolean isReady();
}
