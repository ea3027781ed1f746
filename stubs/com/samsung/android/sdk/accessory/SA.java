// Stand-in for the Samsung Accessory SDK's SA (not served by any registry): the SDK's entry point.
// The accessory link of this stand-in lives in the process (SAAgent, SAPeerAgent, SASocket), so there is nothing to set up.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /**
     * Never throws here; the SDK's throws on unsupported devices.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
