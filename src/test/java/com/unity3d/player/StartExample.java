/*
 * Plays one scripted session for reading rather than checking, with no assertions. A price type 1
 * product's page is opened and cancelled, and then owned purchases are restored, which finds
 * nothing.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** The start: plays the Unity scripts' part against the store stand-in and prints the log (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void play() {
        // Prints every Log call to standard output as it happens.
        ShadowLog.stream = System.out;
        IapClient.open(new ProductInfo("gold_100", "100 Gold", "¥6.00", 0),
                new ProductInfo("no_ads", "No Ads", "¥12.00", 1));
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayerActivity.mActivity.mIAPManager.queryProductInfo("no_ads", 1);
        IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // Nothing was passed to markPaid, so answerPage returns a cancel, matching
        // RESULT_CANCELED.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, IapClient.answerPage(page.intent));
        UnityPlayerActivity.mActivity.mIAPManager.HWOwnedPurchasesReq();
    }
}
