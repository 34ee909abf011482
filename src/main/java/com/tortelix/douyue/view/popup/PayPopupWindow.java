/*
 * Inflates popup_pay and routes clicks on ll_alipay and ll_wxpay to the listener, which checks the
 * id of the clicked view.
 */
package com.tortelix.douyue.view.popup;

import android.content.Context;
import android.view.View;

import com.tortelix.douyue.R;

/**
 * Pay with Alipay (ll_alipay) or WeChat (ll_wxpay).
 */
public class PayPopupWindow extends BottomPopupWindow {

    public PayPopupWindow(Context context, View.OnClickListener listener) {
        super(context, R.layout.popup_pay, listener, R.id.ll_alipay, R.id.ll_wxpay);
    }
}
