/*
 * Drives the chat screen end to end under Robolectric. Each test signs in, clears the peer's
 * conversation and opens the screen with the extras the conversation list passes, then acts
 * through the views. It checks both the drawn rows and the messages the chat library stores. Rows
 * are read by asking the list's wrapped adapter for a fresh view, and the main looper is advanced
 * a second at a time wherever delayed scrolling or posted work must finish.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.ChatAdapter;
import com.tortelix.douyue.util.BitmapCache;
import com.tortelix.douyue.util.Permissions;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ChatActivityTest extends AppTest {
	/**
	 * Set on every call to open; close tears down only the screen held last, so a test that opens
	 * another screen must destroy the earlier one itself.
	 */
	private ActivityController<ChatActivity> controller;

	/** Opens the chat with peer as the conversation list does. */
	private ChatActivity open(String peer) {
		Intent intent = new Intent(context, ChatActivity.class).putExtra("intent_hx_useid", peer)
				.putExtra("intent_nickname", "Lily").putExtra("intent_face", "").putExtra("intent_uservip", 1).putExtra("intent_vid", 1);
		// setup runs create, start and resume, so the returned screen is already laid out and its
		// listeners registered.
		return (controller = Robolectric.buildActivity(ChatActivity.class, intent).setup()).get();
	}

	@After
	public void close() {
		// Pause, stop and destroy in lifecycle order, so whatever the screen releases on destroy
		// is released before the next test signs in.
		controller.pause().stop().destroy();
	}

	private ChatAdapter adapter(ChatActivity chat) {
		// The message list's adapter is a HeaderViewListAdapter; unwrapping it gives the
		// ChatAdapter, whose indexes count messages only, with index 0 the first message listed.
		return (ChatAdapter) ((HeaderViewListAdapter) chat.getMessageList().getAdapter()).getWrappedAdapter();
	}

	/** Message i's row as the list draws it. */
	private View row(ChatActivity chat, int i) {
		// A null convert view makes the adapter inflate a new row, so the result reflects the
		// message's current state.
		return adapter(chat).getView(i, null, chat.getMessageList());
	}

	/** Runs the main thread a second on: the list's delayed scrolling. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private ChatActivity signInAndOpen(String peer) throws Exception {
		signIn("13800000004");
		// Clearing the peer's history first keeps counts such as two rows independent of messages
		// earlier tests left in the same conversation.
		EMChatManager.getInstance().clearConversation(peer);
		return open(peer);
	}

	@Test
	public void textAndEmoticonsGoToThePeerWhoseReplyShowsAtOnce() throws Exception {
		ChatActivity chat = signInAndOpen("1001");
		TextView online = chat.findViewById(R.id.tv_user_online);
		// The online label is filled later, so the test waits until it has text before reading the
		// header.
		waitFor(() -> online.length() > 0);
		assertEquals("Lily", ((TextView) chat.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.iv_certification).getVisibility());
		chat.findViewById(R.id.toolbar_tv_right).performClick();
		// The right toolbar button opens the peer's profile, passing the peer id as an int extra.
		assertEquals(1001, shadowOf(chat).getNextStartedActivity().getIntExtra("intent_pesonid", 0));

		EditText input = chat.findViewById(R.id.et_sendmessage);
		View send = chat.findViewById(R.id.btn_send);
		// The send button stays hidden while the input is empty.
		assertEquals(View.GONE, send.getVisibility());
		input.setText("Hi");
		// The cursor at the end makes the emoticon land after the typed text.
		input.setSelection(2);
		chat.findViewById(R.id.iv_emoticons).performClick();
		waitFor(() -> true);
		ViewGroup pages = chat.findViewById(R.id.view_epv);
		GridView page = null;
		for (int i = 0; i < pages.getChildCount(); i++) {
			// The pager may hold several page views; the one whose left edge is 0 is the page on
			// screen.
			if (pages.getChildAt(i).getLeft() == 0) page = (GridView) pages.getChildAt(i);
		}
		// Cell 0 inserts the first emoticon's code at the cursor, so "Hi" becomes "Hi[ee_0]".
		page.getChildAt(0).performClick();
		assertEquals("Hi[ee_0]", input.getText().toString());
		page.getChildAt(20).performClick(); // the delete key takes a whole emoticon, then one letter
		page.getChildAt(20).performClick();
		// Trace: "Hi[ee_0]" loses "[ee_0]" and then "i", leaving "H", and cell 1 appends "[ee_1]".
		page.getChildAt(1).performClick();
		assertEquals("H[ee_1]", input.getText().toString());
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		assertEquals("", input.getText().toString());
		EMMessage sent = EMChatManager.getInstance().getConversation("1001").getLastMessage();
		// Sending finishes later; the message object taken from the conversation is the one whose
		// status changes.
		waitFor(() -> sent.status == EMMessage.Status.SUCCESS);
		// The sent message carries the signed-in user's nickname as its NickName attribute.
		assertEquals("Leo", sent.getStringAttribute("NickName", ""));
		settle();

		// Lily gets it (Leo's row shows it delivered) and answers: her text shows at once, and its sight is acked
		EMMessage reply = sendAs("1001", "Hello Leo");
		// Lets the delayed scrolling and the posted list refresh run before rows are counted.
		settle();
		assertEquals(2, adapter(chat).getCount());
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.tv_delivered).getVisibility());
		assertEquals("Hello Leo", ((TextView) row(chat, 1).findViewById(R.id.tv_chatcontent)).getText().toString());
		// isAcked on the peer's message shows that a read ack was sent for it while the chat was
		// open.
		assertTrue(reply.isAcked);
	}

	@Test
	public void picturesFromTheAlbumAreSentAndOpenInTheViewer() throws Exception {
		ChatActivity chat = signInAndOpen("1003");
		// With storage permission granted, the picture button starts the album picker directly.
		shadowOf(chat.getApplication()).grantPermissions(Permissions.storagePermissions);
		chat.findViewById(R.id.btn_more).performClick();
		chat.findViewById(R.id.btn_picture).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(AlbumImageGridActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(4, pick.intent.getIntExtra("intentpiccount", 0));
		// A cancelled pick must leave the chat unchanged; the pictures arrive with the second
		// result.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		ArrayList<String> paths = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			File file = new File(context.getCacheDir(), "picture" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Real 40 by 30 PNG files, so the screen can decode them and make thumbnails.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			paths.add(file.getPath());
		}
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("intent_images", paths));
		// Waits for both rows and for the second picture's send to succeed.
		waitFor(() -> adapter(chat).getCount() == 2 && adapter(chat).getMessage(1).status == EMMessage.Status.SUCCESS);

		row(chat, 1).findViewById(R.id.iv_sendPicture).performClick();
		Intent show = shadowOf(chat).getNextStartedActivity();
		// The viewer is built from the intent the row started; "2/2" shows it received both
		// pictures and opened on the second, tapped one.
		GestureImageByIMActivity viewer = Robolectric.buildActivity(GestureImageByIMActivity.class, show).setup().get();
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.tv_indicator)).getText().toString());

		// A row reused for the second picture while the first one's new thumbnail still decodes keeps the second
		waitFor(() -> BitmapCache.getInstance().getBitmap(paths.get(1)) != null);
		// The test treats this path as picture 0's thumbnail; creating it now makes drawing row 0
		// start a new decode.
		File thumb = new File(context.getCacheDir(), "thpicture0.png");
		Files.copy(new File(paths.get(0)).toPath(), thumb.toPath(), StandardCopyOption.REPLACE_EXISTING);
		View reused = row(chat, 0);
		// Rebinds the same view to message 1 while the decode for message 0 is still running.
		adapter(chat).getView(1, reused, chat.getMessageList());
		waitFor(() -> BitmapCache.getInstance().getBitmap(thumb.getPath()) != null);
		ImageView picture = reused.findViewById(R.id.iv_sendPicture);
		// assertSame compares bitmap identity: the reused view must show picture 1's cached
		// bitmap, not the one decoded for picture 0.
		assertSame(BitmapCache.getInstance().getBitmap(paths.get(1)), ((BitmapDrawable) picture.getDrawable()).getBitmap());
	}

	private void touch(View view, int action, float y) {
		// Sends one touch event at x 10 and the given y, with down and event times left at 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void holdingTheTalkButtonRecordsAVoiceClip() throws Exception {
		ChatActivity chat = signInAndOpen("1003");
		shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		chat.findViewById(R.id.btn_set_mode_voice).performClick();
		View talk = chat.findViewById(R.id.btn_press_to_speak);
		assertEquals(View.VISIBLE, talk.getVisibility());
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		// Without mounted external storage, pressing is refused with a toast and nothing records.
		assertEquals(chat.getString(R.string.send_voice_need_sdcard_support), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		touch(talk, MotionEvent.ACTION_UP, 10);
		// A press released at once is too short and is discarded with a toast.
		assertEquals(chat.getString(R.string.The_recording_time_is_too_short), ShadowToast.getTextOfLatestToast());
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		// Moving to y -50, above the button's top edge, switches the hint to release-to-cancel.
		touch(talk, MotionEvent.ACTION_MOVE, -50);
		assertEquals(chat.getString(R.string.release_to_cancel), ((TextView) chat.findViewById(R.id.recording_hint)).getText().toString());
		touch(talk, MotionEvent.ACTION_UP, -50); // released above the button: dropped

		touch(talk, MotionEvent.ACTION_DOWN, 10);
		// The recorder is private, so reflection reaches it to learn which file it writes.
		Field recorder = ChatActivity.class.getDeclaredField("voiceRecorder");
		recorder.setAccessible(true);
		// Writes 64 zero bytes into the recorder's file so the clip is not empty.
		try (FileOutputStream mic = new FileOutputStream(((VoiceRecorder) recorder.get(chat)).getVoiceFilePath())) {
			mic.write(new byte[64]); // what the microphone hears
		}
		// Holding for 1100 ms gives a clip that is shown as 1" once it is sent.
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP, 10);
		EMMessage clip = EMChatManager.getInstance().getConversation("1003").getLastMessage();
		waitFor(() -> clip.status == EMMessage.Status.SUCCESS);
		assertEquals("1\"", ((TextView) row(chat, 0).findViewById(R.id.tv_length)).getText().toString());

		// Zoe, on this device, finds it unheard until she plays it; Leo then sees it heard
		controller.pause().stop().destroy();
		// Signs in as the second account on the same device, whose chat with peer 1004 holds the
		// clip as its last message.
		signIn("13800000003");
		ChatActivity zoe = open("1004");
		int last = adapter(zoe).getCount() - 1;
		View row = row(zoe, last);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_unread_voice).getVisibility());
		String path = ((VoiceMessageBody) adapter(zoe).getMessage(last).getBody()).getLocalUrl();
		// Registers a 1000 ms duration with no preparation delay for the clip's local file, so
		// ShadowMediaPlayer can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		row.findViewById(R.id.iv_voice).performClick();
		// Playing marks the clip heard: the unread dot turns INVISIBLE and the sender's message is
		// acked.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_unread_voice).getVisibility());
		assertTrue(clip.isAcked);
	}

	@Test
	public void theMessageMenuCopiesAndDeletesAndAPhoneNumberIsDialled() throws Exception {
		ChatActivity chat = signInAndOpen("1001");
		sendAs("1001", "Call me: 13812345678");
		waitFor(() -> adapter(chat).getCount() == 1);
		View text = row(chat, 0).findViewById(R.id.tv_chatcontent);
		// Expected result per round: tapping outside cancels, item 0 (copy) returns 1 and item 2
		// (delete) returns 2.
		int[] results = {Activity.RESULT_CANCELED, 1, 2};
		for (int i = 0; i < 3; i++) {
			text.performLongClick();
			ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
			// The menu is a separate activity started for a result, so it is built from the intent
			// the chat asked for.
			ContextMenu menu = Robolectric.buildActivity(ContextMenu.class, asked.intent).setup().get();
			// The content frame's first child is the container of the menu items.
			View items = ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
			if (i == 0) menu.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)); // tapped outside
			else ((ViewGroup) items).getChildAt(i == 1 ? 0 : 2).performClick(); // copy, delete
			assertTrue(menu.isFinishing());
			assertEquals(results[i], shadowOf(menu).getResultCode());
			// Handing the menu's result back lets the chat act on it: copy in round 1, delete in
			// round 2.
			shadowOf(chat).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
			if (i == 1) {
				ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Activity.CLIPBOARD_SERVICE);
				assertEquals("Call me: 13812345678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
				// Tapping text that contains a phone number opens a popup whose call entry dials
				// that number.
				text.performClick();
				shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_call).performClick();
				assertEquals("tel:13812345678", shadowOf(chat).getNextStartedActivity().getDataString());
			}
		}
		// The delete finishes later; afterwards the library's stored count must also be 0.
		waitFor(() -> adapter(chat).getCount() == 0);
		assertEquals(0, EMChatManager.getInstance().getConversation("1001").getAllMsgCount());
	}

	@Test
	public void giftRowsShowTheGiftAndTheirPictureFollowsTheLink() throws Exception {
		ChatActivity chat = signInAndOpen("1001");
		// The trailing arguments are passed as key-value pairs: the gift picture URL, UserID and
		// jid.
		sendAs("1001", "Lily gave you a rose", "giftpic", "http://localhost/rose.png", "UserID", "1001", "jid", "8");
		settle();
		sendAs("1001", "You gave Lily a ring", "giftpic", "http://localhost/ring.png", "UserID", "1004", "jid", "1", "tid", "1001");
		settle();
		assertEquals(2, adapter(chat).getCount());
		// Tapping the received gift's picture opens the VIP centre.
		row(chat, 0).findViewById(R.id.rl_picture).performClick();
		assertEquals(VipCenterActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		View mine = row(chat, 1);
		// This message is drawn as sent by the signed-in user; tapping its text opens a profile
		// whose id, 1001, matches its tid attribute.
		assertEquals(EMMessage.Direct.SEND, adapter(chat).getMessage(1).direct);
		mine.findViewById(R.id.tv_chatcontent).performClick();
		assertEquals(1001, shadowOf(chat).getNextStartedActivity().getIntExtra("intent_pesonid", 0));
	}

	@Test
	public void aFailedTextIsResentFromItsMark() throws Exception {
		ChatActivity chat = signInAndOpen("1002");
		EMContactManager.getInstance().addUserToBlackList("1002", true); // while Leo blocks Mia, his texts fail
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("Sorry");
		chat.findViewById(R.id.btn_send).performClick();
		EMMessage sent = EMChatManager.getInstance().getConversation("1002").getLastMessage();
		// With the peer blacklisted, the send ends in FAIL, and the toast joins the send-fail and
		// connection-failure strings.
		waitFor(() -> sent.status == EMMessage.Status.FAIL);
		assertEquals(chat.getString(R.string.send_fail) + chat.getString(R.string.connect_failuer_toast), ShadowToast.getTextOfLatestToast());
		// The status mark beside a failed message is its resend control.
		View mark = row(chat, 0).findViewById(R.id.msg_status);
		assertEquals(View.VISIBLE, mark.getVisibility());
		EMContactManager.getInstance().deleteUserFromBlackList("1002");
		mark.performClick();
		// The negative button declines the resend, so the status must stay FAIL.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertEquals(EMMessage.Status.FAIL, sent.status);
		mark.performClick();
		// The positive button resends the same message object, which now reaches SUCCESS because
		// the blacklist entry is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> sent.status == EMMessage.Status.SUCCESS);
	}

	@Test
	public void textToTheSupportAccountIsAlsoPostedAsAdviceAndClosesTheChat() throws Exception {
		ChatActivity chat = signInAndOpen("5291315");
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("The map does not load");
		chat.findViewById(R.id.btn_send).performClick();
		// A text to this account finishes the screen; the test waits for that before reading the
		// thank-you toast.
		waitFor(chat::isFinishing);
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void olderMessagesLoadWhenTheListIsPulledDown() throws Exception {
		signIn("13800000004");
		EMChatManager.getInstance().clearConversation("1005");
		for (int i = 0; i < 25; i++) sendAs("1005", "message " + i);
		EMChatManager.getInstance().deleteConversation("1005", false, false); // as after a restart: none loaded
		ChatActivity chat = open("1005");
		settle();
		// On opening, the screen loads 21 of the 25 stored messages; the pull brings in the other
		// 4.
		assertEquals(21, adapter(chat).getCount());
		chat.getMessageList().setSelection(0); // scrolled to the top and pulled down
		settle();
		// Drags from y 0 to 400 in 40-pixel steps with the list at its top, then releases.
		for (int y = 0; y <= 400; y += 40) touch(chat.getMessageList(), y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
		touch(chat.getMessageList(), MotionEvent.ACTION_UP, 400);
		settle();
		assertEquals(25, adapter(chat).getCount());
	}

	@Test
	public void aClosedChatNoLongerWatchesTheRooms() throws Exception {
		// The library's private list of chat room listeners is read by reflection; its size before
		// any screen opens is the baseline.
		List<?> watchers = ReflectionHelpers.getField(EMChatManager.getInstance(), "chatRoomListeners");
		int before = watchers.size();
		signInAndOpen("1001");
		ActivityController<ChatActivity> first = controller;
		open("1002");
		first.pause().stop().destroy();
		// Two screens were opened and one destroyed, so exactly one listener above the baseline
		// remains, the one registered by the still-open screen.
		assertEquals(before + 1, watchers.size());
	}
}
