/*
 * Wraps a SurfaceView as a camera preview target. The constructor registers the view as its own
 * holder callback. The callbacks keep a ready flag in step with the surface's lifetime, and the
 * listener is told when the surface first exists. The transform setter does nothing here.
 */
package com.priteno.cameraremoteround.service.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.priteno.cameraremoteround.service.CameraSurface;
import com.priteno.cameraremoteround.service.CameraWrap;

public class CameraSurfaceView extends SurfaceView implements CameraSurface, SurfaceHolder.Callback {

    private static final String TAG = "[PCR]CameraSurfaceView";

    private SurfaceHolder mHolder;
    private CameraWrap.OnCameraEventListener mOnCameraEventListener;

    private boolean isReady = false;

    public CameraSurfaceView(Context context, CameraWrap.OnCameraEventListener listener){
        super(context);

        Log.d(TAG, "### constructor ###");
        this.mOnCameraEventListener = listener;

        // use SurfaceHolder.Callback for info when surface is ready
        mHolder = getHolder();
        // Registration comes after the listener field is assigned, so surfaceCreated always sees
        // it. A null listener would make the call in surfaceCreated throw.
        mHolder.addCallback(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Surface getSurface() {
        // Returns null only when no holder was obtained. Callers should check isReady before
        // relying on the returned surface.
        return mHolder != null ? mHolder.getSurface() : null;
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        Log.d(TAG, "### surfaceCreated ###");

        isReady = true;
        // The listener is notified on every creation, so a surface that is destroyed and recreated
        // reports ready again.
        mOnCameraEventListener.onPreviewSurfaceReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        Log.d(TAG, "### surfaceChanged - format " + format + " width " + width + " height " + height );

        if(mHolder.getSurface() == null) {
            Log.d(TAG, "surfaceChanged - surface is null");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "### surfaceDestroyed ###");
        // Clearing the flag tells callers through isReady that the surface should no longer be
        // drawn to.
        isReady = false;
    }

    @Override
    public void setTransform(Matrix matrix) {
    }
}
