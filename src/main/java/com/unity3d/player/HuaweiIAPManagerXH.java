/*
 * Runs a purchase flow for consumables only. startPurchase requests an intent with price type 0
 * and a time-stamped payload, then handlePurchaseIntent opens the payment page under
 * REQUEST_CODE_PURCHASE. The host must forward its activity results to handlePurchaseResult, which
 * reads purchaseToken and productId and calls verifyAndConsume. That method notifies Unity through
 * UnityCallBack, then consumes the token. checkUnconsumedPurchases consumes leftover type 0
 * purchases without notifying Unity, and VerifyCallback is also implemented by HuaweiIAPManager.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiIAPManagerXH {

    private static final String TAG = "HuaweiIAP";
    private static final int REQUEST_CODE_PURCHASE = 1001;

    /**
     * One final client per manager, shared by every request in this class.
     */
    private final IapClient mIapClient;
    private final Activity mActivity;


    public HuaweiIAPManagerXH(Activity activity) {
        this.mActivity = activity;
        this.mIapClient = Iap.getIapClient(activity);
    }

    /**
     * 查询商品信息
     */
    public void queryProductInfo(String productID) {
        ProductInfoReq req = new ProductInfoReq();
        req.setProductIds(Collections.singletonList(productID)); // 商品ID（需在后台配置）
        // Type 0 matches the type used by startPurchase and checkUnconsumedPurchases.
        req.setPriceType(0); // 消耗型

        // Only logs the name and price; no purchase is started from here.
        mIapClient.obtainProductInfo(req).addOnSuccessListener(result -> {
            if (result.getProductInfoList() != null && !result.getProductInfoList().isEmpty()) {
                ProductInfo product = result.getProductInfoList().get(0);
                Log.i(TAG, "商品名称: " + product.getProductName() + ", 价格: " + product.getPrice());
            }
        }).addOnFailureListener(e -> Log.e(TAG, "查询商品失败: " + e.getMessage()));
    }

    /**
     * 发起支付
     */
    public void startPurchase(String productID) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productID);
        req.setPriceType(0); // 消耗型
        req.setDeveloperPayload(generatePayload()); // 自定义透传参数

        mIapClient.createPurchaseIntent(req).addOnSuccessListener(result -> {
            handlePurchaseIntent(result); // 处理支付结果
        }).addOnFailureListener(e -> Log.e(TAG, "支付请求失败: " + e.getMessage()));
    }

    /**
     * 处理支付流程
     */
    private void handlePurchaseIntent(PurchaseIntentResult result) {
        try {
            // Any exception raised while opening the page, of any type, is caught and only logged.
            result.getStatus().startResolutionForResult(mActivity, REQUEST_CODE_PURCHASE);
        } catch (Exception e) {
            Log.e(TAG, "调起支付页面失败: " + e.getMessage());
        }
    }

    /**
     * 支付结果回调处理
     */
    public void handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        // Only results tagged 1001 that carry data are handled, so the host may forward every
        // activity result here.
        if (requestCode == REQUEST_CODE_PURCHASE && data != null) {
            PurchaseResultInfo result = mIapClient.parsePurchaseResultInfoFromIntent(data);
            // Every non-zero code, cancellation included, falls through to the single failure log.
            if (result.getReturnCode() == 0) { // 支付成功
                String purchaseData = result.getInAppPurchaseData();
                // Returns early on a null or empty string, before JSONObject would throw.
                if (TextUtils.isEmpty(purchaseData)) {
                    Log.e(TAG, "InAppPurchaseData 为空");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(purchaseData); // 解析 JSON 数据
                    String purchaseToken = jsonObject.getString("purchaseToken");
                    String productID = jsonObject.getString("productId");

                    verifyAndConsume(purchaseToken, productID);

                } catch (JSONException e) {
                    Log.e(TAG, "JSON 解析错误: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "支付失败: " + result.getErrMsg());
            }
        }
    }

    private void verifyAndConsume(String purchaseToken, String productId) {
        verifyWithServer(purchaseToken, new VerifyCallback() {
            @Override
            public void onSuccess() {
                // 发放奖励并消耗商品
                grantUserRewards(productId);

                // Consumption runs after delivery in the same callback; if it fails,
                // consumePurchase only logs it and the reward stays granted.
                consumePurchase(purchaseToken);
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "订单验证失败: " + error);
            }
        });
    }


    /**
     * 生成透传参数
     */
    private String generatePayload() {
        // Appends the current milliseconds, so two calls even one millisecond apart produce
        // different payloads.
        return "user123_" + System.currentTimeMillis(); // 示例：用户ID + 时间戳
    }

    /**
     * 验证订单（需服务器实现），目前直接回调成功
     */
    private void verifyWithServer(String purchaseToken, VerifyCallback callback) {
        // Calls back synchronously, so verifyAndConsume both grants and starts consumption before
        // this method returns.
        callback.onSuccess();
    }

    /**
     * 发放商品：通知Unity
     */
    private void grantUserRewards(String productId) {
        Log.i(TAG, "发放商品成功");
        UnityPlayerActivity.UnityCallBack(productId);
    }

    /**
     * 恢复未消耗订单（可选，用于处理意外）
     */
    public void checkUnconsumedPurchases() {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(0); // 消耗型

        mIapClient.obtainOwnedPurchases(req).addOnSuccessListener(result -> {
            // Consumes each leftover token without calling UnityCallBack, so no reward is
            // delivered from here; an entry that fails to parse is logged and skipped.
            for (String purchaseData : result.getInAppPurchaseDataList()) {
                try {
                    consumePurchase(new JSONObject(purchaseData).getString("purchaseToken"));
                } catch (JSONException e) {
                    Log.e(TAG, "JSON 解析错误: " + e.getMessage());
                }
            }
        });
    }

    // 消耗商品
    private void consumePurchase(String purchaseToken) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        // Asynchronous; the outcome shows only in one of the two log lines.
        mIapClient.consumeOwnedPurchase(req)
                .addOnSuccessListener(result -> Log.i(TAG, "消耗成功"))
                .addOnFailureListener(e -> Log.e(TAG, "消耗失败: " + e.getMessage()));
    }

    /**
     * Implemented anonymously in both managers' verifyAndConsume; their verifyWithServer methods
     * only ever invoke onSuccess.
     */
    public interface VerifyCallback {
        void onSuccess();
        void onFailure(String error);
    }
}
