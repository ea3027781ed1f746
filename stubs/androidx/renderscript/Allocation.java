// Stand-in for androidx.renderscript.Allocation (not served by any registry): the memory of one Type, held as bytes
// (RGBA cells as R, G, B, A).
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type mType;
    final byte[] mData;

    private Allocation(Type type) {
        mType = type;
        mData = new byte[type.getSizeBytes()];
    }

    public static Allocation createTyped(RenderScript rs, Type type, MipmapControl mips, int usage) {
        // The mipmap and usage arguments are ignored here; the library allocates by them.
        return new Allocation(type);
    }

    public Type getType() {
        return mType;
    }

    public void copyFrom(byte[] d) {
        if (d.length != mData.length) {
            throw new RSRuntimeException("Array size " + d.length + " does not match the allocation's " + mData.length);
        }
        System.arraycopy(d, 0, mData, 0, d.length);
    }

    /** Writes RGBA cells into the bitmap as ARGB pixels. */
    public void copyTo(Bitmap b) {
        int w = mType.getX();
        int h = Math.max(mType.getY(), 1);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * 4;
            pixels[i] = (mData[o + 3] & 0xff) << 24 | (mData[o] & 0xff) << 16 | (mData[o + 1] & 0xff) << 8 | (mData[o + 2] & 0xff);
        }
        b.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
