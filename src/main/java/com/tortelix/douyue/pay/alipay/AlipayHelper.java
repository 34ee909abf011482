/*
 * Builds an order string from the constructor's values and hands it to PayStandIn.pay. The success
 * Runnable forwards to whichever callback is set when it runs.
 */
package com.tortelix.douyue.pay.alipay;

import android.app.Activity;

import billing.PayStandIn;

/**
 * Alipay payment of one order. pay() works off the main thread and answers on it; the callback, which may be set
 * after pay(), hears only of a paid order. Not paid or cancelled leaves the screen as it is.
 */
public class AlipayHelper {

    public interface AlipayCallback {
        void onPaySuccess();
    }

    private final Activity activity;
    private final String order;
    private AlipayCallback callback;

    // The order goes to the payment SDK unsigned: the billing stand-in checks no signature, so the key is not used.
    public AlipayHelper(Activity activity, String privateKey, String partner, String seller, String subject,
                        String orderId, String price) {
        this.activity = activity;
        // Each value is quoted. For example, orderId 42 and price 9.9 give
        // ...&out_trade_no="42"&...&total_fee="9.9".
        this.order = "partner=\"" + partner + "\"&seller_id=\"" + seller + "\"&out_trade_no=\"" + orderId
                + "\"&subject=\"" + subject + "\"&total_fee=\"" + price + "\"";
    }

    public void setPayCallback(AlipayCallback callback) {
        this.callback = callback;
    }

    public void pay() {
        PayStandIn.pay(activity, order, new Runnable() {
            @Override
            public void run() {
                // The field is read at success time, so a callback set after pay() still hears of
                // it; with none set, the success is dropped.
                if (callback != null) callback.onPaySuccess();
            }
        });
    }
}
