// Stand-in for androidx.renderscript.ScriptC (not served by any registry): the base of a compiled script's Java
// binding (ScriptC_yuv). The bitcode is for a renderer, which this stand-in has not: it is not kept or run.
package androidx.renderscript;

public class ScriptC extends Script {
    protected ScriptC(RenderScript rs, String resName, byte[] bitcode32, byte[] bitcode64) {
    }
}
