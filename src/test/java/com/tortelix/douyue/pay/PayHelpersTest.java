/*
 * Checks that the Alipay and WeChat helpers reach their callbacks only after
 * PayStandIn.succeedNextPayment, and that each success is used once. paid counts the callbacks,
 * and settle() lets the main looper run before it compares the counts.
 */
package com.tortelix.douyue.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tortelix.douyue.pay.alipay.AlipayHelper;
import com.tortelix.douyue.pay.wxpay.WxPayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import billing.PayStandIn;

@RunWith(RobolectricTestRunner.class)
public class PayHelpersTest {
    /**
     * Index 0 counts Alipay callbacks and index 1 counts WeChat ones.
     */
    private final int[] paid = new int[2];

    @Test
    public void unpaidByDefaultAndOnlyTheTestSetPaymentReachesItsCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The WeChat callback is static, so it is set once for every helper.
        WxPayHelper.setPayCallback(() -> paid[1]++);
        alipay(activity);
        new WxPayHelper(activity, "mch", "key", "VIP", "o2", "3000", true).pay();
        // Neither helper pays without succeedNextPayment.
        settle(new int[]{0, 0});

        PayStandIn.succeedNextPayment();
        alipay(activity);
        // One success pays only the next Alipay call.
        settle(new int[]{1, 0});

        PayStandIn.succeedNextPayment();
        new WxPayHelper(activity, "mch", "key", "VIP", "o3", "3000", true).pay();
        settle(new int[]{1, 1});
        alipay(activity); // the success was used up
        settle(new int[]{1, 1});
    }

    private void alipay(Activity activity) {
        // The result arrives through the main looper after pay() returns, which is why a callback
        // set afterwards is still reached.
        AlipayHelper helper = new AlipayHelper(activity, "", "partner", "seller", "VIP", "o1", "30");
        helper.pay();
        helper.setPayCallback(() -> paid[0]++); // set after pay(), as the screens do
    }

    private void settle(int[] expected) throws InterruptedException {
        // Thirty rounds of a 20 ms sleep and a main-looper idle give the helpers about 600 ms to
        // answer before the counts are compared.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(expected, paid);
    }
}
