// Stand-in for androidx.renderscript.ScriptIntrinsicYuvToRGB (not served by any registry): converts an NV21 frame
// (Y plane w*h, then V,U pairs at half resolution) to RGBA cells, in Java, with the BT.601 integer formula.
package androidx.renderscript;

public class ScriptIntrinsicYuvToRGB extends Script {
    private Allocation mInput;

    private ScriptIntrinsicYuvToRGB() {
    }

    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        return new ScriptIntrinsicYuvToRGB();
    }

    public void setInput(Allocation ain) {
        mInput = ain;
    }

    public void forEach(Allocation aout) {
        int w = mInput.getType().getX();
        int h = mInput.getType().getY();
        byte[] in = mInput.mData;
        byte[] out = aout.mData;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (in[y * w + x] & 0xff) - 16;
                int uv = w * h + (y / 2) * w + (x / 2) * 2;
                int e = (in[uv] & 0xff) - 128;
                int d = (in[uv + 1] & 0xff) - 128;
                int o = (y * w + x) * 4;
                out[o] = clamp((298 * c + 409 * e + 128) >> 8);
                out[o + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                out[o + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                out[o + 3] = (byte) 255;
            }
        }
    }

    private static byte clamp(int v) {
        return (byte) Math.max(0, Math.min(255, v));
    }
}
