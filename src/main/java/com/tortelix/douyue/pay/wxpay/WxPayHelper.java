/*
 * Builds a key=value order string and passes it to PayStandIn.pay. On success, the static callback
 * is told, whatever it holds at that moment.
 */
package com.tortelix.douyue.pay.wxpay;

import android.app.Activity;

import billing.PayStandIn;

/**
 * WeChat Pay payment of one order. The callback is static because WeChat answers apart from the screen that paid;
 * it hears, on the main thread, only of a paid order. Not paid or cancelled leaves the screen as it is.
 */
public class WxPayHelper {

    public interface PayCallback {
        void onPaySuccess();
    }

    /**
     * Shared by all instances, so the last setPayCallback receives every later success.
     */
    private static PayCallback callback;
    private final Activity activity;
    private final String order;

    // The order goes to the payment SDK unsigned: the billing stand-in checks no signature, so the key is not used.
    public WxPayHelper(Activity activity, String partnerId, String key, String body, String orderId, String totalFen,
                       boolean unused) {
        this.activity = activity;
        // Unlike the Alipay order, values are not quoted. For example, orderId 42 and totalFen 990
        // give ...&out_trade_no=42&total_fee=990.
        this.order = "mch_id=" + partnerId + "&body=" + body + "&out_trade_no=" + orderId + "&total_fee=" + totalFen;
    }

    public static void setPayCallback(PayCallback payCallback) {
        callback = payCallback;
    }

    public void pay() {
        PayStandIn.pay(activity, order, new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onPaySuccess();
            }
        });
    }
}
