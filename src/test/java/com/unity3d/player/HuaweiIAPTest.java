/*
 * Exercises the purchase managers against the in-memory IapClient store inside a Robolectric
 * activity. Before each test the store is reopened and a fresh UnityPlayerActivity is built. Each
 * test drives a manager as the game scripts would and answers any payment page through the
 * activity's result path. It then checks either the "Unity" log lines that UnityPlayer writes for
 * each grant or the purchases the store still holds as owned.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.ProductInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HuaweiIAPTest {

    private UnityPlayerActivity activity;

    @Before
    public void start() {
        // The store's catalogue, paid set and owned purchases are static and outlive a test, so
        // open must run first to start from an empty store; gold has price type 0, plane and skin
        // 1.
        IapClient.open(new ProductInfo("gold", "Gold", "¥6.00", 0),
                new ProductInfo("plane", "Plane", "¥30.00", 1), new ProductInfo("skin", "Skin", "¥12.00", 1));
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** The payment page that the last purchase opened answers, and Android hands that back to the activity. */
    private void pay() {
        // Takes the page that the last manager call started for a result; it is null if none was
        // started, and pay would then throw.
        IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult calls onActivityResult with the page's own request code; answerPage
        // returns purchase data with return code 0 only for products passed to markPaid, and a
        // cancel otherwise.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, IapClient.answerPage(page.intent));
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    private List<String> owned(int priceType) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(priceType);
        List<String> data = new ArrayList<>();
        Iap.getIapClient(activity).obtainOwnedPurchases(req)
                .addOnSuccessListener(result -> data.addAll(result.getInAppPurchaseDataList()));
        return data;
    }

    @Test
    public void startHandsAPaidPurchaseToUnity() {
        assertSame(activity, UnityPlayerActivity.mActivity);
        // Without markPaid the page answers cancelled and nothing would reach the game.
        IapClient.markPaid("plane");
        UnityPlayerActivity.mActivity.mIAPManager.startPurchase("plane", 1);
        pay();
        assertEquals(List.of("HuaweiIAP.UnityCallBack(plane)"), logs("Unity"));
    }

    @Test
    public void buyGrantsOnlyWhatIsPaid() {
        // queryProductInfo also opens a payment page, so pay is needed to answer it.
        activity.mIAPManager.queryProductInfo("gold", 0);
        pay();
        assertTrue(logs("Unity").isEmpty());
        IapClient.markPaid("gold");
        activity.mIAPManager.queryProductInfo("gold", 0);
        pay();
        assertEquals(List.of("HuaweiIAP.UnityCallBack(gold)"), logs("Unity"));
        activity.mIAPManager.queryProductInfo("", 0);
        // An empty product ID starts no page at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void restoreGrantsEachOwnedNonConsumable() {
        activity.mIAPManager.HWOwnedPurchasesReq();
        activity.mIAPManager.checkUnconsumedPurchases();
        assertTrue(logs("Unity").isEmpty());
        for (String productId : List.of("plane", "skin")) {
            IapClient.markPaid(productId);
            activity.mIAPManager.startPurchase(productId, 1);
            pay();
        }
        // Drops the grants logged while buying, so only the two restore calls are counted.
        ShadowLog.clear();
        activity.mIAPManager.HWOwnedPurchasesReq();
        activity.mIAPManager.checkUnconsumedPurchases();
        // Each call grants both items in purchase order, since the store keeps owned purchases in
        // insertion order; neither call consumes them, which is why the second still finds both.
        List<String> twice = List.of("plane", "skin", "plane", "skin");
        assertEquals(twice.stream().map(id -> "HuaweiIAP.UnityCallBack(" + id + ")").toList(), logs("Unity"));
    }

    @Test
    public void consumeRemovesWhatIsOwnedAndRefusesEmptyOrUnknownTokens() throws Exception {
        IapClient.markPaid("gold");
        activity.mIAPManager.startPurchase("gold", 0);
        pay();
        // The manager takes the raw purchase token, so it is read out of the owned purchase JSON.
        String token = new JSONObject(owned(0).get(0)).getString("purchaseToken");
        activity.mIAPManager.consumePurchase(token);
        assertTrue(owned(0).isEmpty());
        // An empty token must produce no log line containing the error-code text under the
        // zzzzzzzzzzzzzzzzz tag.
        activity.mIAPManager.consumePurchase("");
        assertFalse(String.join("\n", logs("zzzzzzzzzzzzzzzzz")).contains("错误码"));
        // The token was already consumed, so the store fails the call and the manager logs the
        // parameter-error message.
        activity.mIAPManager.consumePurchase(token);
        assertTrue(logs("zzzzzzzzzzzzzzzzz").contains("参数错误，请检查 purchaseToken 和 PriceType"));
    }

    @Test
    public void secondManagerGrantsAndConsumesConsumables() {
        HuaweiIAPManagerXH manager = new HuaweiIAPManagerXH(activity);
        manager.queryProductInfo("gold");
        assertTrue(logs("HuaweiIAP").contains("商品名称: Gold, 价格: ¥6.00"));
        IapClient.markPaid("gold");
        manager.startPurchase("gold");
        IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // Results are handed straight to this manager, because the activity forwards them only to
        // its own mIAPManager.
        manager.handlePurchaseResult(page.requestCode, Activity.RESULT_OK, IapClient.answerPage(page.intent));
        assertEquals(List.of("HuaweiIAP.UnityCallBack(gold)"), logs("Unity"));
        // This manager consumes the purchase right after granting it.
        assertTrue(owned(0).isEmpty());
        activity.mIAPManager.startPurchase("gold", 0);
        pay();
        // mIAPManager grants without consuming, so one gold purchase stays owned.
        assertEquals(1, owned(0).size());
        // checkUnconsumedPurchases consumes what is still owned.
        manager.checkUnconsumedPurchases();
        assertTrue(owned(0).isEmpty());
    }
}
