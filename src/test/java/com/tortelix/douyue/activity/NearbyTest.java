/*
 * Exercises the nearby list and the paid top slots in its header strip, using users 1001 to 1005
 * seeded on the test server with names, places and gold. Lists are read with names(), and actions
 * by other accounts are posted straight to the API with signed() or postAs(), so the screen's next
 * reload sees them. Screens opened for a result are checked by class, request code and extras, and
 * results go back through receiveResult or a fragment's onActivityResult. The tests also cover
 * falling back to the user's province without a location, and the four-tab pager version of the
 * list.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.douyue.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class NearbyTest extends ScreensBase {

	@Test
	public void nearbyListsOthersNearestFirstAndTheStripSellsATopSlot() throws Exception {
		signIn("13800000001"); // Lily: located in Beijing, 200 gold
		NearbyActivity nearby = open(NearbyActivity.class, null);
		ListView list = nearby.findViewById(R.id.lv_nearby);
		waitFor(() -> names(list).size() > 0);
		assertEquals(Arrays.asList("Mia", "Leo", "Zoe", "Max"), names(list));
		// Adapter positions run two ahead of names(): position 1 is the strip header, so Mia is 2,
		// Leo 3 and Zoe 4.
		View leoRow = list.getAdapter().getView(3, null, list);
		assertEquals(View.VISIBLE, leoRow.findViewById(R.id.iv_member_vip).getVisibility());
		assertEquals(View.GONE, leoRow.findViewById(R.id.iv_certification).getVisibility());
		assertTrue(text(leoRow, R.id.tv_distance).endsWith("km"));
		// Position 4 is Zoe, the one row here with the certification mark.
		assertEquals(View.VISIBLE, list.getAdapter().getView(4, null, list).findViewById(R.id.iv_certification).getVisibility());
		list.performItemClick(leoRow, 1, 0); // the header row
		assertNull(shadowOf(nearby).peekNextStartedActivity());
		// Position 3 opens Leo's profile, id 1004, for a result with request code 117.
		list.performItemClick(leoRow, 3, 0);
		IntentForResult profile = shadowOf(nearby).getNextStartedActivityForResult();
		assertEquals(UserInfoActivity.class.getName(), profile.intent.getComponent().getClassName());
		assertEquals(1004, profile.intent.getIntExtra("intent_pesonid", 0));
		assertEquals(117, profile.requestCode);

		// The strip: "recommend myself", then the men on top (Max) for her.
		View header = list.getAdapter().getView(1, null, list);
		LinearLayout strip = header.findViewById(R.id.llv_recommend);
		// The strip fills after the list does, so the test waits for its two children.
		waitFor(() -> strip.getChildCount() == 2);
		assertEquals(View.VISIBLE, header.findViewById(R.id.hsv_recommend).getVisibility());
		assertEquals(nearby.getString(R.string.str_recomend_myself), text(strip.getChildAt(0), R.id.tv_nickname));
		assertEquals("Max", text(strip.getChildAt(1), R.id.tv_nickname));
		strip.getChildAt(1).performClick();
		assertEquals(1005, shadowOf(nearby).getNextStartedActivity().getIntExtra("intent_pesonid", 0));
		// The first child opens RecommendMyselfActivity for result 116; that intent is reused both
		// to open the screen and to return its result.
		strip.getChildAt(0).performClick();
		IntentForResult recommend = shadowOf(nearby).getNextStartedActivityForResult();
		assertEquals(116, recommend.requestCode);

		RecommendMyselfActivity buy = open(RecommendMyselfActivity.class, recommend.intent);
		GridView grid = buy.findViewById(R.id.gv_gifttop);
		waitFor(() -> grid.getCount() == 2);
		// Grid position 1 is the one-day slot at 200 gold, exactly the 200 this account holds.
		View day = grid.getAdapter().getView(1, null, grid);
		assertEquals("1 day on top", text(day, R.id.tv_title));
		assertEquals("200 gold", text(day, R.id.tv_goldcount));
		grid.performItemClick(day, 1, 0); // costs all she has: allowed
		AlertDialog confirm = nextDialog(null);
		assertTrue(shadowOf(confirm).getMessage().toString().contains("1 day on top"));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		waitFor(buy::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
		// "ext" from DYGetGiftTop is the gold left: 200 minus 200 is 0. The third test shows an
		// untouched 50-gold account still reading 50.
		assertEquals(0, post("DYGetGiftTop.ashx", signed(1001)).getInt("ext"));
		Map<String, String> leo = signed(1004);
		leo.put("giftid", "1");
		post("DYAddGiftTop.ashx", leo); // meanwhile Leo goes on top too
		// Returning RESULT_OK makes Nearby reload the strip, which now has three children, with
		// Leo's slot first after the self cell.
		shadowOf(nearby).receiveResult(recommend.intent, Activity.RESULT_OK, null);
		waitFor(() -> strip.getChildCount() == 3);
		assertEquals("Leo", text(strip.getChildAt(1), R.id.tv_nickname));
		assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.iv_recommend_stroke).getVisibility()); // his slot's colour
		assertEquals(View.INVISIBLE, strip.getChildAt(2).findViewById(R.id.iv_recommend_stroke).getVisibility());
	}

	@Test
	public void eachRingOfTheStripHasItsOwnSlotsColour() throws Exception {
		signIn("13800000004"); // Leo: the women on top for him, Zoe (green) and now Lily (pink)
		// postAs puts account 1001 on top before the screen opens, so the first load already holds
		// both slots.
		postAs(1001, "DYAddGiftTop.ashx", "giftid", "1");
		NearbyActivity nearby = open(NearbyActivity.class, null);
		ListView list = nearby.findViewById(R.id.lv_nearby);
		LinearLayout strip = list.getAdapter().getView(1, null, list).findViewById(R.id.llv_recommend);
		waitFor(() -> strip.getChildCount() == 3);
		for (int i = 1; i < 3; i++) {
			View ring = strip.getChildAt(i).findViewById(R.id.iv_recommend_stroke);
			// The ring's stroke colour is read by reflection from the background drawable's
			// constant state.
			ColorStateList drawn = ReflectionHelpers.getField(ring.getBackground().getConstantState(), "mStrokeColors");
			// The assertion keys the expected colour to the name, so it holds whatever order the
			// two slots appear in.
			assertEquals("Zoe".equals(text(strip.getChildAt(i), R.id.tv_nickname)) ? 0xff33cc99 : 0xffff6699, drawn.getDefaultColor());
		}
	}

	@Test
	public void aSlotDearerThanTheGoldOnlyOffersARecharge() throws Exception {
		signIn("13800000002"); // Mia: 50 gold
		RecommendMyselfActivity buy = open(RecommendMyselfActivity.class, null);
		GridView grid = buy.findViewById(R.id.gv_gifttop);
		waitFor(() -> grid.getCount() == 2);
		// Position 1 costs 200, more than the 50 held, so a short-of-gold dialog appears instead
		// of a confirmation.
		grid.performItemClick(null, 1, 0);
		AlertDialog gold = nextDialog(null);
		assertEquals(buy.getString(R.string.dialog_gold_short), shadowOf(gold).getMessage().toString());
		press(gold, AlertDialog.BUTTON_NEGATIVE); // "get it"
		assertFalse(buy.isFinishing());
		// Gold is still 50 after the negative button, so nothing was charged.
		assertEquals(50, post("DYGetGiftTop.ashx", signed(1002)).getInt("ext"));
		grid.performItemClick(null, 1, 0);
		// The second refusal's positive button opens GoldCenterActivity for result 114.
		press(nextDialog(gold), AlertDialog.BUTTON_POSITIVE);
		IntentForResult recharge = shadowOf(buy).getNextStartedActivityForResult();
		assertEquals(GoldCenterActivity.class.getName(), recharge.intent.getComponent().getClassName());
		assertEquals(114, recharge.requestCode);
	}

	@Test
	public void withoutLocationNearbyIsTheProvinceAndWithoutOneAPlaceIsAsked() throws Exception {
		signIn("13800000002"); // Mia
		saveUpdateState(1002); // reports no location
		NearbyActivity nearby = open(NearbyActivity.class, null);
		ListView list = nearby.findViewById(R.id.lv_nearby);
		waitFor(() -> names(list).size() > 0);
		assertEquals(Arrays.asList("Lily", "Leo"), names(list)); // 北京 as she is

		// With the province cleared on the server there is no place at all, so a refresh asks for
		// one and keeps the rows already shown.
		Map<String, String> p = signed(1002);
		p.put("province", "");
		post("DYUpdateUser.ashx", p);
		nearby.jumpToTopAndRefresh();
		AlertDialog ask = nextDialog(null);
		assertEquals("Turn on location to see who is nearby", shadowOf(ask).getMessage().toString());
		// The same text shows both in the dialog and as a toast.
		assertEquals("Turn on location to see who is nearby", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Lily", "Leo"), names(list));
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(nearby).peekNextStartedActivity());
		nearby.jumpToTopAndRefresh();
		// Declining starts nothing, and the next refresh asks again with a new dialog.
		ask = nextDialog(ask);
		press(ask, AlertDialog.BUTTON_POSITIVE);
		// Accepting opens the place picker AdrTabActivity for result 106.
		IntentForResult pick = shadowOf(nearby).getNextStartedActivityForResult();
		assertEquals(AdrTabActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(106, pick.requestCode);

		// The place list (Robolectric's TabHost launches no tab content, so the list screen is opened alone).
		ListView provinces = open(AdrActivity.class, null).findViewById(R.id.lv_province);
		assertEquals(View.GONE, provinces.getAdapter().getView(0, null, provinces).findViewById(R.id.iv_arrow).getVisibility()); // 北京
		assertEquals(View.VISIBLE, provinces.getAdapter().getView(2, null, provinces).findViewById(R.id.iv_arrow).getVisibility()); // 河北
		// The picked province and city come back as extras, and the list reloads for that place.
		shadowOf(nearby).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("intent_province", "河北").putExtra("intent_city", "廊坊"));
		waitFor(() -> names(list).equals(Collections.singletonList("Zoe"))); // reloaded with the place picked: 河北

		ShowNearbyFragmentActivity tabs = open(ShowNearbyFragmentActivity.class, null);
		ListView near = tabs.fragments.get(0).getView().findViewById(R.id.lv_nearby);
		// The pager's first fragment takes the same 106 result directly, so its own list reloads
		// for the new place.
		tabs.fragments.get(0).onActivityResult(106, Activity.RESULT_OK, new Intent().putExtra("intent_province", "天津").putExtra("intent_city", "天津"));
		waitFor(() -> names(near).equals(Collections.singletonList("Max")));
	}

	@Test
	public void theFourTabsListNearbyAndCertifiedUsers() throws Exception {
		signIn("13800000004"); // Leo
		ShowNearbyFragmentActivity tabs = open(ShowNearbyFragmentActivity.class, null);
		ViewPager pager = tabs.findViewById(R.id.vp_dynamic);
		// Tab titles are the children of tab_layout in page order, so child 3 is page 3.
		LinearLayout titles = tabs.findViewById(R.id.tab_layout);
		ListView near = tabs.fragments.get(0).getView().findViewById(R.id.lv_nearby);
		waitFor(() -> names(near).size() > 0);
		assertEquals(Arrays.asList("Lily", "Mia", "Zoe", "Max"), names(near));

		titles.getChildAt(3).performClick();
		assertEquals(3, pager.getCurrentItem());
		TextView title3 = titles.getChildAt(3).findViewById(R.id.tv_dynamic_tab_title);
		// The selected title is drawn larger than an unselected one.
		assertTrue(title3.getTextSize() > ((TextView) titles.getChildAt(0).findViewById(R.id.tv_dynamic_tab_title)).getTextSize());
		ListView certified = tabs.fragments.get(3).getView().findViewById(R.id.lv_nearby);
		waitFor(() -> names(certified).size() > 0);
		assertEquals(Arrays.asList("Lily", "Zoe"), names(certified));
		// In the tab lists positions run one ahead of names(), so position 2 is Zoe, id 1003.
		certified.performItemClick(null, 2, 0);
		assertEquals(1003, shadowOf(tabs).getNextStartedActivity().getIntExtra("intent_pesonid", 0));
	}
}
