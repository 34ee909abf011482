/*
 * Buys VIP plans and gold packages through the two pay ways in the popup and reads each order back
 * from the PayStandIn log tag, whose lines start with "paid" or "not paid". pay() clicks a way and
 * waits for a new line, and lastOrder() reads the newest one. Without
 * PayStandIn.succeedNextPayment the order is logged as not paid and no toast appears. After it,
 * the order is logged as paid, the screen shows pay_success and sets RESULT_OK.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import billing.PayStandIn;

public class VipGoldTest extends AppTest {

	/** Chooses a way to pay in the popup just opened and waits until the billing stand-in has answered. */
	private void pay(int way) throws Exception {
		// Counting the lines first lets the wait spot the line this click adds, even when earlier
		// orders are already logged.
		int before = ShadowLog.getLogsForTag("PayStandIn").size();
		// The popup is the one that the pay button or the list click just opened.
		PopupWindow popup = shadowOf((Application) context).getLatestPopupWindow();
		popup.getContentView().findViewById(way).performClick();
		waitFor(() -> ShadowLog.getLogsForTag("PayStandIn").size() > before);
		Thread.sleep(100);
		waitFor(() -> true);
	}

	private String lastOrder() {
		// The newest line under the tag holds the summary of the order just placed.
		return ShadowLog.getLogsForTag("PayStandIn").get(ShadowLog.getLogsForTag("PayStandIn").size() - 1).msg;
	}

	@Test
	public void buyTheChosenVipPlanWhichIsPaidOnlyWhenTheTestSaysSo() throws Exception {
		signIn("13800000002");
		VipCenterActivity vip = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
		waitFor(() -> vip.findViewById(R.id.tv_pay).isShown());
		ListView plans = vip.findViewById(R.id.lv_vipcenter);
		// Position 0 is the list header, so position 2 is the second plan.
		plans.performItemClick(plans.getChildAt(2), 2, 0); // the second plan, under the header

		vip.findViewById(R.id.tv_pay).performClick();
		pay(R.id.ll_alipay);
		// The plan's price of 78 appears quoted in the Alipay order.
		assertTrue(lastOrder(), lastOrder().startsWith("not paid") && lastOrder().contains("VIP 3 months") && lastOrder().contains("\"78\""));
		assertNull(ShadowToast.getLatestToast());
		assertNotEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());

		PayStandIn.succeedNextPayment();
		vip.findViewById(R.id.tv_pay).performClick();
		pay(R.id.ll_wxpay);
		// The wx order states the same 78 as total_fee=7800, in hundredths.
		assertTrue(lastOrder(), lastOrder().startsWith("paid") && lastOrder().contains("total_fee=7800"));
		assertEquals(vip.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());

		// An order the server refuses shows its reason (here a request the server cannot verify).
		String secret = AppConfig.SIGN_SECRET;
		// Signing with another secret makes the server refuse the order; the finally restores the
		// static secret so later requests sign correctly.
		AppConfig.SIGN_SECRET = "other";
		try {
			vip.findViewById(R.id.tv_pay).performClick();
			shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.ll_alipay).performClick();
			waitFor(() -> "Bad request token".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			AppConfig.SIGN_SECRET = secret;
		}
	}

	@Test
	public void buyGoldFromTheListAndSeeTheBalance() throws Exception {
		signIn("13800000002"); // 50 gold
		GoldCenterActivity gold = Robolectric.buildActivity(GoldCenterActivity.class).setup().get();
		TextView mine = gold.findViewById(R.id.tv_my_gold);
		waitFor(() -> "50".equals(mine.getText().toString()));
		ListView packages = gold.findViewById(R.id.lv_gold_center);
		packages.performItemClick(packages.getChildAt(0), 0, 0); // the header: no popup
		assertNull(shadowOf((Application) context).getLatestPopupWindow());

		// Position 1 is the first package, 60 gold, paid by wx and left unpaid.
		packages.performItemClick(packages.getChildAt(1), 1, 0);
		pay(R.id.ll_wxpay);
		assertTrue(lastOrder(), lastOrder().startsWith("not paid") && lastOrder().contains("60 gold"));
		assertNull(ShadowToast.getLatestToast());

		PayStandIn.succeedNextPayment();
		// Position 3, the 1000 gold package, is paid because succeedNextPayment came first.
		packages.performItemClick(packages.getChildAt(3), 3, 0);
		pay(R.id.ll_alipay);
		assertTrue(lastOrder(), lastOrder().startsWith("paid") && lastOrder().contains("1000 gold"));
		assertEquals(gold.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(gold).getResultCode());
	}
}
