// Stand-in for Huawei's IAP kit (a billing service, not served here): only what this project calls.
package com.huawei.hms.iap;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;

public class IapApiException extends ApiException {
    public IapApiException(int statusCode, String message) {
        super(new Status(statusCode, null), message);
    }

    public Status getStatus() {
        return mStatus;
    }
}
