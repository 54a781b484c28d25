// Stand-in for Huawei's IAP kit (a billing service, not served here): only what this project calls.
package com.huawei.hms.iap;

import android.app.Activity;

public final class Iap {
    public static IapClient getIapClient(Activity activity) {
        // The activity is ignored here, while the real kit binds the client to it.
        return new IapClient();
    }
}
