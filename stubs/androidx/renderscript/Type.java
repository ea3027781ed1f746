// Stand-in for androidx.renderscript.Type (not served by any registry): the shape of an Allocation, X by Y cells
// of one Element (no Z, faces or mipmaps). A YUV type also holds the frame's chroma: NV21 is w*h*3/2 bytes.
package androidx.renderscript;

import android.graphics.ImageFormat;

public class Type {
    private final Element mElement;
    private final int mX;
    private final int mY;
    private final int mYuvFormat;

    private Type(Element element, int x, int y, int yuvFormat) {
        mElement = element;
        mX = x;
        mY = y;
        mYuvFormat = yuvFormat;
    }

    public Element getElement() {
        return mElement;
    }

    public int getCount() {
        return mX * Math.max(mY, 1);
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getZ() {
        return 0;
    }

    public boolean hasFaces() {
        return false;
    }

    public boolean hasMipmaps() {
        return false;
    }

    int getSizeBytes() {
        if (mYuvFormat == ImageFormat.NV21) {
            return mX * mY * 3 / 2;
        }
        return getCount() * mElement.getBytesSize();
    }

    public static class Builder {
        private final Element mElement;
        private int mX = 1;
        private int mY;
        private int mYuvFormat;

        public Builder(RenderScript rs, Element e) {
            mElement = e;
        }

        public Builder setX(int value) {
            mX = value;
            return this;
        }

        public Builder setY(int value) {
            mY = value;
            return this;
        }

        public Builder setYuvFormat(int yuvFormat) {
            mYuvFormat = yuvFormat;
            return this;
        }

        public Type create() {
            // No dimension or YUV format checks here, unlike the library's create.
            return new Type(mElement, mX, mY, mYuvFormat);
        }
    }
}
