/*
 * Drives LoginActivity in the mode given by its int extra. The titles show 0 starts as register, 1
 * as login and 2 as change number, and the server's reply to a code request can switch register
 * and login. enterCode types the number, asks for a code, waits for the sent toast and types the
 * code the server generated, read through server.smsCode. A successful login stores the user in
 * xml_userinfo and signs into chat. A number change stores the new number, which then works for
 * signing in. The agreement link hands its URL to the web view screen.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chooser and the phone screen (log in, get a code, change the number, the agreement) against the backend stand-in. */
public class LoginActivityTest extends AppTest {

	private LoginActivity open(int type) {
		return Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class).putExtra("", type)).setup().get();
	}

	/** Types the number key by key, as the screen spaces it. */
	private static void typePhone(Activity login, String phone) {
		EditText field = login.findViewById(R.id.et_phonenum);
		// The number is appended one character at a time so the field's spacing applies as it
		// would when typing: "13800000003" shows as "138 0000 0003".
		for (char c : phone.toCharArray()) field.append("" + c);
	}

	/** Asks for a code and types the one the server "sent". */
	private void enterCode(Activity login, String phone) throws Exception {
		typePhone(login, phone);
		login.findViewById(R.id.tv_get_code).performClick();
		waitFor(() -> "The code has been sent".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) login.findViewById(R.id.et_code)).setText(server.smsCode(phone));
	}

	@Test
	public void logInFromTheChooserWithAnSmsCode() throws Exception {
		LoginOrRegisterActivity chooser = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		chooser.findViewById(R.id.tv_login).performClick();
		IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
		// The chooser starts the phone screen for result with request code 104; its intent is
		// reused so the screen opens in the chooser's mode.
		assertEquals(104, started.requestCode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		assertEquals(login.getString(R.string.login), login.toolbar_title.getText().toString());
		enterCode(login, "13800000002");
		login.findViewById(R.id.tv_login).performClick();
		waitFor(login::isFinishing);
		// A successful login starts the main tabs, finishes with RESULT_OK and dismisses the
		// progress dialog. It also stores the user id 1002 and nickname, and sets the chat user to
		// "1002".
		assertEquals(MainTabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		SharedPreferences user = context.getSharedPreferences("xml_userinfo", 0);
		assertEquals(1002, user.getInt(AppConfig.KEY_USER_ID, 0));
		assertEquals("Mia", user.getString("key_nickname", ""));
		assertEquals("1002", EMChatManager.getInstance().getCurrentUser());
		// Handing the OK result back to the chooser makes it finish as well.
		shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void smsCodeNeedsANumberAndTheServersAnswerSwitchesRegisterAndLogin() throws Exception {
		LoginActivity register = open(0);
		TextView button = register.findViewById(R.id.tv_get_code);
		button.performClick();
		// With no number typed, the code request stops at a toast before anything is sent.
		assertEquals(register.getString(R.string.input_phonenum), ShadowToast.getTextOfLatestToast());
		typePhone(register, "13800000003"); // already registered: -5 turns the screen into login
		assertEquals("138 0000 0003", ((TextView) register.findViewById(R.id.et_phonenum)).getText().toString());
		button.performClick();
		// The button is disabled while the request is out, and then counts down from 30 in its
		// label.
		assertFalse(button.isEnabled());
		waitFor(() -> register.getString(R.string.get_code_with_time, 30).equals(button.getText().toString()));
		assertEquals(register.getString(R.string.login), register.toolbar_title.getText().toString());
		// The server issued a 4-digit code even though the screen switched to login.
		assertEquals(4, server.smsCode("13800000003").length());

		LoginActivity login = open(1); // not registered: -4 turns the screen into register
		enterCode(login, "13900000003");
		waitFor(() -> login.getString(R.string.register).equals(login.toolbar_title.getText().toString()));

		LoginActivity offline = open(1);
		typePhone(offline, "13800000001");
		// With the server stopped, the request fails with the connection error, and the button is
		// enabled again so the user can retry.
		server.stop();
		offline.findViewById(R.id.tv_get_code).performClick();
		waitFor(() -> offline.getString(R.string.connct_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(offline.findViewById(R.id.tv_get_code).isEnabled());
	}

	@Test
	public void changePhoneKeepsTheNewNumberAndRefusesOneInUse() throws Exception {
		signIn("13800000002"); // Mia
		LoginActivity change = open(2);
		assertEquals(change.getString(R.string.change_phonenum), change.toolbar_title.getText().toString());
		assertEquals(change.getString(R.string.submit), ((TextView) change.findViewById(R.id.tv_login)).getText().toString());
		// In change mode the button reads submit and the privacy row is hidden.
		assertEquals(View.GONE, change.findViewById(R.id.ll_privacy_policy).getVisibility());
		typePhone(change, "13800000001");
		change.findViewById(R.id.tv_get_code).performClick();
		// A number already used by another account is refused when the code is requested.
		waitFor(() -> "This number is already in use".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) change.findViewById(R.id.et_phonenum)).setText("");
		enterCode(change, "13900000005");
		change.findViewById(R.id.tv_login).performClick();
		waitFor(change::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		assertEquals("13900000005", context.getSharedPreferences("xml_userinfo", 0).getString("key_phone", ""));
		// After the change, the stored phone is the new number, and signing in with it reaches the
		// same account, 1002.
		assertEquals(1002, signIn("13900000005").getUserID()); // the account logs in with its new number
	}

	@Test
	public void theAgreementOpensInTheWebView() {
		LoginActivity register = open(0);
		register.findViewById(R.id.tv_privacy_policy).performClick();
		Intent page = shadowOf(register).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		// The web view loads exactly the URL passed in intent_url, which starts with http.
		assertEquals(page.getStringExtra("intent_url"), shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
		assertTrue(page.getStringExtra("intent_url").startsWith("http"));
	}
}
