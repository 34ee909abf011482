/*
 * Drives MainTabActivity and the screens around it through the ScreensBase helpers open, names,
 * post, signed and press. It covers tab switching, the unread badge, the back key, and the notice
 * shown when the chat account signs in on another device. The conflict tests count shown dialogs
 * across every screen that listens, so each open screen adds exactly one notice. A destroyed
 * screen must add none. Chat state is read from the EMChatManager singleton, which the tests log
 * out or trigger directly.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainTabTest extends ScreensBase {

	@Test
	public void theTabsSignInToChatCountUnreadAndBackKeepsTheApp() throws Exception {
		signIn("13800000001"); // Lily
		// The Nearby tab's screen (Robolectric's TabHost launches no tab content, so it is opened alone).
		ListView list = open(NearbyActivity.class, null).findViewById(R.id.lv_nearby);
		waitFor(() -> names(list).contains("Max"));
		// Logging chat out after the Nearby screen means the wait below passes only if the main
		// tabs connect on their own.
		EMChatManager.getInstance().logout();
		MainTabActivity main = open(MainTabActivity.class, null);
		waitFor(() -> EMChatManager.getInstance().isConnected());
		// The chat user is the account id as a string, 1001 for this sign-in.
		assertEquals("1001", EMChatManager.getInstance().getCurrentUser());

		TabHost host = main.getTabHost();
		View nearbyTab = main.findViewById(R.id.view_item1), chatTab = main.findViewById(R.id.view_item2);
		assertTrue(nearbyTab.isSelected());
		chatTab.performClick();
		chatTab.performClick(); // the current tab: nothing more
		assertEquals(1, host.getCurrentTab());
		assertTrue(chatTab.isSelected());
		assertFalse(nearbyTab.isSelected());
		main.findViewById(R.id.view_item3).performClick();
		assertEquals(2, host.getCurrentTab());
		nearbyTab.performClick();
		assertEquals(0, host.getCurrentTab());
		// Freezing account 1005 through the API changes only the server, so the row can disappear
		// only through the reload asserted next.
		post("DYUserFreeze.ashx", signed(1005)); // Max leaves
		nearbyTab.performClick(); // tapping Nearby again reloads its list
		waitFor(() -> !names(list).contains("Max"));

		// A text from 1002 to 1001 through the same manager counts as one unread message; the
		// callback is empty because only the badge is checked.
		EMMessage hi = EMMessage.createSendMessage(EMMessage.Type.TXT);
		hi.addBody(new TextMessageBody("Hi"));
		hi.setReceipt("1001");
		hi.setFrom("1002");
		EMChatManager.getInstance().sendMessage(hi, new EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int code, String message) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		TextView badge = chatTab.findViewById(R.id.tv_smscount);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the main tabs sends the task to the background rather than finishing, so the app
		// keeps running.
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aLoginOnAnotherDeviceShowsTheNoticeAndConfirmingSignsOut() throws Exception {
		signIn("13800000004"); // Leo
		MainTabActivity main = open(MainTabActivity.class, null);
		SettingActivity settings = open(SettingActivity.class, null); // a screen on top, with the other kind of listener
		EMChatManager.getInstance().signedInElsewhere();
		// Two notices, one per listening screen: the main tabs and the settings screen each show
		// their own.
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
		for (Dialog notice : ShadowDialog.getShownDialogs()) {
			assertEquals(main.getString(R.string.connect_conflict), shadowOf((AlertDialog) notice).getMessage().toString());
			assertFalse(shadowOf(notice).isCancelable());
		}
		press((AlertDialog) ShadowDialog.getShownDialogs().get(0), AlertDialog.BUTTON_POSITIVE); // the main tabs' notice
		assertEquals(0, MyApplication.getInstance().getUserId());
		assertFalse(EMChatManager.getInstance().isConnected());
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Confirming one notice finishes both screens, not only the one that showed it.
		assertTrue(main.isFinishing() && settings.isFinishing());
	}

	@Test
	public void theConflictToldOnTheServiceThreadStillShowsBothNotices() throws Exception {
		signIn("13800000004");
		MainTabActivity main = open(MainTabActivity.class, null);
		SettingActivity settings = open(SettingActivity.class, null);
		Thread service = new Thread(() -> { // the chat service tells its listeners on its own thread
			// The main tabs get an error code on their EMConnectionListener, while settings gets
			// the "conflict" string on its ConnectionListener. Both calls happen off the main
			// thread, so the two dialogs appear only if each screen hands its dialog to the UI
			// thread.
			ReflectionHelpers.<EMConnectionListener>getField(main, "connectionListener").onDisconnected(-1014);
			ReflectionHelpers.<ConnectionListener>getField(settings, "mMyConnectionListener").onDisConnected("conflict");
		});
		service.start();
		// join makes both calls finish before the wait begins, so the count covers both.
		service.join();
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
	}

	@Test
	public void theMainTabsBroughtBackWithTheConflictFlagShowTheNotice() throws Exception {
		signIn("13800000004");
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		// newIntent delivers the extra to the already created screen through onNewIntent rather
		// than onCreate.
		tabs.newIntent(new Intent(context, MainTabActivity.class).putExtra("conflict", true));
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 1);
		assertEquals(tabs.get().getString(R.string.connect_conflict), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void theRecreatedMainTabsShowOneNotice() throws Exception {
		signIn("13800000004");
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		tabs.recreate(); // e.g. turned: the old screen is destroyed and stops listening
		EMChatManager.getInstance().signedInElsewhere();
		waitFor(() -> !ShadowDialog.getShownDialogs().isEmpty());
		// waitFor stops at the first notice; the exact count of 1 then shows the destroyed screen
		// added none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
