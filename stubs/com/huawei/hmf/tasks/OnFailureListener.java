// Stand-in for Huawei's IAP kit (a billing service, not served here): only what this project calls.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
