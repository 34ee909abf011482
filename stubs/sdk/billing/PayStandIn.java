// Billing stand-in for the Alipay and WeChat Pay SDKs: no money moves and every payment answers "not paid / cancelled",
// except the one payment right after a test's own call to succeedNextPayment().
package billing;

import android.util.Log;

public final class PayStandIn {
    private static boolean succeedNext;

    private PayStandIn() {
    }

    /** For tests only: the next payment, and only that one, is paid. */
    public static synchronized void succeedNextPayment() {
        succeedNext = true;
    }

    /** Takes an order and tells whether it was paid. */
    public static synchronized boolean pay(String order) {
        boolean paid = succeedNext;
        succeedNext = false;
        Log.i("PayStandIn", (paid ? "paid: " : "not paid: ") + order);
        return paid;
    }
}
