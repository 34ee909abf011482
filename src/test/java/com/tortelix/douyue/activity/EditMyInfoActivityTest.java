/*
 * Drives the edit-profile screen: wheel pickers, the address and contact screens, photos from the
 * camera or the album through cropping, and the voice intro recorder. Each change is then checked
 * against the server with me(), which reads user 1002's own profile. The screen saves when it is
 * left with the toolbar back button or paused, so most tests end with back(), which waits until
 * the screen finishes. open() signs in, waits for the loaded nickname and clears any activities
 * started during setup. Pickers and the photo menu are popup windows, and popup and pick find them
 * as the application's latest PopupWindow.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.util.VoiceRecorder;
import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.view.wheel.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

public class EditMyInfoActivityTest extends AppTest {

	/**
	 * The wait for the loaded nickname means the fields hold the server's values before a test
	 * edits them. Clearing the started activities means getNextStartedActivityForResult returns
	 * only what the test itself starts.
	 */
	private EditMyInfoActivity open() throws Exception {
		signIn("13800000002"); // Mia
		EditMyInfoActivity a = Robolectric.buildActivity(EditMyInfoActivity.class).setup().get();
		waitFor(() -> text(a, R.id.et_nickname).equals("Mia"));
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	private JSONObject me() throws Exception {
		// Profile fields are read from the "result" object of the own-info reply, as user 1002.
		return postAs(1002, "DYGetUserInfoMe.ashx").getJSONObject("result");
	}

	private void back(EditMyInfoActivity a) throws Exception {
		a.findViewById(R.id.toolbar_iv_left).performClick();
		// Leaving the screen is what triggers the save; finishing marks the save reply as handled.
		waitFor(a::isFinishing);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View popup(int id) {
		// Only the most recent popup is looked at, so the picker or menu being driven must be the
		// last one opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	/** Turns the latest picker's wheel to an item and confirms. */
	private static void pick(int wheel, int item) {
		((WheelView) popup(wheel)).setCurrentItem(item);
		// Confirming writes the wheel's current item into the screen's field and closes the
		// picker.
		popup(R.id.tv_confirm).performClick();
	}

	/**
	 * Every field is changed first and saved once by back(). The server then holds each value, and
	 * RESULT_OK tells the caller to refresh.
	 */
	@Test
	public void fieldsPickersAndAddressAreSavedOnBack() throws Exception {
		EditMyInfoActivity a = open();
		((EditText) a.findViewById(R.id.et_nickname)).setText("Mia Rose");
		a.findViewById(R.id.rl_love_state).performClick();
		// Wheel item 2 is entry 2 of the love array, both on screen and as the saved text.
		pick(R.id.wv_option, 2);
		String love = a.getResources().getStringArray(R.array.love)[2];
		assertEquals(love, text(a, R.id.tv_love_state));
		a.findViewById(R.id.rl_height).performClick();
		// Item 30 of the height wheel shows as "170" with the unit and is saved as "170".
		pick(R.id.wv_option, 30);
		assertEquals(a.getString(R.string.str_height_with_unit, "170"), text(a, R.id.tv_height));
		a.findViewById(R.id.rl_birthday).performClick();
		pick(R.id.wv_year, 0);
		// Year wheel item 0 is the year 60 years before the current year; that is the BirthYear
		// the server must end up with.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 60;
		// A single tap turns hiding the registration time on, which is saved as IsHideTime 1.
		a.findViewById(R.id.rl_hideregtime).performClick();
		a.findViewById(R.id.rl_adr).performClick();
		ShadowActivity.IntentForResult adr = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AdrTabActivity.class.getName(), adr.intent.getComponent().getClassName());
		// The city comes back empty, and the saved City equals the province "Hebei".
		shadowOf(a).receiveResult(adr.intent, Activity.RESULT_OK, new Intent().putExtra("intent_province", "Hebei").putExtra("intent_city", ""));
		back(a);

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		JSONObject me = me();
		assertEquals("Mia Rose", me.getString("NickName"));
		assertEquals(love, me.getString("Love"));
		assertEquals("170", me.getString("Height"));
		assertEquals(year, me.getInt("BirthYear"));
		assertEquals(1, me.getInt("IsHideTime"));
		assertEquals("Hebei", me.getString("Province"));
		assertEquals("Hebei", me.getString("City"));
	}

	/**
	 * Pausing saves, and the love change is made while that save's reply is still out. The
	 * RESULT_OK wait marks a reply handled, and the final save on back stores item 3, so the
	 * change made mid-save is not dropped.
	 */
	@Test
	public void aChangeMadeWhileASaveIsOutIsSavedWithTheNext() throws Exception {
		signIn("13800000002"); // Mia
		ActivityController<EditMyInfoActivity> screen = Robolectric.buildActivity(EditMyInfoActivity.class).setup();
		EditMyInfoActivity a = screen.get();
		waitFor(() -> text(a, R.id.et_nickname).equals("Mia"));
		screen.pause().stop().start().resume(); // leaving the screen for a moment saves; the reply is still out
		a.findViewById(R.id.rl_love_state).performClick();
		pick(R.id.wv_option, 3);
		waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
		back(a);
		assertEquals(a.getResources().getStringArray(R.array.love)[3], me().getString("Love"));
	}

	@Test
	public void saveShowsTheServersRefusalOrTheConnectionError() throws Exception {
		// An empty nickname stops the save with a toast, and the server keeps the old name.
		EditMyInfoActivity a = open();
		((EditText) a.findViewById(R.id.et_nickname)).setText("");
		back(a);
		assertEquals("Please enter a nickname", ShadowToast.getTextOfLatestToast());
		assertEquals("Mia", me().getString("NickName"));

		// A fresh screen is left after the server stops, so the save fails and the connection
		// error toast is shown.
		EditMyInfoActivity b = Robolectric.buildActivity(EditMyInfoActivity.class).setup().get();
		server.stop();
		back(b);
		assertEquals(b.getString(R.string.connct_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactDetailsComeBackFromTheContactScreenAndAreSaved() throws Exception {
		EditMyInfoActivity a = open();
		// The contact tip is visible until the row is first tapped. The tap hides it and stores
		// false under KEY_CONTACT_WAY_TIP in xml_userinfo, so the tip stays hidden afterwards.
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_contact_way_tip).getVisibility());
		a.findViewById(R.id.rl_contact_way).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.iv_contact_way_tip).getVisibility());
		assertFalse(context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).getBoolean(AppConfig.KEY_CONTACT_WAY_TIP, true));
		ShadowActivity.IntentForResult contact = shadowOf(a).getNextStartedActivityForResult();
		// The contact screen is started for result with request code 108.
		assertEquals(108, contact.requestCode);

		// The real contact screen is built from the same intent, and its result code and data are
		// handed back to the edit screen unchanged.
		ContactInfoActivity c = Robolectric.buildActivity(ContactInfoActivity.class, contact.intent).setup().get();
		((EditText) c.findViewById(R.id.et_contact_wx)).setText("mia_wx");
		c.findViewById(R.id.toolbar_iv_right).performClick();
		waitFor(c::isFinishing);
		shadowOf(a).receiveResult(contact.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		// Only WeChat was filled in, so only its icon shows, and after saving the server's QQ is
		// empty.
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_contact_wx).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iv_contact_qq).getVisibility());
		back(a);
		assertEquals("mia_wx", me().getString("WeChat"));
		assertEquals("", me().optString("QQ"));
	}

	private static String picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 60x40 JPEG is written to the cache, and its path is returned for the album
			// result.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	private JSONArray pics() throws Exception {
		// In Pic1 the first entry is the head photo: setting a head moves that photo to index 0
		// and into Face.
		return me().getJSONArray("Pic1");
	}

	/**
	 * Position 0 of the strip is the add cell. The album must be opened in single-pick mode
	 * (intent_isselectpic). Its path goes to the crop screen, and the crop result triggers the
	 * upload; the method waits until the server lists count photos.
	 */
	private void addPhoto(EditMyInfoActivity a, String path, int count) throws Exception {
		AdapterView<?> pics = a.findViewById(R.id.hlv_pics);
		pics.performItemClick(pics, 0, 0);
		popup(R.id.ll_photo).performClick();
		ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AlbumImageGridActivity.class.getName(), album.intent.getComponent().getClassName());
		assertTrue(album.intent.getBooleanExtra("intent_isselectpic", false));
		shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("intent_images", path));
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ImageFilterCropActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(path, crop.intent.getStringExtra("intent_path"));
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("intent_path", path));
		waitFor(() -> pics().length() == count);
	}

	private void photoAction(EditMyInfoActivity a, int position, int action) {
		AdapterView<?> pics = a.findViewById(R.id.hlv_pics);
		// Positions count the add cell, so position 1 is the first photo and position 2 the
		// second.
		pics.performItemClick(pics, position, 0);
		popup(action).performClick();
	}

	@Test
	public void photosAreUploadedFromTheAlbumThroughCropAndReordered() throws Exception {
		EditMyInfoActivity a = open();
		saveUpdateState(1002);
		// Storage and camera permissions are granted first, so both menu entries go straight to
		// their screens.
		shadowOf(a.getApplication()).grantPermissions(Permissions.storagePermissions);
		shadowOf(a.getApplication()).grantPermissions(Permissions.cameraPermissions);
		AdapterView<?> hlv = a.findViewById(R.id.hlv_pics);
		hlv.performItemClick(hlv, 0, 0);
		popup(R.id.ll_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes to the Uri given in EXTRA_OUTPUT, so its OK result carries no data.
		// The crop screen is then pointed at Camera_head.jpg under IMAGE_PATH.
		assertTrue(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) instanceof Uri);
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(AppConfig.IMAGE_PATH + "Camera_head.jpg", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("intent_path"));
		hlv.performItemClick(hlv, 0, 0);
		popup(R.id.ll_photo).performClick();
		// A cancelled album pick starts nothing, not even the crop screen.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		String first = picture("first.jpg"), second = picture("second.jpg");
		addPhoto(a, first, 1);
		addPhoto(a, second, 2);
		// head is the first upload and other the second, since uploads are appended in order.
		String head = pics().getString(0), other = pics().getString(1);
		// Setting position 2 (the second photo) as head moves it to index 0 and makes it Face.
		photoAction(a, 2, R.id.ll_set_head);
		waitFor(() -> pics().getString(0).equals(other));
		assertEquals(other, me().getString("Face"));
		// After that reorder, position 2 holds the old head, so deleting it leaves only other.
		photoAction(a, 2, R.id.ll_delete);
		waitFor(() -> pics().length() == 1);
		assertEquals(other, pics().getString(0));
		assertNotEquals(head, other);

		// The preview opens the pager on the local path of the remaining photo, not on its server
		// URL.
		photoAction(a, 1, R.id.ll_preview);
		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(GestureImagePagerActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(second, preview.getStringArrayExtra("intent_images")[0]);
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Press and event times are the same, and the point (1, 1) lies inside the view, so the
		// button's touch handling sees an ordinary press or release.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	@Test
	public void voiceIntroIsRecordedUploadedAndDeleted() throws Exception {
		// External storage is reported as mounted before the screen opens and the recorder is
		// used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EditMyInfoActivity a = open();
		saveUpdateState(1002);
		a.findViewById(R.id.rl_voice).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_recorder_voice).getVisibility());
		View record = a.findViewById(R.id.iv_recorder_start_voice);
		touch(record, MotionEvent.ACTION_DOWN);
		// Releasing at once, without any recorded time, gives the short-recording toast and keeps
		// nothing.
		touch(record, MotionEvent.ACTION_UP);
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());

		touch(record, MotionEvent.ACTION_DOWN);
		// The private recorder field is read through reflection to get the file path it records
		// to. 2000 bytes are written there, so the upload has a non-empty file.
		Field recorder = EditMyInfoActivity.class.getDeclaredField("voiceRecorder");
		recorder.setAccessible(true);
		try (FileOutputStream mic = new FileOutputStream(((VoiceRecorder) recorder.get(a)).getVoiceFilePath())) {
			mic.write(new byte[2000]); // what the microphone would have recorded
		}
		Thread.sleep(2000); // the recorder's clock is the wall clock
		// Advancing the main looper by 2.5 s lets the screen's timer tick, so the counter reads
		// the 2 whole seconds that passed on the wall clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("2\"", text(a, R.id.tv_recorder_audiosec));
		touch(record, MotionEvent.ACTION_UP);
		// After release the delete button shows, which means the recording was kept.
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_recorder_voice_delete).getVisibility());
		// Confirming uploads the recording. The server then stores 2 seconds and a file name, and
		// the screen switches to showing the saved voice.
		a.findViewById(R.id.tv_voice_confirm).performClick();
		waitFor(() -> me().getInt("UserAudioSec") == 2);
		assertFalse(me().getString("UserAudioFile").isEmpty());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_show_voice).getVisibility());

		a.findViewById(R.id.iv_voice_delete).performClick();
		// Confirming the delete clears the server's file name and sets the seconds back to 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> me().getString("UserAudioFile").isEmpty());
		assertEquals(0, me().getInt("UserAudioSec"));
	}
}
