// Stand-in for androidx.renderscript.FieldPacker (not served by any registry): packed arguments of a kernel launch.
// ScriptC_yuv only declares and passes it (as null), so it has no members.
package androidx.renderscript;

public class FieldPacker {
}
