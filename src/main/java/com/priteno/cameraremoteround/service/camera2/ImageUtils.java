package com.priteno.cameraremoteround.service.camera2;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImageUtils {

    /**
     * Gives the NV21 bytes of a YUV_420_888 image: the Y plane, then V and U interleaved (V first)
     * at half resolution. Each plane is read with its own row stride and pixel stride.
     */
    public static byte[] convertYUV420ToNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // e.g. 640x480 gives 307200 Y bytes plus 153600 VU bytes, 460800 in all. An odd width or
        // height rounds the chroma part down.
        byte[] nv21 = new byte[width * height + 2 * (width / 2) * (height / 2)];
        int pos = 0;

        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute get(index) leaves the buffer position unchanged, so the buffers can be
                // read again.
                nv21[pos++] = yBuffer.get(row * yRowStride + col * yPixelStride);
            }
        }

        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[pos++] = vBuffer.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[pos++] = uBuffer.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return nv21;
    }
}
