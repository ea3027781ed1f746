// Stand-in for androidx.renderscript.Script (not served by any registry): a script's exported variables and kernels.
// setVar keeps the values by slot. Running a kernel's bitcode is the renderer's part, which this stand-in does not
// rebuild: forEach says so. (The YUV-to-RGB intrinsic does its work in Java: ScriptIntrinsicYuvToRGB.)
package androidx.renderscript;

import java.util.HashMap;
import java.util.Map;

public class Script {
    private final Map<Integer, Object> mVars = new HashMap<>();

    public static final class FieldID {
        final Script mScript;
        final int mSlot;

        FieldID(Script script, int slot) {
            mScript = script;
            mSlot = slot;
        }
    }

    public static final class KernelID {
        final Script mScript;
        final int mSlot;
        final int mSig;

        KernelID(Script script, int slot, int sig) {
            mScript = script;
            mSlot = slot;
            mSig = sig;
        }
    }

    public static final class LaunchOptions {
    }

    public void setVar(int index, Allocation v) {
        mVars.put(index, v);
    }

    public void setVar(int index, int v) {
        mVars.put(index, v);
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID(this, slot);
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        return new KernelID(this, slot, sig);
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
        throw new RSRuntimeException("Kernel " + slot + " not run: this RenderScript stand-in runs no script bitcode");
    }
}
