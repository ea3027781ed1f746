/*
 * Wraps the RenderScript script named yuv. The constructor loads its 32-bit and 64-bit bitcode and
 * creates the element types used for checks, the set_ methods write four script globals by index
 * and cache each value, and forEach_yuvToRgb validates its two allocations before launching kernel
 * 1. The getters return only what was last set from Java, or the field default of 0 or null before
 * any set, never a value read back from the script.
 */
package com.priteno.cameraremoteround.service;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Script;
import androidx.renderscript.ScriptC;
import androidx.renderscript.Type;

public class ScriptC_yuv extends ScriptC {
    private static final String __rs_resource_name = "yuv";

    public ScriptC_yuv(RenderScript rs) {
        super(rs, __rs_resource_name, yuvBitCode.getBitCode32(), yuvBitCode.getBitCode64());
        // These elements are created once here and reused for the type checks in forEach_yuvToRgb.
        __ALLOCATION = Element.ALLOCATION(rs);
        __I32 = Element.I32(rs);
        __U8 = Element.U8(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __ALLOCATION;
    private Element __I32;
    private Element __U8;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;
    /**
     * Each index must match that global's slot in the script, because setVar and createFieldID
     * address variables by index alone.
     */
    private final static int mExportVarIdx_gIn = 0;
    private Allocation mExportVar_gIn;

    /**
     * Synchronized on this object, so the script write and the cached Java copy change together
     * with respect to the other setters.
     */
    public synchronized void set_gIn(Allocation v) {
        setVar(mExportVarIdx_gIn, v);
        mExportVar_gIn = v;
    }

    public Allocation get_gIn() {
        return mExportVar_gIn;
    }

    public Script.FieldID getFieldID_gIn() {
        return createFieldID(mExportVarIdx_gIn, null);
    }

    private final static int mExportVarIdx_width = 1;
    private int mExportVar_width;

    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    public int get_width() {
        return mExportVar_width;
    }

    public Script.FieldID getFieldID_width() {
        return createFieldID(mExportVarIdx_width, null);
    }

    private final static int mExportVarIdx_height = 2;
    private int mExportVar_height;

    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    public int get_height() {
        return mExportVar_height;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }

    private final static int mExportVarIdx_frameSize = 3;
    private int mExportVar_frameSize;

    public synchronized void set_frameSize(int v) {
        setVar(mExportVarIdx_frameSize, v);
        mExportVar_frameSize = v;
    }

    public int get_frameSize() {
        return mExportVar_frameSize;
    }

    public Script.FieldID getFieldID_frameSize() {
        return createFieldID(mExportVarIdx_frameSize, null);
    }

    /**
     * Launch index 1 selects the yuvToRgb kernel inside the script; the same index also builds its
     * KernelID.
     */
    private final static int mExportForEachIdx_yuvToRgb = 1;

    public Script.KernelID getKernelID_yuvToRgb() {
        return createKernelID(mExportForEachIdx_yuvToRgb, 31, null, null);
    }

    public void forEach_yuvToRgb(Allocation ain, Allocation aout) {
        forEach_yuvToRgb(ain, aout, null);
    }

    public void forEach_yuvToRgb(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // Both allocations must have the same shape, so a 640x480 U8 input needs a 640x480 U8_4
        // output, and a 320x240 output throws before the kernel runs.
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(mExportForEachIdx_yuvToRgb, ain, aout, null, sc);
    }

}
