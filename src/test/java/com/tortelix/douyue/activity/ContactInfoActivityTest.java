/*
 * Checks the save path of the contact details editor. The helper opens it with the stored phone
 * and empty other extras, types into three fields, presses save and waits until the screen
 * finishes. Unchanged input ends with RESULT_CANCELED, and a stored account id the server does not
 * know makes the save end with a log-in-again toast.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ContactInfoActivityTest extends AppTest {

	/** Opens the screen as the profile editor does, types into the fields given (phone, WeChat, QQ) and saves. */
	private ContactInfoActivity edit(String phone, String wechat, String qq) throws Exception {
		Intent intent = new Intent(context, ContactInfoActivity.class).putExtra("intent_phone", "13800000004")
				.putExtra("intent_wx", "").putExtra("intent_qq", "").putExtra("intent_douyin", "");
		ContactInfoActivity screen = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.et_contact_phone)).setText(phone);
		((EditText) screen.findViewById(R.id.et_contact_wx)).setText(wechat);
		((EditText) screen.findViewById(R.id.et_contact_qq)).setText(qq);
		screen.findViewById(R.id.toolbar_iv_right).performClick();
		// The screen finishes both when nothing changed and after the save request returns, so
		// waiting on isFinishing covers both outcomes.
		waitFor(screen::isFinishing);
		return screen;
	}

	@Test
	public void unchangedContactWaysCloseWithoutSavingAndARefusalIsShown() throws Exception {
		signIn("13800000004");
		// Spaces are not a change: "13800000004  " matches the stored phone and " " matches the
		// empty QQ field.
		ContactInfoActivity unchanged = edit("13800000004  ", "", " ");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

		context.getSharedPreferences("xml_userinfo", 0).edit().putInt(AppConfig.KEY_USER_ID, 9999).commit(); // unknown there
		// A real change, so the save is sent and refused for the unknown id.
		edit("13800000004", "leo", "");
		assertEquals("Please log in again", ShadowToast.getTextOfLatestToast());
	}
}
