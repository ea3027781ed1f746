// Stand-in for androidx.renderscript.Element (not served by any registry): the type of one cell of an Allocation,
// as a data type, its size in bytes and a vector size. U8_4 and RGBA_8888 are both four unsigned bytes.
package androidx.renderscript;

public class Element {
    private final String mDataType;
    private final int mBytes;
    private final int mVectorSize;

    private Element(String dataType, int bytes, int vectorSize) {
        mDataType = dataType;
        mBytes = bytes;
        mVectorSize = vectorSize;
    }

    public static Element U8(RenderScript rs) {
        return new Element("U8", 1, 1);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element("U8", 1, 4);
    }

    public static Element I32(RenderScript rs) {
        return new Element("I32", 4, 1);
    }

    public static Element ALLOCATION(RenderScript rs) {
        return new Element("ALLOCATION", 8, 1);
    }

    public static Element RGBA_8888(RenderScript rs) {
        // The library also marks this element as an RGBA pixel; no kind is kept here.
        return new Element("U8", 1, 4);
    }

    public boolean isCompatible(Element e) {
        return mDataType.equals(e.mDataType) && mVectorSize == e.mVectorSize;
    }

    int getBytesSize() {
        return mBytes * mVectorSize;
    }
}
