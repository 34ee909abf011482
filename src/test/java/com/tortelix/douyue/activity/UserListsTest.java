/*
 * Tests the who-liked-me, who-saw-me and blacklist screens, and the profile's picture pager,
 * against the test server. set posts a signed request from one user about another, with typeid as
 * the on or off flag, so relations can be put in place before or while a screen is open. Screens
 * are opened through ScreensBase.open and their rows read with names.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.tortelix.douyue.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Collections;
import java.util.Map;

public class UserListsTest extends ScreensBase {

	private void set(String endpoint, int from, int to, int on) throws Exception {
		// signed gives the request parameters for user from, with personid and typeid added.
		// Example: set DYSetUserBlack.ashx, 1001, 1002, 1 blocks 1002 for 1001.
		Map<String, String> p = signed(from);
		p.put("personid", "" + to);
		p.put("typeid", "" + on);
		post(endpoint, p);
	}

	@Test
	public void likeMeAndSeenMeShowWhoAndOpenTheirProfiles() throws Exception {
		signIn("13800000001"); // Lily
		LikeMeActivity likes = open(LikeMeActivity.class, null);
		// With no likes yet, the empty panel shows the no-like text.
		waitFor(() -> likes.findViewById(R.id.ll_empty_content).getVisibility() == View.VISIBLE);
		assertEquals(likes.getString(R.string.str_no_like_me), text(likes.findViewById(R.id.ll_empty_content), R.id.tv_empty_content));

		set("DYSetUserLike.ashx", 1004, 1001, 1); // Leo likes her
		set("DYGetUserInfo.ashx", 1004, 1001, 1); // and looks at her profile
		// Refreshing reloads the first page, now holding 1004, and hides the empty panel.
		likes.onRefresh();
		ListView list = likes.findViewById(R.id.lv_common_user);
		waitFor(() -> names(list).size() > 0);
		assertEquals(Collections.singletonList("Leo"), names(list));
		assertEquals(View.GONE, likes.findViewById(R.id.ll_empty_content).getVisibility());
		// Loading more appends the second page, which is empty, so the list keeps one row.
		loadMore(likes, list);
		assertEquals(Collections.singletonList("Leo"), names(list)); // the second page is empty, not the first again
		// Here the first user is at position 1, while the blacklist's first user is at position 0.
		list.performItemClick(null, 1, 0);
		assertEquals(1004, shadowOf(likes).getNextStartedActivity().getIntExtra("intent_pesonid", 0));
		likes.findViewById(R.id.tv_upgrade_vip).performClick();
		IntentForResult vip = shadowOf(likes).getNextStartedActivityForResult();
		assertEquals(VipCenterActivity.class.getName(), vip.intent.getComponent().getClassName());
		// The upgrade button opens the VIP centre for result; the test expects request code 113.
		assertEquals(113, vip.requestCode);

		// The profile view posted earlier puts 1004 among the visitors.
		SeenMeActivity seen = open(SeenMeActivity.class, null);
		ListView visitors = seen.findViewById(R.id.lv_common_user);
		waitFor(() -> names(visitors).size() > 0);
		assertEquals(Collections.singletonList("Leo"), names(visitors));
		loadMore(seen, visitors);
		assertEquals(Collections.singletonList("Leo"), names(visitors));
		visitors.performItemClick(null, 1, 0);
		assertEquals(1004, shadowOf(seen).getNextStartedActivity().getIntExtra("intent_pesonid", 0));
	}

	@Test
	public void theBlacklistShowsBlockedUsersAndEmptiesAfterAnUnblock() throws Exception {
		signIn("13800000001");
		set("DYSetUserBlack.ashx", 1001, 1002, 1);
		BlackListActivity black = open(BlackListActivity.class, null);
		ListView list = black.findViewById(R.id.lv_black_list);
		waitFor(() -> names(list).size() > 0);
		assertEquals(Collections.singletonList("Mia"), names(list));
		list.performItemClick(null, 0, 0);
		// A blacklist row opens the profile for result with request code 115, so its return can
		// refresh the list.
		IntentForResult profile = shadowOf(black).getNextStartedActivityForResult();
		assertEquals(1002, profile.intent.getIntExtra("intent_pesonid", 0));
		assertEquals(115, profile.requestCode);
		set("DYSetUserBlack.ashx", 1001, 1002, 0); // unblocked on her profile
		// RESULT_OK from the profile makes the list reload; with the unblock done on the server it
		// empties and the empty panel shows.
		shadowOf(black).receiveResult(profile.intent, Activity.RESULT_OK, null);
		waitFor(() -> names(list).isEmpty());
		assertEquals(View.VISIBLE, black.findViewById(R.id.ll_empty_content).getVisibility());
	}

	@Test
	public void aProfileShowsOnePagePerPictureAndDropsEachSpinnerOnceLoadedOrFailed() throws Exception {
		signIn("13800000001");
		Map<String, String> p = signed(1002);
		// Two comma-separated names give two pages; neither file is on the server, so each load
		// fails.
		p.put("pic1", "a.jpg,b.jpg"); // never uploaded: both loads fail
		post("DYUpdateUser.ashx", p);
		UserInfoActivity profile = open(UserInfoActivity.class, new Intent(context, UserInfoActivity.class).putExtra("intent_pesonid", 1002));
		ViewPager pager = profile.findViewById(R.id.pic_pager);
		// Waits for two pages in the adapter and two attached page views, so a spinner can be
		// found on each.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
		// Each page's loading view must go once its load ends, here by failing.
		waitFor(() -> pager.getChildAt(0).findViewById(R.id.loading).getVisibility() == View.GONE
				&& pager.getChildAt(1).findViewById(R.id.loading).getVisibility() == View.GONE);
	}
}
