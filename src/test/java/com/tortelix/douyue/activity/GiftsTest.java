/*
 * Tests sending gifts from the gift screen and listing who sent gifts. openGifts opens the screen
 * for a recipient and waits until all four gifts are loaded into the grid. gold and giftsReceived
 * ask the server directly, so the checks cover balances and records, not just the screen. The
 * numbers: user 1002 starts with 50 gold, gift id 1 (the rose) costs 10, and the bear costs 99.
 * User 1004 starts with 500. A gift either sends at once, asks for confirmation, or is refused for
 * lack of gold.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class GiftsTest extends AppTest {

	private GiftActivty openGifts(int to) throws Exception {
		GiftActivty gifts = Robolectric.buildActivity(GiftActivty.class, new Intent().putExtra("intent_pesonid", to)).setup().get();
		waitFor(() -> ((GridView) gifts.findViewById(R.id.gv_gift)).getCount() == 4);
		return gifts;
	}

	private int gold(int user) throws Exception {
		// The balance comes back as a string in the "ext" field of the gift list reply and is
		// parsed to an int.
		return Integer.parseInt(post("DYGetGiftList.ashx", signed(user)).getString("ext"));
	}

	private int giftsReceived(int user) throws Exception {
		return post("DYGetGiftGiveMe.ashx", signed(user)).getJSONArray("result").length();
	}

	@Test
	public void sendGiftsWithinTheBalanceConfirmingThoseThatAsk() throws Exception {
		signIn("13800000002"); // Mia, 50 gold
		saveUpdateState(1002);
		GiftActivty gifts = openGifts(1001);
		assertEquals(gifts.getString(R.string.my_gold_with_count, "50"), ((TextView) gifts.findViewById(R.id.tv_my_gold)).getText().toString());
		GridView grid = gifts.findViewById(R.id.gv_gift);

		// Position 2 costs 99 against a balance of 50, so a dialog pointing to the gold center is
		// shown and nothing is sent.
		grid.performItemClick(null, 2, 0); // a 99 gold bear: too dear
		AlertDialog shortOfGold = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not enough gold: top up in the gold center", shadowOf(shortOfGold).getMessage().toString());
		shortOfGold.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // get_it
		waitFor(() -> !shortOfGold.isShowing());

		TextView getGold = gifts.findViewById(R.id.tv_get_gold);
		assertEquals("How to get gold", getGold.getText().toString());
		getGold.performClick(); // how to get gold: go to the gold center, which reloads the balance on return
		// The dialog's confirm opens the gold center for result, and returning from it makes the
		// screen reload the balance.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm1).performClick();
		Intent goldCenter = shadowOf(gifts).getNextStartedActivityForResult().intent;
		assertEquals(GoldCenterActivity.class.getName(), goldCenter.getComponent().getClassName());
		Map<String, String> p = signed(1002);
		p.put("personid", "1004");
		p.put("giftid", "1");
		post("DYAddGiftPerson.ashx", p); // the balance changes meanwhile: 40
		shadowOf(gifts).receiveResult(goldCenter, Activity.RESULT_OK, null);
		// The screen must show the server's new balance (50 - 10 = 40), not the 50 it showed
		// before.
		waitFor(() -> ((TextView) gifts.findViewById(R.id.tv_my_gold)).getText().toString().equals(gifts.getString(R.string.my_gold_with_count, "40")));

		// 10 gold is within the balance of 40, so the rose is sent without a dialog and the screen
		// finishes.
		grid.performItemClick(null, 0, 0); // a 10 gold rose goes at once
		waitFor(gifts::isFinishing);
		assertEquals("Gift sent", ShadowToast.getTextOfLatestToast());
		// 40 - 10 leaves 30, and user 1001 now has one gift on record.
		assertEquals(30, gold(1002));
		assertEquals(1, giftsReceived(1001));

		signIn("13800000004"); // Leo, 500 gold
		GiftActivty leos = openGifts(1001);
		GridView leosGrid = leos.findViewById(R.id.gv_gift);
		// With 500 gold the bear is affordable, but it asks first. Declining sends nothing;
		// accepting sends it, leaving 500 - 99 = 401, and user 1001 has two gifts.
		leosGrid.performItemClick(null, 2, 0); // the bear asks first
		AlertDialog wish = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send a teddy bear for 99 gold?", shadowOf(wish).getMessage().toString());
		wish.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		leosGrid.performItemClick(null, 2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(leos::isFinishing);
		assertEquals(401, gold(1004));
		assertEquals(2, giftsReceived(1001));
	}

	/**
	 * User 1002 sends one gift before user 1001 signs in. Loading more must not add the same giver
	 * again, so one row is left after the header and footer are subtracted, and tapping it opens
	 * user 1002's profile.
	 */
	@Test
	public void whoGaveMeGiftsListsEachGiverOnceAndOpensTheirProfile() throws Exception {
		signIn("13800000002");
		Map<String, String> p = signed(1002);
		p.put("personid", "1001");
		p.put("giftid", "1");
		post("DYAddGiftPerson.ashx", p);

		signIn("13800000001");
		ReceiveOrGiveGiftActivty received = Robolectric.buildActivity(ReceiveOrGiveGiftActivty.class).setup().get();
		ListView list = received.findViewById(R.id.lv_receive_gift);
		// More than one child means a row is bound below the header, not just the header.
		waitFor(() -> list.getChildCount() > 1);
		assertEquals(View.GONE, received.findViewById(R.id.ll_empty_content).getVisibility());
		loadMore(received, list);
		assertEquals(1, ((ListView) list).getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent profile = shadowOf(received).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1002, profile.getIntExtra("intent_pesonid", 0));
	}
}
