/*
 * Runs an HMS IAP purchase from product lookup to reward delivery in Unity, with every request but
 * one going through the IapClient built in the constructor. queryProductInfo looks up the product
 * and, only when at least one product comes back, calls startPurchase. startPurchase passes the
 * resulting purchase intent to handlePurchaseIntentResult, which opens the payment page under
 * REQUEST_CODE_PURCHASE. The hosting Activity must forward its activity results to
 * handlePurchaseResult, which parses the purchase JSON and passes the token and product ID to
 * verifyAndConsume, ending in UnityPlayerActivity.UnityCallBack. checkUnconsumedPurchases and
 * HWOwnedPurchasesReq re-read owned purchases of price type 1 and deliver them again.
 * consumePurchase is a separate public call, and every method returns void, so failures are only
 * logged or ignored.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiIAPManager {

    private static final String TAG = "zzzzzzzzzzzzzzzzz";
    /**
     * Built once from the constructor's Activity; every request except the one in
     * HWOwnedPurchasesReq goes through this client.
     */
    private IapClient mIapClient;
    /**
     * Host that launches the payment page; its activity results must be passed on to
     * handlePurchaseResult for a purchase to complete.
     */
    private Activity mActivity;
    /**
     * Shared by startResolutionForResult and the check in handlePurchaseResult; if the two values
     * differed, completed payments would be ignored.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;

    public HuaweiIAPManager(Activity activity) {
        this.mActivity = activity;
        this.mIapClient = Iap.getIapClient(activity);
    }

    /**
     * 查询商品信息
     *
     * @param productId   商品ID
     * @param priceType   0: 消耗品 1: 非消耗品 2: 订阅
     */
    public void queryProductInfo(String productId, int priceType) {
        Log.e(TAG, "queryProductInfo: " + productId);
        List<String> productList = new ArrayList<>();
        productList.add(productId); // 商品ID
        Log.e(TAG, "queryProductInfo: 1" + productList);
        ProductInfoReq productInfoReq = new ProductInfoReq();
        productInfoReq.setProductIds(productList);
        Log.e(TAG, "queryProductInfo2: " + productInfoReq);
        productInfoReq.setPriceType(priceType); //0:消耗型

        // The query is asynchronous: this method returns at once, and the purchase starts only
        // from the success listener.
        Task<ProductInfoResult> task = mIapClient.obtainProductInfo(productInfoReq);
        task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                // 商品查询成功
                Log.e(TAG, "onSuccess: 3" + result);

                // A null or empty list means no product matched; no purchase starts and nothing is
                // logged beyond the raw result.
                if (result.getProductInfoList() != null && !result.getProductInfoList().isEmpty()) {
                    ProductInfo product = result.getProductInfoList().get(0);
                    Log.e(TAG, "商品价格: " + product.getPrice());
                    // productId and priceType are captured from the outer call, so the purchase
                    // uses exactly the values that were queried.
                    startPurchase(productId, priceType); // 确保在结果中再调用此方法
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // 商品查询失败
                Log.e(TAG, "查询商品失败: " + e.getMessage());

            }
        });
    }

    /**
     * 发起支付请求
     * @param productId 商品ID
     * @param priceType 0: 消耗品 1: 非消耗品 2: 订阅
     */
    public void startPurchase(String productId, int priceType) {
        Log.e(TAG, "startPurchase: ");
        // 创建支付请求
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(priceType); // 0: 消耗品 1: 非消耗品 2: 订阅
        // A constant, so every purchase carries the same payload.
        req.setDeveloperPayload("your_custom_data");
        // 发起支付
        Task<PurchaseIntentResult> purchaseTask = mIapClient.createPurchaseIntent(req);
        purchaseTask.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                // 处理支付结果
                Log.e(TAG, "onSuccess: " + result);
                handlePurchaseIntentResult(result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "发起支付失败: " + e.getMessage());
            }
        });
    }

    /**
     * 处理支付结果
     */
    private void handlePurchaseIntentResult(PurchaseIntentResult result) {
        // 解析支付结果
        Log.e(TAG, "handlePurchaseIntentResult: " + result);
        Status status = result.getStatus();

        Log.e(TAG, "handlePurchaseIntentResult: " + status);

        // A resolution is the payment page to show; without one, only the status code is logged
        // and the flow stops here.
        if (status.hasResolution()) {
            try {
                // 调起支付页面
                Log.e(TAG, "handlePurchaseIntentResult: " + status);

                // Launches the page through mActivity; the outcome arrives later as an activity
                // result with request code 1001.
                status.startResolutionForResult(mActivity, REQUEST_CODE_PURCHASE);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "调起支付页面失败: " + e.getMessage());
            }
        } else {
            Log.e(TAG, "支付状态异常: " + status.getStatusCode());
        }
    }

    /**
     * 处理支付结果
     */
    public void handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code or with no data are skipped, so the host can forward
        // every activity result here.
        if (requestCode == REQUEST_CODE_PURCHASE && data != null) {
            // 解析支付结果
            PurchaseResultInfo purchaseResult =
                    mIapClient.parsePurchaseResultInfoFromIntent(data);
            // Branches on the IAP return code parsed from the intent; for example, 60000 only logs
            // a cancellation, while 0 leads on to delivery.
            switch (purchaseResult.getReturnCode()) {
                case 0: // 支付成功
                    try {
                        // The purchase data is a JSON string; getString throws JSONException if
                        // purchaseToken or productId is missing, and then nothing is delivered.
                        JSONObject jsonObject = new JSONObject(purchaseResult.getInAppPurchaseData());
                        verifyAndConsume(jsonObject.getString("purchaseToken"), jsonObject.getString("productId"));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON 解析失败", e);
                    }
                    break;
                case 60000: // 用户取消支付
                    Log.i(TAG, "用户取消支付");
                    break;
                case -1: // 支付失败
                    Log.e(TAG, "支付失败: " + purchaseResult.getErrMsg());
                    break;
                default:
                    Log.e(TAG, "未知支付状态: " + purchaseResult.getReturnCode());
            }
        }
    }

    /**
     * 记录订单验证Token
     */
    private void verifyPurchaseWithServer(String purchaseToken) {
        Log.i(TAG, "订单验证Token: " + purchaseToken);

    }

    // 未实际验证，直接回调成功
    private void verifyWithServer(String purchaseToken, HuaweiIAPManagerXH.VerifyCallback callback) {
        // Runs synchronously, before verifyWithServer returns, so a caller's onFailure branch is
        // never reached through this method.
        callback.onSuccess();

    }

    /**
     * 验证并发放商品
     */
    public void verifyAndConsume(String purchaseToken, String productID) {
        // 1. 调用服务器验证
        verifyWithServer(purchaseToken, new HuaweiIAPManagerXH.VerifyCallback() {
            @Override
            public void onSuccess() {
                // 2. 验证成功才发放奖励
                Log.e(TAG, "onSuccess: 验证并消耗商品"+ productID + "            " + purchaseToken);
                // The token is only logged; consuming it is left to a separate consumePurchase
                // call.
                grantUserRewards(productID);
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "订单验证失败: " + error);
            }
        });
    }

    // 通知Unity发放商品
    private void grantUserRewards(String productID) {
        Log.e(TAG, "发放商品成功");
        // Called through the class name, so delivery does not depend on mActivity.
        UnityPlayerActivity.UnityCallBack(productID);
    }

    // 消耗商品
    public void consumePurchase(String purchaseToken) {
        // Checked before any request is built; a null or empty token returns without contacting
        // the IAP service.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            Log.e(TAG, "错误：purchaseToken 为空");
            return;
        }

        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);

        mIapClient.consumeOwnedPurchase(req)
                .addOnSuccessListener(result -> {
                    Log.i(TAG, "消耗成功");
                })
                .addOnFailureListener(e -> {
                    // Only ApiException failures are logged; any other exception type is dropped
                    // without a log.
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        int statusCode = apiException.getStatusCode();
                        Log.e(TAG, "错误码: " + statusCode + ", 错误信息: " + e.getMessage());

                        // The log treats 60001 as a bad request and points to the token or price
                        // type.
                        if (statusCode == 60001) {
                            Log.e(TAG, "参数错误，请检查 purchaseToken 和 PriceType");
                        }
                    }
                });
    }

    public void checkUnconsumedPurchases() {
        Log.e(TAG, "checkUnconsumedPurchases: 查询未消耗的订单");
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        // Price type 1, per the priceType note on queryProductInfo, so only purchases of that type
        // are listed.
        req.setPriceType(1);

        mIapClient.obtainOwnedPurchases(req)
                .addOnSuccessListener(result -> {
                    List<String> items = result.getInAppPurchaseDataList(); // 订单数据
                    Log.e(TAG, "checkUnconsumedPurchases: " + items);
                    // An empty list leaves nothing to redeliver; each entry is parsed on its own,
                    // so one bad JSON string does not stop the rest.
                    if (!items.isEmpty()) {
                        // 存在未消耗订单，自动处理
                        Log.e(TAG, "存在未消耗的订单，自动处理...");
                        for (String purchaseData : items) {
                            Log.e(TAG, "存在未消耗的订单" + purchaseData);
                            try {
                                JSONObject jsonObject = new JSONObject(purchaseData); // 解析 JSON 数据
                                String purchaseToken = jsonObject.getString("purchaseToken");
                                String productID = jsonObject.getString("productId");

                                // Takes the same path as a fresh payment, so each listed purchase
                                // triggers UnityCallBack again on every run of this method.
                                verifyAndConsume(purchaseToken, productID);

                            } catch (JSONException e) {
                                Log.e(TAG, "JSON 解析失败", e);
                            }
                        }
                    }
                });
    }

    /**
     * Repeats the owned-purchase lookup with a client built from UnityPlayerActivity.mActivity
     * instead of mIapClient, and grants each listed purchase directly, skipping the verify step.
     */
    public void HWOwnedPurchasesReq() {
        Log.e(TAG, "HWOwnedPurchasesReq: 补单");
        //0:消耗型商品；1:非消耗型商品；2:订阅商品
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(1);
        Iap.getIapClient(UnityPlayerActivity.mActivity)
                .obtainOwnedPurchases(req)
                .addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        if (result != null && result.getInAppPurchaseDataList() != null) {
                            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                                String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                                // Relies on the signature list lining up index by index with the
                                // data list; a shorter signature list throws
                                // IndexOutOfBoundsException inside the listener.
                                String inAppSignature = result.getInAppSignature().get(i);
                                // 获取已购商品和签名信息并发货
                                Log.e(TAG, "onSuccess: inAppPurchaseData           " +inAppPurchaseData);
                                Log.e(TAG, "onSuccess: inAppSignature           " +inAppSignature);
                                try {
                                    // InAppPurchaseData parses the JSON string; a parse failure
                                    // skips only this entry and writes no log.
                                    InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                                    // 无论是消耗型商品、非消耗型商品还是订阅型商品，商品信息都可以从 inAppPurchaseDataBean 中获取
                                    int purchaseState = inAppPurchaseDataBean.getPurchaseState();
                                    String productId = inAppPurchaseDataBean.getProductId();
                                    // Granted whatever the purchaseState is; the state is read
                                    // only for the log below.
                                    grantUserRewards(productId);

                                    Log.e(TAG, "onSuccess: purchaseState" + purchaseState);

                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;
                            Status status = apiException.getStatus();
                            int returnCode = apiException.getStatusCode();

                        }
                    }
                });
    }
}
