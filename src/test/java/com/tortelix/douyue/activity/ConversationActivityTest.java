/*
 * Tests the conversation tab hosted by the main tab screen. openList builds both activities and
 * keeps the list view and its unwrapped adapter in fields that the helpers and the after-method
 * use. The local signIn overload deletes every stored conversation first, so each test starts from
 * exactly the messages its writers send. Tests wait on adapter state because names, counts and
 * connection state arrive later, and rows are redrawn with fresh or deliberately reused views.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.ConversationAdapter;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.data.MessageStore;
import com.tortelix.douyue.db.UserDao;
import com.tortelix.douyue.event.EventBridge;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

public class ConversationActivityTest extends AppTest {
	/**
	 * Null until openList runs; close tears down only when a test opened the list.
	 */
	private ActivityController<MainTabActivity> tabs;
	private ActivityController<ConversationActivity> conversations;
	private ListView listView;
	private ConversationAdapter rows;

	/** Signs in with no conversations; writers then write one message each. */
	private void signIn(String phone, String... writers) throws Exception {
		signIn(phone);
		EMChatManager im = EMChatManager.getInstance();
		// Walks a copy of the names so that deleting conversations does not change the set being
		// iterated.
		for (String name : new ArrayList<>(im.getAllConversations().keySet())) im.deleteConversation(name, false, true);
		for (String writer : writers) sendAs(writer, "Hello from " + writer);
	}

	/** The main screen and its conversation tab. */
	private ConversationActivity openList() throws Exception {
		tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		ConversationActivity list = (conversations = Robolectric.buildActivity(ConversationActivity.class).setup()).get();
		listView = list.findViewById(R.id.lv_conversation);
		// Unwrapping gives indexes that count conversations only, while the list positions passed
		// to the click methods also count the header rows.
		rows = (ConversationAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		return list;
	}

	@After
	public void close() {
		if (tabs != null) {
			// The conversation screen is destroyed before the screen that hosts it.
			conversations.pause().stop().destroy();
			tabs.pause().stop().destroy();
		}
	}

	private String name(int i) {
		return ((UserInfo) rows.getItem(i)).getNickName();
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private Intent nextStarted() {
		return shadowOf(conversations.get()).getNextStartedActivity();
	}

	@Test
	public void conversationsShowWriterAndUnreadCountOpenTheChatAndDelete() throws Exception {
		signIn("13800000004", "1001");
		openList();
		// Waits for the name as well as the count, since the row can appear before the writer's
		// nickname is filled in.
		waitFor(() -> rows.getCount() == 1 && "Lily".equals(name(0)));
		View row = rows.getView(0, null, listView);
		assertEquals("Hello from 1001", text(row, R.id.tv_lastcontent));
		// One unread message shows as "1" both in the row and on the second tab's badge.
		assertEquals("1", text(row, R.id.tv_smscount));
		View tabBadge = tabs.get().findViewById(R.id.view_item2).findViewById(R.id.tv_smscount);
		assertEquals("1", ((TextView) tabBadge).getText().toString());
		assertEquals("Lily", new UserDao(context).findUser("1001").getNickName()); // kept for the next time

		// Position 2 is the first conversation once the list's header rows are counted.
		listView.performItemClick(row, 2, 0);
		Intent open = nextStarted();
		assertEquals("1001", open.getStringExtra("intent_hx_useid"));
		assertEquals("Lily", open.getStringExtra("intent_nickname"));
		assertEquals(1, open.getIntExtra("intent_vid", 0));
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
		chat.get().findViewById(R.id.toolbar_iv_left).performClick(); // read and back
		chat.pause().stop().destroy();
		// Reading the chat clears the unread count: the tab badge becomes GONE and the row's count
		// becomes INVISIBLE.
		waitFor(() -> tabBadge.getVisibility() == View.GONE);
		assertEquals(View.INVISIBLE, rows.getView(0, null, listView).findViewById(R.id.tv_smscount).getVisibility());

		listView.getOnItemLongClickListener().onItemLongClick(listView, row, 2, 0);
		// The negative button cancels the delete, so the row stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertEquals(1, rows.getCount());
		listView.getOnItemLongClickListener().onItemLongClick(listView, row, 2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows.getCount() == 0);
		// Deleting also removes the conversation from the chat library, not only from the adapter.
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("1001"));
	}

	@Test
	public void aNewMessageComesOnTopAndADroppedConnectionIsShownAndRestored() throws Exception {
		signIn("13800000004", "1001");
		ConversationActivity list = openList();
		waitFor(() -> rows.getCount() == 1 && "Lily".equals(name(0)));
		sendAs("1002", "Hi Leo");
		// A new message moves its conversation to index 0, and the badge totals unread messages
		// across conversations: 1 + 1 = 2.
		waitFor(() -> rows.getCount() == 2 && "Mia".equals(name(0)));
		assertEquals("2", text(tabs.get().findViewById(R.id.view_item2), R.id.tv_smscount));
		EMChatManager.getInstance().clearConversation("1001"); // Lily's history cleared: her row, drawn in Mia's, shows nothing of Mia's
		// Row 0's view is reused for row 1; after the clear, row 1 must reset the last text and
		// the count rather than keep row 0's.
		View reused = rows.getView(1, rows.getView(0, null, listView), listView);
		assertEquals("", text(reused, R.id.tv_lastcontent));
		assertEquals(View.INVISIBLE, reused.findViewById(R.id.tv_smscount).getVisibility());

		EMChatManager.getInstance().logout();
		// Logging out shows the connection error banner.
		waitFor(() -> list.errorItemLayout.getVisibility() == View.VISIBLE);
		listView.performItemClick(rows.getView(0, null, listView), 2, 0); // asks to connect again
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming reconnects, and the banner hides once the connection is back.
		waitFor(() -> EMChatManager.getInstance().isConnected() && list.errorItemLayout.getVisibility() == View.GONE);
	}

	@Test
	public void aNameIsFoundByItsCharactersOrItsPinyin() throws Exception {
		UserInfo lily = new UserInfo();
		lily.setNickName("莉莉");
		ConversationAdapter adapter = new ConversationAdapter(context, new ArrayList<>(Collections.singletonList(lily)));
		for (String query : new String[]{"莉", "li"}) {
			int[] found = {-1};
			// The filter reports its match count through the listener; -1 marks that no result has
			// come in yet.
			adapter.getFilter().filter(query, count -> found[0] = count);
			waitFor(() -> found[0] >= 0);
			// Both the characters and the pinyin prefix "li" match the single row; the query
			// doubles as the assertion message.
			assertEquals(query, 1, found[0]);
		}
	}

	@Test
	public void pullingTheListFetchesTheNamesAgain() throws Exception {
		signIn("13800000004", "1005");
		openList();
		waitFor(() -> rows.getCount() == 1 && "Max".equals(name(0)));
		// The posted update changes the nickname on the server, so only a fresh fetch can show it.
		postAs(1005, "DYUpdateUser.ashx", "nickname", "Max Power");
		// Drags from 0 to 400 pixels in 40-pixel steps and then releases, pulling the list down.
		for (int y = 0; y <= 400; y += 40) {
			listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		waitFor(() -> "Max Power".equals(name(0)));
	}

	@Test
	public void newVisitorsAreLockedForMembersWithoutVip() throws Exception {
		signIn("13800000002");
		postAs(1001, "DYGetUserInfo.ashx", "personid", "1002"); // Lily looks at Mia's profile
		ConversationActivity list = openList();
		// A visit since the last check makes the new-visitor mark visible.
		waitFor(() -> list.findViewById(R.id.tv_visitor_new).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.rl_visitor).performClick();
		// Without VIP, the visitor entry opens an unlock dialog instead of the page, and its
		// confirm button leads to the VIP centre.
		Dialog unlock = ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.str_visitor_unlock), text(unlock.getWindow().getDecorView(), R.id.tv_content));
		unlock.findViewById(R.id.tv_confirm1).performClick();
		assertEquals(VipCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
		list.findViewById(R.id.rl_like).performClick(); // no new likes: the page opens
		assertEquals(LikeMeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aMessageWithNoScreenInFrontIsNotifiedAsTheSettingsSay() throws Exception {
		// The app's singletons hold the Application of the test that made them: start them afresh as the app does.
		for (Class<?> type : new Class<?>[]{EventBridge.class, MessageStore.class}) {
			// Each singleton keeps its instance in a private static field; setting it to null
			// makes getInstance build a new one with this test's context.
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			// The old bridge is first unregistered from the chat library, so it stops receiving
			// events for the earlier Application.
			if (instance.get(null) instanceof EventBridge) EMChatManager.getInstance().unregisterEventListener((EventBridge) instance.get(null));
			instance.set(null, null);
		}
		// init is called on the new bridge before signing in, so the messages that follow reach
		// it.
		EventBridge.getInstance(context).init();
		signIn("13800000004");
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		// Each click toggles a setting; the settings screen is closed before the message arrives,
		// so no screen is in front.
		settings.get().findViewById(R.id.rl_vibrate).performClick(); // vibration off
		settings.pause().stop().destroy();
		sendAs("1002", "Are you there?", "NickName", "Mia");
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification title comes from the NickName attribute sent with the message.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Mia", shown.extras.getString(Notification.EXTRA_TITLE));
		// Vibration was switched off, so the notification does not vibrate.
		assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		settings = Robolectric.buildActivity(SettingActivity.class).setup(); // a screen in front clears it
		assertEquals(0, shadowOf(notifications).size());
		settings.get().findViewById(R.id.rl_newmsg).performClick(); // new messages off
		settings.pause().stop().destroy();
		sendAs("1002", "Hello?");
		// With new-message notices off, no notification is posted.
		assertEquals(0, shadowOf(notifications).size());
	}
}
