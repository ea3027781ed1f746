// Stand-in for the Samsung Accessory SDK's SsdkUnsupportedException (not served by any registry):
// the reason why the SDK cannot run, as ProviderService.onCreate reads it. The values are this stand-in's own.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public static final int VENDOR_NOT_SUPPORTED = 1;
    public static final int DEVICE_NOT_SUPPORTED = 2;
    public static final int LIBRARY_NOT_INSTALLED = 3;
    public static final int LIBRARY_UPDATE_IS_REQUIRED = 4;
    public static final int LIBRARY_UPDATE_IS_RECOMMENDED = 5;

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
