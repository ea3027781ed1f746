/*
 * Shows the Camera2 preview in a TextureView and starts the camera once its SurfaceTexture exists.
 * When the texture becomes available, it is handed to Camera2 and a preview size is picked from
 * Camera2's supported sizes. The view and camera are sized to it, and the camera is opened. A
 * fixed rotation transform is applied then and on each size change. The constructor does not
 * register this listener, so these callbacks only arrive after setSurfaceTextureListener is called
 * with this view.
 */
package com.priteno.cameraremoteround.service.camera2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.priteno.cameraremoteround.service.CameraSurface;
import com.priteno.cameraremoteround.service.CameraWrap;
import com.priteno.cameraremoteround.utils.Utils;

public class CameraTextureView extends TextureView implements CameraSurface, TextureView.SurfaceTextureListener {

    private static final String TAG = "[PCR]CameraTextureView";

    private Camera2 mCamera;

    public boolean isReady = false;

    public CameraTextureView(Context context, Camera2 camera) {
        super(context);
        this.mCamera = camera;
    }

    @Override
    public void setTransform(Matrix matrix) {
        // Only delegates, so the CameraSurface interface reaches TextureView's own transform.
        super.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "### onSurfaceTextureAvailable - surface " + surfaceTexture + " width " + width + ", height " + height + " ###");

        try {
            // The texture and preview size are handed over before openCamera, because the camera's
            // open callback builds its session from both.
            mCamera.setSurfaceTexture(surfaceTexture);

            CameraWrap.Size previewSize = Utils.getBestPreviewSize(mCamera.getSupportedPreviewSizes());

            // The view is sized to the chosen preview size in pixels, the same size then given to
            // the camera.
            getView().setLayoutParams(
                    new FrameLayout.LayoutParams(previewSize.width, previewSize.height));
            getView().setBackgroundColor(getResources().getColor(android.R.color.black));
            mCamera.setPreviewSize(previewSize.width, previewSize.height);

            mCamera.openCamera();
            Log.d(TAG, "### onSurfaceTextureAvailable - camera is ready ###");

            configureTransform();

        } catch (Exception e) {
            // A failure before openCamera leaves the camera closed; it is only logged.
            Log.e(TAG, "## onSurfaceTextureAvailable - Exception - Error setting camera preview: " + e.getMessage() + "##", e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "### onSurfaceTextureSizeChanged - width " + width + ", height " + height + " ###");
        // The rotation pivots on the view's centre, so it is rebuilt whenever the size changes.
        configureTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "### onSurfaceTextureDestroyed ###");
        // Returning true lets TextureView release the SurfaceTexture itself; the camera is not
        // stopped here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * The transform is always a 90 degree rotation about the view's centre, whatever the view's
     * size or the display rotation.
     */
    private void configureTransform() {

        Log.d(TAG, "### configureTransform ###");

        Matrix matrix = new Matrix();

        matrix.postRotate(90, getWidth() / 2f, getHeight() / 2f);

        setTransform(matrix);
    }

    @Override
    public Surface getSurface() {
        //No use in this class
        return null;
    }
}
