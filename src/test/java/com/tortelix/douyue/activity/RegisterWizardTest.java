/*
 * Drives the registration screens under Robolectric as a user would, then checks what the server,
 * preferences and chat client hold afterwards. Each screen is built with open or next: next takes
 * the Intent the newest step started for result, checks its target and request code, and builds
 * the next screen from it, so intents.get(i) is always the Intent that started steps.get(i + 1).
 * pickPlace and pickHead drive the sub-screens the wizard launches and feed their answers back.
 * The first test walks the whole flow and then unwinds the stack by returning RESULT_OK screen by
 * screen. The second checks single-step rules on screens opened in a shorter chain.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.view.wheel.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Registration: the phone check, the wizard's steps and their rules, the head picture upload, the account created. */
public class RegisterWizardTest extends AppTest {
	/** The screens of one pass and the Intents that started each one after the first. */
	private final List<Activity> steps = new ArrayList<>();
	/**
	 * Kept one shorter than steps; the unwinding loop at the end of the first test relies on this
	 * offset, so only next adds to it.
	 */
	private final List<Intent> intents = new ArrayList<>();

	/**
	 * Runs the screen through its lifecycle to resumed with no starting Intent and records it as a
	 * step without adding to intents, so it suits a first screen or a screen checked on its own.
	 */
	private <T extends Activity> T open(Class<T> screen) {
		T step = Robolectric.buildActivity(screen).setup().get();
		steps.add(step);
		return step;
	}

	/** Opens the screen the last step started for result with 103, as the system does. */
	private <T extends Activity> T next(Class<T> screen) {
		// Takes the newest step's next for-result start out of the queue, so each started Intent
		// is read once; if that step started nothing, reading the Intent fails the test.
		IntentForResult started = shadowOf(steps.get(steps.size() - 1)).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(103, started.requestCode);
		intents.add(started.intent);
		// The new screen gets the very Intent the previous step sent, so any extras it carries
		// reach it.
		T step = Robolectric.buildActivity(screen, started.intent).setup().get();
		steps.add(step);
		return step;
	}

	private static void click(Activity screen, int... ids) {
		// Clicks run in the given order, so a step's choice and its next button can be tapped in
		// one call.
		for (int id : ids) screen.findViewById(id).performClick();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String[] array(Activity screen, int id) {
		return screen.getResources().getStringArray(id);
	}

	/** Taps the place in AdrTab's list (the province's city, or the province alone when city is -1) and hands it back. */
	private void pickPlace(Register2Activity screen, int province, int city) {
		// The place row starts AdrTabActivity for result; the test expects request code 106 for
		// it.
		click(screen, R.id.tv_adr);
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(106, started.requestCode);
		AdrTabActivity tab = Robolectric.buildActivity(AdrTabActivity.class, started.intent).setup().get();
		// Robolectric's TabHost starts no hosted screen: the list is opened here with the tab's Intent and host
		TabHost host = tab.findViewById(android.R.id.tabhost);
		// The list is built from the Intent of the tab spec tagged adr and parented to the tab, so
		// getParent() in the list returns the tab, whose result is handed back to the register
		// screen at the end.
		AdrActivity list = Robolectric.buildActivity(AdrActivity.class, shadowOf(shadowOf(host).getSpecByTag("adr")).getContentAsIntent()).setup().get();
		shadowOf(list).setParent(tab);
		tap(list.findViewById(R.id.lv_province), province);
		// A city of -1 skips the second list, so the province tap alone must finish the list.
		// Example: pickPlace(place, 0, -1) taps only the first province.
		if (city >= 0) tap(list.findViewById(R.id.lv_city), city);
		assertTrue(list.isFinishing());
		// Returns the tab's result code and Intent to Register2 under the request that started it,
		// as the system would on return.
		shadowOf(screen).receiveResult(started.intent, shadowOf(tab).getResultCode(), shadowOf(tab).getResultIntent());
	}

	private static void tap(ListView list, int position) {
		// The row view is built from the adapter so the item listener gets a real view; the
		// position is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the head picture and one of the picker popup's rows after granting what it asks for. */
	private void pickHead(Register9Activity screen, int row, String[] permissions) {
		// Granting first lets the tap reach the popup without a permission request to answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		click(screen, R.id.iv_head);
		// The chooser is a popup window; the latest one is the one the head tap opened, and row is
		// the id of its camera or photo entry.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
	}

	/**
	 * Writes a real 120 by 160 JPEG under AppConfig.IMAGE_PATH so screens decode and upload an
	 * existing file; parent folders are made first in case the image folder is not there yet.
	 * Returns the full path.
	 */
	private static String picture(String name) throws Exception {
		File file = new File(AppConfig.IMAGE_PATH, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	@Test
	public void aManRegistersFromTheChooserWithAHeadPicture() throws Exception {
		// The chooser's register button leads to the phone login screen, the first screen started
		// for result.
		click(open(LoginOrRegisterActivity.class), R.id.tv_register);
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.et_phonenum, "13900000001");
		// Even after the code is sent, the login button stays off while the code field is empty.
		click(login, R.id.tv_get_code);
		waitFor(() -> "The code has been sent".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.findViewById(R.id.tv_login).isEnabled());
		// One extra digit on the server's code makes a wrong code, which must be refused with a
		// toast before the right one is tried.
		type(login, R.id.et_code, server.smsCode("13900000001") + "0");
		click(login, R.id.tv_login);
		waitFor(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.et_code, server.smsCode("13900000001"));
		click(login, R.id.tv_login);
		// Login moves on asynchronously; peek leaves the queued start in place for next to take.
		waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);

		// Each wizard step is built from the previous one's for-result start, then a choice and
		// the next button are tapped.
		click(next(RegisterSexActivity.class), R.id.tv_sex_male);
		click(next(RegisterLoveActivity.class), R.id.tv_love2);
		// Register1 is left at its defaults; the birth year checked at the end comes from them.
		click(next(Register1Activity.class), R.id.tv_next_step);
		Register2Activity place = next(Register2Activity.class);
		// Next stays off on the place step until a place is picked.
		assertFalse(place.findViewById(R.id.tv_next_step).isEnabled());
		// Province 0 with no city, so the server later holds the same place as province and city.
		pickPlace(place, 0, -1);
		click(place, R.id.tv_next_step);
		Register3ForManActivity work = next(Register3ForManActivity.class);
		type(work, R.id.et_job, "Engineer");
		click(work, R.id.tv_next_step);
		Register4Activity names = next(Register4Activity.class);
		type(names, R.id.et_nickname, "Tom");
		type(names, R.id.et_hello, "Hello there");
		click(names, R.id.tv_next_step);
		Register5Activity want = next(Register5Activity.class);
		type(want, R.id.et_dating, "Coffee first");
		click(want, R.id.tv_want3, R.id.tv_next_step);
		click(next(Register6Activity.class), R.id.tv_figure2, R.id.tv_next_step);
		click(next(Register7Activity.class), R.id.tv_liveroom2, R.id.tv_child3, R.id.tv_next_step);
		click(next(Register8Activity.class), R.id.tv_smoking2, R.id.tv_drinking4, R.id.tv_next_step);
		Register9Activity last = next(Register9Activity.class);
		type(last, R.id.et_intro, "I like cycling.");

		// The photo row opens the album picker in single-picture mode, marked by the
		// intent_isselectpic extra.
		pickHead(last, R.id.ll_photo, Permissions.storagePermissions);
		IntentForResult album = shadowOf(last).getNextStartedActivityForResult();
		assertEquals(AlbumImageGridActivity.class.getName(), album.intent.getComponent().getClassName());
		assertTrue(album.intent.getBooleanExtra("intent_isselectpic", false));
		String path = picture("head.jpg");
		// The album answers with the picked path under intent_images; the screen then starts the
		// crop screen with that path.
		shadowOf(last).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("intent_images", path));
		IntentForResult crop = shadowOf(last).getNextStartedActivityForResult();
		assertEquals(path, crop.intent.getStringExtra("intent_path"));
		// The crop answers with the same path; the screen uploads it and submit turns on once the
		// upload has succeeded.
		shadowOf(last).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("intent_path", path));
		waitFor(() -> last.findViewById(R.id.tv_submit).isEnabled());
		click(last, R.id.tv_submit);
		// Submitting creates the account, finishes the last step and starts the main tabs.
		waitFor(last::isFinishing);
		assertEquals(MainTabActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());

		// The new user's id comes from the xml_userinfo preferences; 0 would mean none was saved
		// and would not match the chat user below.
		int id = context.getSharedPreferences("xml_userinfo", 0).getInt(AppConfig.KEY_USER_ID, 0);
		// The chat client must be logged in under the user id as a string.
		assertEquals("" + id, EMChatManager.getInstance().getCurrentUser());
		JSONObject me = postAs(id, "DYGetUserInfoMe.ashx").getJSONObject("result");
		StringBuilder got = new StringBuilder();
		// Every field is followed by a bar, so an empty field still shows as an empty slot.
		// Example: NickName Tom and Sex 1 start the string as Tom|1|.
		for (String field : "NickName Sex Love BirthYear Province City Job Income Hello Want Dating Height Figure Liveroom Child Smoking Drinking Intro".split(" "))
			got.append(me.optString(field)).append('|');
		// The first areas entry is expected as both province and city, since only a province was
		// picked.
		String beijing = array(last, R.array.areas)[0];
		// Each choice is checked through the array it was picked from, by the tapped row's index:
		// tv_love2 gives love[1], tv_want3 want[2], tv_drinking4 drinking[3]. A birth year of this
		// year minus 20, height 170 and annual_income[1] come from steps left untouched.
		assertEquals("Tom|1|" + array(last, R.array.love)[1] + "|" + (Calendar.getInstance().get(Calendar.YEAR) - 20) + "|" + beijing + "|" + beijing
				+ "|Engineer|" + array(last, R.array.annual_income)[1] + "|Hello there|" + array(last, R.array.want)[2] + "|Coffee first|170|"
				+ array(last, R.array.figure)[1] + "|" + array(last, R.array.liveroom)[1] + "|" + array(last, R.array.child)[2] + "|"
				+ array(last, R.array.smoking)[1] + "|" + array(last, R.array.drinking)[3] + "|I like cycling.|", got.toString());
		assertTrue(me.getString("Face").endsWith(".jpg"));

		// Unwinds from the last step down: each step must have finished with RESULT_OK, and that
		// result is fed to the step before under the Intent that started it, which must make that
		// one finish in turn.
		for (int i = steps.size() - 1; i > 0; i--) {
			assertTrue(steps.get(i).isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(steps.get(i)).getResultCode());
			shadowOf(steps.get(i - 1)).receiveResult(intents.get(i - 1), Activity.RESULT_OK, null);
		}
		// The chooser at index 0 is reached last and must finish too, so no registration screen is
		// left open.
		assertTrue(steps.get(0).isFinishing());
	}

	@Test
	public void stepRules() throws Exception {
		// the birthday's day is cut to the month's length
		Register1Activity birthday = open(Register1Activity.class);
		WheelView month = birthday.findViewById(R.id.wv_birthday_month);
		month.setCurrentItem(0);
		((WheelView) birthday.findViewById(R.id.wv_birthday_day)).setCurrentItem(30);
		// Day index 30 is day 31 in January; moving to April, which has 30 days, must pull it back
		// to 30, and month index 3 is stored as 4.
		month.setCurrentItem(3);
		click(birthday, R.id.tv_next_step);
		assertEquals(4, LoginActivity.sharedUserInfo.getBirthMonth());
		assertEquals(30, LoginActivity.sharedUserInfo.getBirthDay());

		// a city is kept with its province, and a woman goes on to job and education
		LoginActivity.sharedUserInfo.setSex(0);
		// Works because tapping next on Register1 queued a for-result start.
		Register2Activity place = next(Register2Activity.class);
		pickPlace(place, 2, 0);
		// An areas entry holds a province and its cities split by spaces; province 2, city 0 gives
		// parts 0 and 1, stored with the china string as country.
		String[] hebei = array(place, R.array.areas)[2].split(" ");
		assertEquals(place.getString(R.string.china) + hebei[0] + hebei[1], LoginActivity.sharedUserInfo.getCountry()
				+ LoginActivity.sharedUserInfo.getProvince() + LoginActivity.sharedUserInfo.getCity());
		click(place, R.id.tv_next_step);
		// Sex 0 leads to Register3ForWoman; leaving it untouched stores education[5] as the
		// school.
		click(next(Register3ForWomanActivity.class), R.id.tv_next_step);
		assertEquals(array(place, R.array.education)[5], LoginActivity.sharedUserInfo.getSchool());

		// a nickname is needed; the greeting, dating and intro texts stop at their limits
		Register4Activity names = next(Register4Activity.class);
		// A nickname of spaces alone counts as empty and keeps next off.
		type(names, R.id.et_nickname, "   ");
		assertFalse(names.findViewById(R.id.tv_next_step).isEnabled());
		type(names, R.id.et_nickname, "Ann");
		assertTrue(names.findViewById(R.id.tv_next_step).isEnabled());
		assertLimit(names, R.id.et_hello, 80);
		// Register5 and Register9 are opened outside the chain only to check their limits.
		assertLimit(open(Register5Activity.class), R.id.et_dating, 80);
		Register9Activity last = open(Register9Activity.class);
		assertLimit(last, R.id.et_intro, 200);
		EditText intro = last.findViewById(R.id.et_intro);
		intro.getText().insert(0, "bb"); // text put in front at the limit is dropped, not the end
		assertEquals(new String(new char[200]).replace('\0', 'a'), intro.getText().toString());

		// a camera shot goes to the crop screen; with no upload token the upload fails and submit stays off
		assertFalse(last.findViewById(R.id.tv_submit).isEnabled());
		// The camera row, with camera permissions granted, starts the image capture action with an
		// output Uri extra.
		pickHead(last, R.id.ll_camera, Permissions.cameraPermissions);
		IntentForResult camera = shadowOf(last).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Capture answers with no data; the screen then sends the fixed file camera_head.jpg in
		// the image folder to the crop screen.
		shadowOf(last).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(last).getNextStartedActivityForResult();
		assertEquals(AppConfig.IMAGE_PATH + "camera_head.jpg", crop.intent.getStringExtra("intent_path"));
		// The crop result names a real file, but without an upload token the upload fails; the
		// test waits for the screen's toast, then sees submit still off.
		shadowOf(last).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("intent_path", picture("camera_head.jpg")));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(last.findViewById(R.id.tv_submit).isEnabled());
	}

	/** Text typed past the limit is dropped, and the counter shows "limit/limit". */
	private static void assertLimit(Activity screen, int field, int limit) {
		EditText text = screen.findViewById(field);
		// Fills the field with exactly limit a's, then appends one more, which must be dropped.
		// Example: limit 80 gives 80 a's and the counter 80/80.
		text.setText(new String(new char[limit]).replace('\0', 'a'));
		text.append("b");
		assertEquals(limit, text.length());
		// The counter is looked up on the screen, so each screen has one tv_word_length showing
		// the current field's count.
		assertEquals(limit + "/" + limit, ((TextView) screen.findViewById(R.id.tv_word_length)).getText().toString());
	}
}
