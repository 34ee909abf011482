// Billing stand-in for the Alipay and WeChat Pay SDKs: no money moves and every payment answers "not paid / cancelled",
// except the one payment right after a test's own call to succeedNextPayment().
package billing;

import android.app.Activity;
import android.util.Log;

public final class PayStandIn {
    private static boolean succeedNext;

    private PayStandIn() {
    }

    /** For tests only: the next payment, and only that one, is paid. */
    public static synchronized void succeedNextPayment() {
        succeedNext = true;
    }

    /** Takes an order off the main thread; onPaid runs on the activity's main thread only if it was paid. */
    public static void pay(final Activity activity, final String order, final Runnable onPaid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean paid;
                synchronized (PayStandIn.class) {
                    paid = succeedNext;
                    succeedNext = false;
                }
                Log.i("PayStandIn", (paid ? "paid: " : "not paid: ") + order);
                if (paid) activity.runOnUiThread(onPaid);
            }
        }).start();
    }
}
