// Stand-in for the RenderScript compiler's output for the kernel "yuv" (the bitcode ScriptC_yuv hands to ScriptC),
// part of the androidx.renderscript stand-in (not served by any registry). No job runs that kernel and no compiled
// bitcode is shipped, so both are empty.
package com.priteno.cameraremoteround.service;

class yuvBitCode {
    static byte[] getBitCode32() {
        return new byte[0];
    }

    static byte[] getBitCode64() {
        return new byte[0];
    }
}
