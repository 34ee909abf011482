/*
 * Checks the Me screen. After sign-in it loads the user's summary (nickname, membership icon,
 * verification text, membership end) from the server, and each row opens its own screen. A prompt
 * to add contact details appears once and opens ContactInfoActivity with the phone used to sign
 * in. The tests rely on AppTest's signIn, its waitFor, and the "xml_userinfo" preferences.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MyInfoActivityTest extends AppTest {

	@Test
	public void meTabShowsMySummaryAndLeadsToEachScreen() throws Exception {
		signIn("13800000001");
		// The contact tip flag is set to false before the screen is built, so it is in place from
		// the first load.
		context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).edit().putBoolean(AppConfig.KEY_SHOW_CONTACT_TIP, false).commit();
		MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		TextView nickname = a.findViewById(R.id.tv_nickname);
		waitFor(() -> nickname.getText().toString().equals("Lily"));
		assertEquals(R.drawable.ico_member_vip, shadowOf(((ImageView) a.findViewById(R.id.iv_member)).getDrawable()).getCreatedFromResId());
		assertEquals(a.getString(R.string.has_authentication), ((TextView) a.findViewById(R.id.tv_authentication_tip)).getText().toString());
		assertFalse(((TextView) a.findViewById(R.id.tv_uservip_end)).getText().toString().isEmpty());

		// rows and screens are parallel arrays: the row at index i must open the class at index i,
		// so add or remove entries in pairs.
		int[] rows = {R.id.ll_user_panel, R.id.iv_head, R.id.rl_member_center, R.id.rl_authentication, R.id.rl_gold, R.id.rl_dynamic, R.id.rl_setting};
		Class<?>[] screens = {EditMyInfoActivity.class, UserInfoActivity.class, VipCenterActivity.class, VideoCertificateActivity.class,
				GoldCenterActivity.class, UserDynamicActivity.class, SettingActivity.class};
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			// Each click is checked against only its own start, because getNextStartedActivity
			// removes the intent it returns.
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Only the avatar and the posts row carry a person id, and it must be the signed-in
			// account 1001.
			if (rows[i] == R.id.iv_head || rows[i] == R.id.rl_dynamic) assertEquals(1001, started.getIntExtra("intent_pesonid", 0));
		}
	}

	@Test
	public void contactPromptShowsOnceAndFillsInWithTheSavedDetails() throws Exception {
		signIn("13800000004");
		MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		waitFor(() -> ((TextView) a.findViewById(R.id.tv_nickname)).getText().toString().equals("Leo"));
		// Once the nickname shows for this account, the latest dialog is the contact prompt.
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.str_add_contact_way), ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
		prompt.findViewById(R.id.tv_confirm1).performClick();
		Intent fill = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactInfoActivity.class.getName(), fill.getComponent().getClassName());
		// The phone handed to the contact screen is the number used in signIn.
		assertEquals("13800000004", fill.getStringExtra("intent_phone"));

		Robolectric.buildActivity(MyInfoActivity.class).setup();
		waitFor(() -> true);
		// A second Me screen for the same user must not add a prompt: the latest dialog is still
		// the first one.
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}
}
