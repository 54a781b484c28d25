// Stand-in for Huawei's IAP kit (a billing service, not served here): only what this project calls.
package com.huawei.hms.iap;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The store, one in memory for the whole process. {@link #open} fills its catalogue; its payment page
 * ({@link #answerPage}) answers unpaid unless a test's own call to {@link #markPaid} says otherwise.
 */
public class IapClient {
    /**
     * All state is static and shared by every client here, while the real kit keeps purchases with
     * the store's servers.
     */
    private static final Map<String, ProductInfo> catalogue = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();

    /** The store offers these products; nothing is paid or owned. */
    public static void open(ProductInfo... products) {
        catalogue.clear();
        paid.clear();
        owned.clear();
        for (ProductInfo product : products) {
            catalogue.put(product.getProductId(), product);
        }
    }

    /** For tests alone: the payment page answers paid for this product. */
    public static void markPaid(String productId) {
        paid.add(productId);
    }

    /** The payment page's answer, as the data it returns to the activity that opened it. */
    public static Intent answerPage(Intent page) {
        String productId = page.getStringExtra("productId");
        if (!paid.contains(productId)) {
            return new Intent().putExtra("returnCode", 60000).putExtra("errMsg", "cancelled");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("productId", productId);
        data.put("purchaseToken", UUID.randomUUID().toString());
        data.put("purchaseState", 0);
        data.put("kind", page.getIntExtra("priceType", 0));
        data.put("developerPayload", page.getStringExtra("developerPayload"));
        JSONObject purchase = new JSONObject(data);
        owned.put(purchase.optString("purchaseToken"), purchase);
        return new Intent().putExtra("returnCode", 0).putExtra("inAppPurchaseData", purchase.toString());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (String productId : req.getProductIds()) {
            if (TextUtils.isEmpty(productId)) {
                return failed(60001, "empty product id");
            }
            ProductInfo product = catalogue.get(productId);
            if (product != null && product.getPriceType() == req.getPriceType()) {
                found.add(product);
            }
        }
        return new Task<>(new ProductInfoResult(found), null);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        ProductInfo product = catalogue.get(req.getProductId());
        if (product == null || product.getPriceType() != req.getPriceType()) {
            return failed(60001, "no such product: " + req.getProductId());
        }
        Intent page = new Intent("com.huawei.hms.iap.PAY")
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType())
                .putExtra("developerPayload", req.getDeveloperPayload());
        return new Task<>(new PurchaseIntentResult(new Status(0, page)), null);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(data.getIntExtra("returnCode", -1),
                data.getStringExtra("errMsg"), data.getStringExtra("inAppPurchaseData"));
    }

    public Task<Void> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        if (owned.remove(req.getPurchaseToken()) == null) {
            return failed(60001, "not owned: " + req.getPurchaseToken());
        }
        return new Task<>(null, null);
    }

    /** Owned purchases of the request's price type, each with a digest standing in for its signature. */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (purchase.optInt("kind") == req.getPriceType()) {
                data.add(purchase.toString());
                signatures.add(Integer.toHexString(purchase.toString().hashCode()));
            }
        }
        return new Task<>(new OwnedPurchasesResult(data, signatures), null);
    }

    private static <T> Task<T> failed(int statusCode, String message) {
        return new Task<>(null, new IapApiException(statusCode, message));
    }
}
