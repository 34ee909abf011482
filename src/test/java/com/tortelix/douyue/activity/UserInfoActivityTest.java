/*
 * Tests the profile screen against the test server: a user signs in, data is put on the server
 * with postAs, then UserInfoActivity is opened for a person id and its views, dialogs, popups and
 * started Intents are checked. open waits until the profile has loaded, or until the empty panel
 * shows for an unknown id, so later checks see a settled screen. Drawable checks go through
 * drawable, which gives the resource an image was made from.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.util.SignUtils;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserInfoActivityTest extends AppTest {

	private UserInfoActivity open(int personId, boolean fromChat) throws Exception {
		// The screen reads the person id from intent_pesonid; fromChat goes in as a second extra.
		Intent intent = new Intent(context, UserInfoActivity.class).putExtra("intent_pesonid", personId).putExtra("", fromChat);
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		// Loading is asynchronous: a filled nickname marks a found user and the visible empty
		// panel a refused one, so waiting for either covers both outcomes.
		waitFor(() -> !text(a, R.id.tv_nickname).isEmpty() || a.findViewById(R.id.ll_empty_content).getVisibility() == View.VISIBLE);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	static int drawable(ImageView v) {
		// Gives the resource id the drawable was made from, so a state such as the like button's
		// normal or pressed selector can be compared by id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void profileShowsTheUsersDataGiftsAndTopicsOrTheServersRefusal() throws Exception {
		signIn("13800000004");
		// User 1004 gives 1001 gift 1 and 1001 posts one topic, so the profile shows one gift slot
		// and the topic panel.
		postAs(1004, "DYAddGiftPerson.ashx", "personid", "1001", "giftid", "1");
		postAs(1001, "DYAddTopic.ashx", "summary", "Hiking", "key2", "");
		UserInfoActivity a = open(1001, false);
		assertEquals("Lily", text(a, R.id.tv_nickname));
		for (int id : new int[]{R.id.iv_member_vip, R.id.iv_certification, R.id.iv_contact_wx, R.id.ll_receive_gift1, R.id.ll_topic_panel, R.id.iv_topic1})
			assertEquals(View.VISIBLE, shown(a, id));
		for (int id : new int[]{R.id.iv_contact_phone, R.id.iv_gift, R.id.ll_show_voice}) assertEquals(View.GONE, shown(a, id));
		// With one gift received, the second slot is INVISIBLE, keeping its space, while the first
		// shows the count 1.
		assertEquals(View.INVISIBLE, shown(a, R.id.ll_receive_gift2));
		assertEquals(a.getString(R.string.str_gift_with_count, 1), text(a, R.id.tv_receive_gift1_count));

		a.findViewById(R.id.ll_topic_panel).performClick();
		// The topic panel opens the user's dynamics with the id and nickname as extras.
		Intent dynamics = shadowOf(a).getNextStartedActivity();
		assertEquals(UserDynamicActivity.class.getName(), dynamics.getComponent().getClassName());
		assertEquals(1001, dynamics.getIntExtra("intent_pesonid", 0));
		assertEquals("Lily", dynamics.getStringExtra("intent_nickname"));

		// No user has id 9999: the server's refusal fills the empty panel and the more button is
		// hidden.
		UserInfoActivity unknown = open(9999, false);
		assertEquals("This user cannot be found", text(unknown, R.id.tv_empty_content));
		assertEquals(View.GONE, shown(unknown, R.id.iv_userinfo_more));
	}

	@Test
	public void likeSticksAndReachesTheLikedUser() throws Exception {
		signIn("13800000004");
		UserInfoActivity a = open(1001, false);
		ImageView like = a.findViewById(R.id.iv_like);
		assertEquals(R.drawable.btn_like_normal_selector, drawable(like));
		// One tap adds one animation view to fl_like_amim at once; the icon turns pressed only
		// after the server answers.
		like.performClick();
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.fl_like_amim)).getChildCount());
		waitFor(() -> drawable(like) == R.drawable.btn_like_press_selector);
		// A second tap must not undo the like: after one main-loop turn the icon is still pressed
		// and 1001's likers hold 1004 only once.
		like.performClick();
		waitFor(() -> true);
		assertEquals(R.drawable.btn_like_press_selector, drawable(like));
		JSONArray likers = postAs(1001, "DYGetUserLikeMe.ashx").getJSONArray("result");
		assertEquals(1, likers.length());
		assertEquals(1004, likers.getJSONObject(0).getInt("UserID"));
	}

	@Test
	public void moreMenuBlocksUnblocksAndReports() throws Exception {
		signIn("13800000004");
		UserInfoActivity a = open(1001, false);
		// Blocking then unblocking from the same popup: the row's label flips, each tap shows its
		// toast, and 1004's blacklist goes to one entry and back to zero.
		toggleBlack(a, R.string.popup_black, R.string.has_pull_black, 1);
		toggleBlack(a, R.string.popup_unblack, R.string.has_cancel_black, 0);
		a.findViewById(R.id.iv_userinfo_more).performClick();
		latestPopup().getContentView().findViewById(R.id.ll_report).performClick();
		Intent report = shadowOf(a).getNextStartedActivity();
		assertEquals(ReportUserActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(1001, report.getIntExtra("intent_pesonid", 0));
	}

	/**
	 * label is what the popup's ll_black row must show before the tap, toast the message awaited
	 * after it, blocked the length 1004's blacklist must then have.
	 */
	private void toggleBlack(UserInfoActivity a, int label, int toast, int blocked) throws Exception {
		a.findViewById(R.id.iv_userinfo_more).performClick();
		TextView black = latestPopup().getContentView().findViewById(R.id.ll_black);
		assertEquals(a.getString(label), black.getText());
		black.performClick();
		waitFor(() -> a.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(blocked, postAs(1004, "DYGetUserBlack.ashx").getJSONArray("result").length());
	}

	private static PopupWindow latestPopup() {
		// The more menu is a PopupWindow, so it is found as the application's latest popup, not
		// among dialogs.
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void chatAndContactDetailsAreForVipsOnly() throws Exception {
		signIn("13800000002"); // Mia: no VIP, no video certificate
		UserInfoActivity a = open(1001, false);
		// For a viewer without VIP the message button shows a VIP dialog instead of opening a
		// chat.
		a.findViewById(R.id.iv_message).performClick();
		Dialog vip = ShadowDialog.getLatestDialog();
		assertEquals("VIP members", text(vip, R.id.tv_title));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.tv_confirm2).getVisibility());
		a.findViewById(R.id.iv_contact_wx).performClick();
		Dialog contactVip = ShadowDialog.getLatestDialog();
		assertEquals("Only VIP members can see contact details.", text(contactVip, R.id.tv_content));
		// The contact dialog alone starts nothing; only its tv_confirm1 button leads to the VIP
		// centre.
		assertNull(shadowOf(a).getNextStartedActivity());
		contactVip.findViewById(R.id.tv_confirm1).performClick();
		assertEquals(VipCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		signIn("13800000001"); // Lily: VIP
		UserInfoActivity b = open(1004, false);
		// A VIP viewer sees the phone number in the contact dialog, and confirming copies it to
		// the clipboard with a toast.
		b.findViewById(R.id.iv_contact_phone).performClick();
		Dialog contact = ShadowDialog.getLatestDialog();
		assertEquals("13800000004", text(contact, R.id.tv_contact));
		contact.findViewById(R.id.tv_confirm).performClick();
		assertEquals("13800000004", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(b.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
		b.findViewById(R.id.iv_message).performClick();
		// The chat Intent carries the user id as a string, the nickname and the VIP flag 1.
		Intent chat = shadowOf(b).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1004", chat.getStringExtra("intent_hx_useid"));
		assertEquals("Leo", chat.getStringExtra("intent_nickname"));
		assertEquals(1, chat.getIntExtra("intent_uservip", 0));

		// Opened from a chat, the message button closes the profile instead of starting a second
		// chat.
		UserInfoActivity fromChat = open(1004, true);
		fromChat.findViewById(R.id.iv_message).performClick();
		assertTrue(fromChat.isFinishing());
		assertNull(shadowOf(fromChat).getNextStartedActivity());
	}

	@Test
	public void callGoesThroughAMiddleNumberWhenPermittedAndPaidFor() throws Exception {
		signIn("13800000003"); // Zoe: no gold
		UserInfoActivity a = open(1004, false);
		a.findViewById(R.id.iv_gift).performClick();
		// Idling the main looper runs the tap's queued work, which asks for a permission;
		// answering -1, a denial, must end the flow with no dialog.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
		waitFor(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Drops what the denied attempt started so the gold centre check below reads only the next
		// start.
		shadowOf(a).clearNextStartedActivities();

		// With CALL_PHONE granted, a user without gold gets a dialog saying so, and its positive
		// button opens the gold centre.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		a.findViewById(R.id.iv_gift).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog tooShort = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not enough gold left for a call", shadowOf(tooShort).getMessage().toString());
		tooShort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GoldCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		signIn("13800000001");
		UserInfoActivity b = open(1004, false);
		b.findViewById(R.id.iv_gift).performClick();
		// The old dialog stays latest until the new one shows, so waiting for a different one
		// avoids reading the old message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != tooShort);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(b.getString(R.string.dial_line_with_num, "17000000001"), shadowOf(confirm).getMessage().toString());
		// Confirming starts a call action for result to the middle number 17000000001, not the
		// user's own; the test expects request code 118.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult call = shadowOf(b).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CALL, call.intent.getAction());
		assertTrue(call.intent.getDataString().endsWith("17000000001"));
		assertEquals(118, call.requestCode);
	}

	@Test
	public void ownProfileOpensTheEditorAndReloadsAfterIt() throws Exception {
		signIn("13800000004");
		// A 5-second voice intro makes the voice panel show 5" as its length.
		postAs(1004, "DYUpdateUser.ashx", "audiofile", "intro.amr", "audiosec", "5");
		UserInfoActivity a = open(1004, false);
		// On one's own profile the more button shows the edit icon and the bottom panel is hidden.
		assertEquals(R.drawable.btn_profile_edit, drawable(a.findViewById(R.id.iv_userinfo_more)));
		assertEquals(View.GONE, shown(a, R.id.ll_bottom_panel));
		assertEquals(View.VISIBLE, shown(a, R.id.ll_show_voice));
		assertEquals("5\"", text(a, R.id.tv_show_voice_length));

		a.findViewById(R.id.iv_userinfo_more).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(EditMyInfoActivity.class.getName(), edit.intent.getComponent().getClassName());
		// Server data changes while the editor is open; RESULT_OK must make the screen reload,
		// showing the new nickname and hiding the voice panel for the cleared audio.
		postAs(1004, "DYUpdateUser.ashx", "nickname", "Leon", "audiofile", "", "audiosec", "0");
		shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, null);
		waitFor(() -> text(a, R.id.tv_nickname).equals("Leon"));
		assertEquals(View.GONE, shown(a, R.id.ll_show_voice));
	}

	@Test
	public void aVoiceIntroThatFailedToLoadOrPlayIsTriedAgainOnTheNextTap() throws Exception {
		signIn("13800000004");
		postAs(1004, "DYUpdateUser.ashx", "audiofile", "intro.amr", "audiosec", "5"); // not stored yet: the download fails
		UserInfoActivity a = open(1004, false);
		ImageView icon = a.findViewById(R.id.iv_show_voice);
		a.findViewById(R.id.ll_show_voice).performClick();
		// The download fails and the icon returns to ico_voice_3, ready for another tap.
		waitFor(() -> drawable(icon) == R.drawable.ico_voice_3);

		saveUpdateState(1004);
		final boolean[] stored = {false}; // now stored, but no player can read it
		// Stores 100 zero bytes under intro.amr with the app's upload config and key; stored is an
		// array so the callback lambda can set it.
		new UploadManager(AppConfig.uploadConfig()).put(new byte[100], "intro.amr", SignUtils.getSettingKey(context), (k, info, response) -> stored[0] = true, null);
		waitFor(() -> stored[0]);
		a.findViewById(R.id.ll_show_voice).performClick();
		// Each tap shows the loading icon at once, proving a fresh attempt rather than a kept
		// failed state.
		assertEquals(R.drawable.ico_voice_loading, drawable(icon));
		waitFor(() -> drawable(icon) == R.drawable.ico_voice_3);
		// After the play failure no animation is left on the icon.
		assertNull(icon.getAnimation());
		a.findViewById(R.id.ll_show_voice).performClick();
		assertEquals(R.drawable.ico_voice_loading, drawable(icon));
		waitFor(() -> drawable(icon) == R.drawable.ico_voice_3);
	}
}
