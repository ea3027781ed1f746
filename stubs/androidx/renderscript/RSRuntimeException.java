// Stand-in for androidx.renderscript.RSRuntimeException (not served by any registry): a RenderScript failure.
package androidx.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String message) {
        super(message);
    }
}
