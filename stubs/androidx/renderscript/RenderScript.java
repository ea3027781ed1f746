// Stand-in for androidx.renderscript.RenderScript (not served by any registry): the context the other classes of
// this stand-in are made with. Everything runs in Java on the caller's thread, so it holds nothing.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }
}
