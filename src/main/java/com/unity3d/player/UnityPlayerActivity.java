/*
 * Connects the game scripts to the purchase manager. Creating the activity publishes it in the
 * static mActivity and builds its manager, and each activity result goes to that manager.
 * UnityCallBack passes a granted product ID to the HuaweiIAP game object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 游戏入口：Unity 脚本通过 mActivity 调用 mIAPManager，购买结果通过 UnityCallBack 交给 Unity
 */
public class UnityPlayerActivity extends Activity {

    public static UnityPlayerActivity mActivity;
    public HuaweiIAPManager mIAPManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mIAPManager = new HuaweiIAPManager(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No request code is filtered here; the manager receives every result this activity gets.
        mIAPManager.handlePurchaseResult(requestCode, resultCode, data);
    }

    // 把商品ID交给 Unity 发放
    public static void UnityCallBack(String productID) {
        UnityPlayer.UnitySendMessage("HuaweiIAP", "UnityCallBack", productID);
    }
}
