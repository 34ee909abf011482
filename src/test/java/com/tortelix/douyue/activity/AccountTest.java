/*
 * Tests account screens end to end against the stub server as seeded users. Settings is covered
 * through its switches, phone change, cache clearing and sign-out, and also with system
 * notifications off. The other tests cover freezing an account, sending advice, and reporting a
 * user with a screenshot. Screens, dialogs and button presses go through the inherited open,
 * nextDialog and press helpers. Effects on the server are checked through later requests or
 * through the server's stored records.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.util.Permissions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

public class AccountTest extends ScreensBase {

	/** The media store as a device keeps it for this job: deleting the rows of files it never listed removes none. */
	public static class NoMedia extends ContentProvider {
		/**
		 * Every call returns null or 0 and stores nothing, so the settings screen's media deletes
		 * succeed while changing nothing.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static int shown(Activity screen, int imageId) {
		// The drawable resource id the ImageView's drawable was created from, compared with
		// R.drawable ids to read a switch or check mark.
		return shadowOf(((ImageView) screen.findViewById(imageId)).getDrawable()).getCreatedFromResId();
	}

	private boolean listed(int viewer, int userId) throws Exception {
		Map<String, String> p = signed(viewer);
		p.put("nearby", "1");
		// The reply's result array is searched as JSON text. The trailing comma keeps the text
		// "UserID":10050 from matching user 1005.
		return post("DYGetUserList.ashx", p).getJSONArray("result").toString().contains("\"UserID\":" + userId + ",");
	}

	@Test
	public void settingsSwitchesPhoneCacheAndLogout() throws Exception {
		// User 1004, as the sign-out checks below confirm.
		signIn("13800000004"); // Leo
		shadowOf((Application) context).grantPermissions(Permissions.storagePermissions);
		// 4096 bytes in the cache folder, so the cache size is not empty and clearing has a file
		// to delete.
		File junk = new File(context.getCacheDir(), "junk");
		try (FileOutputStream out = new FileOutputStream(junk)) {
			out.write(new byte[4096]);
		}
		Robolectric.setupContentProvider(NoMedia.class, MediaStore.AUTHORITY); // Robolectric's own refuses such deletes
		SettingActivity settings = open(SettingActivity.class, null);
		// The middle four digits of the stored phone are masked.
		assertEquals("138****0004", text(settings, R.id.tv_phonenum));
		assertFalse(text(settings, R.id.tv_cache_size).isEmpty());

		// The switches are kept under the keys the app reads when it starts.
		SharedPreferences prefs = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
		settings.findViewById(R.id.rl_sound).performClick();
		assertFalse(prefs.getBoolean(AppConfig.KEY_SOUND, true));
		assertEquals(R.drawable.push_turn_off, shown(settings, R.id.iv_sound));
		settings.findViewById(R.id.rl_newmsg).performClick(); // off: vibrate goes off with it
		assertFalse(prefs.getBoolean(AppConfig.KEY_NEW_MSG, true));
		assertFalse(prefs.getBoolean(AppConfig.KEY_VIBRATE, true));
		assertEquals(R.drawable.push_turn_off, shown(settings, R.id.iv_vibrate));
		// A second SettingActivity reads the stored switches anew, while the first screen is still
		// the one used below.
		assertEquals(R.drawable.push_turn_off, shown(open(SettingActivity.class, null), R.id.iv_newmsg)); // still off on coming back
		assertFalse(prefs.getBoolean(AppConfig.KEY_NEW_MSG, true));
		settings.findViewById(R.id.rl_newmsg).performClick(); // on again: sound and vibrate stay off
		assertTrue(prefs.getBoolean(AppConfig.KEY_NEW_MSG, false));
		assertFalse(prefs.getBoolean(AppConfig.KEY_VIBRATE, true));

		int[] rows = {R.id.rl_blacklist, R.id.rl_freeze_account, R.id.rl_advice};
		Class<?>[] screens = {BlackListActivity.class, FreezeUserActivity.class, AdviceActivity.class};
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}

		settings.findViewById(R.id.rl_change_phonenum).performClick();
		IntentForResult change = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), change.intent.getComponent().getClassName());
		// The login screen is not run. Its reply is simulated by storing a new phone under the key
		// the settings screen reads and returning RESULT_OK with the same request code.
		assertEquals(2, change.intent.getIntExtra("", 0));
		assertEquals(105, change.requestCode);
		context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).edit().putString("key_phone", "13912345678").commit();
		shadowOf(settings).receiveResult(change.intent, Activity.RESULT_OK, null);
		// On the result, the screen reads the phone again and masks it the same way.
		assertEquals("139****5678", text(settings, R.id.tv_phonenum));

		settings.findViewById(R.id.rl_clear_cache).performClick();
		// Clearing finishes later, so the test waits for the completion toast before checking the
		// size and the file.
		waitFor(() -> settings.getString(R.string.str_clear_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(settings, R.id.tv_cache_size));
		assertFalse(junk.exists());

		settings.findViewById(R.id.tv_logout).performClick();
		AlertDialog out = nextDialog(null);
		// Cancelling keeps user 1004 signed in.
		press(out, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1004, MyApplication.getInstance().getUserId());
		settings.findViewById(R.id.tv_logout).performClick();
		// Confirming signs out: the screen finishes, the user id becomes 0, and the
		// login-or-register screen opens.
		press(nextDialog(out), AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		assertEquals(0, MyApplication.getInstance().getUserId());
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withSystemNotificationsOffTheSwitchesAreOffAndLeadToTheSystemPage() throws Exception {
		signIn("13800000004");
		// Notifications are turned off at system level for this app before the settings screen
		// opens.
		shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		SettingActivity settings = open(SettingActivity.class, null);
		assertEquals(R.drawable.push_turn_off, shown(settings, R.id.iv_newmsg));
		assertEquals(R.drawable.push_turn_off, shown(settings, R.id.iv_sound));
		settings.findViewById(R.id.rl_newmsg).performClick();
		AlertDialog open = nextDialog(null);
		assertEquals(settings.getString(R.string.dialog_open_msg), shadowOf(open).getMessage().toString());
		// Confirming the dialog opens the system notification page for this package instead of
		// flipping the switch.
		press(open, AlertDialog.BUTTON_POSITIVE);
		Intent system = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
		assertEquals(context.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		// Read with a default of true, so false here means the app stored the switch as off.
		assertFalse(context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE).getBoolean(AppConfig.KEY_NEW_MSG, true));
	}

	@Test
	public void freezingAsksFirstThenSignsOutAndHidesTheUser() throws Exception {
		// User 1005, checked below in user 1001's nearby list.
		signIn("13800000005"); // Max
		FreezeUserActivity freeze = open(FreezeUserActivity.class, null);
		freeze.findViewById(R.id.ll_freeze_reason2).performClick();
		assertEquals(R.drawable.ico_checked, shown(freeze, R.id.iv_freeze_reason2));
		((EditText) freeze.findViewById(R.id.et_feedback)).setText(" Moving away ");
		freeze.findViewById(R.id.tv_freeze).performClick();
		AlertDialog ask = nextDialog(null);
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		// Cancelling freezes nothing: 1005 still appears when user 1001 asks for the nearby list.
		assertTrue(listed(1001, 1005));
		freeze.findViewById(R.id.tv_freeze).performClick();
		ask = nextDialog(ask);
		press(ask, AlertDialog.BUTTON_POSITIVE);
		AlertDialog done = nextDialog(ask);
		assertEquals(freeze.getString(R.string.str_freeze_success), shadowOf(done).getMessage().toString());
		// Back cannot dismiss the success dialog, so its button is the only way on.
		assertFalse(shadowOf(done).isCancelable());
		press(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, MyApplication.getInstance().getUserId());
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(freeze).getNextStartedActivity().getComponent().getClassName());
		// After freezing, the server leaves 1005 out of user 1001's nearby list.
		assertFalse(listed(1001, 1005));
	}

	@Test
	public void adviceIsSentOnlyWithContent() throws Exception {
		signIn("13800000002");
		AdviceActivity advice = open(AdviceActivity.class, null);
		View submit = advice.findViewById(R.id.tv_submit);
		EditText content = advice.findViewById(R.id.ad_content);
		// Submit stays disabled for empty and blank content, and any non-blank text enables it.
		assertFalse(submit.isEnabled());
		content.setText("   ");
		assertFalse(submit.isEnabled());
		content.setText("More filters please");
		assertTrue(submit.isEnabled());
		((EditText) advice.findViewById(R.id.et_contact)).setText("mia@example.com");
		submit.performClick();
		waitFor(advice::isFinishing);
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		// The server's private records list holds what was submitted, and this advice is its first
		// entry.
		List<Map<String, Object>> stored = ReflectionHelpers.getField(server, "records");
		assertEquals("mia@example.com", stored.get(0).get("contact"));
	}

	@Test
	public void aReportWithAReasonAndAScreenshotIsUploadedAndReceived() throws Exception {
		signIn("13800000001");
		saveUpdateState(1001); // the upload token
		shadowOf((Application) context).grantPermissions(Permissions.storagePermissions);
		File shot = new File(context.getCacheDir(), "shot.jpg");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// A real JPEG of 80 by 120 pixels, so the upload carries decodable image data from a
			// path the screen can read.
			Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ReportUserActivity report = open(ReportUserActivity.class,
				new Intent(context, ReportUserActivity.class).putExtra("intent_pesonid", 1004));
		report.findViewById(R.id.ll_fraud).performClick();
		assertEquals(R.drawable.ico_checked, shown(report, R.id.iv_fraud));
		((EditText) report.findViewById(R.id.et_other)).setText("Asked for money");
		// Typing other text shows its delete button.
		assertEquals(View.VISIBLE, report.findViewById(R.id.iv_other_delete).getVisibility());

		report.findViewById(R.id.rl_screenshot).performClick();
		// The screenshot row opens a popup, and its photo item starts the album picker for a
		// result.
		shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.ll_photo).performClick();
		IntentForResult album = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(AlbumImageGridActivity.class.getName(), album.intent.getComponent().getClassName());
		assertTrue(album.intent.getBooleanExtra("intent_isselectpic", false));
		assertEquals(101, album.requestCode);
		// The album's reply is simulated with the saved file's path.
		shadowOf(report).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("intent_images", shot.getPath()));
		assertEquals(View.VISIBLE, report.findViewById(R.id.iv_screenshot).getVisibility());
		report.findViewById(R.id.iv_screenshot).performClick();
		// Tapping the thumbnail opens a viewer with that path first in intent_images.
		assertEquals(shot.getPath(), shadowOf(report).getNextStartedActivity().getStringArrayExtra("intent_images")[0]);

		report.findViewById(R.id.toolbar_tv_right).performClick(); // submit
		AlertDialog received = nextDialog(null);
		// This message appears only after the submit round trip has completed.
		assertEquals("Your report has been received", shadowOf(received).getMessage().toString());
		press(received, AlertDialog.BUTTON_POSITIVE);
		// Confirming the received dialog closes the report screen.
		assertTrue(report.isFinishing());
	}
}
