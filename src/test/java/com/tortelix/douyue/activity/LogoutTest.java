/*
 * Checks the two ways a user is signed out and sent back to the sign-in chooser: the chat
 * connection reporting a conflict, and a stored user id that the server rejects on the first
 * screen of a visit. Both tests end in assertSignedOutToTheChooser. That helper requires four
 * things: the stored id cleared to 0, the chat connection closed, the screen finishing, and
 * LoginOrRegisterActivity as the next started activity.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChatManager;
import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.application.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Being signed out: the account signed in on another device, or the server no longer knowing the stored user. */
public class LogoutTest extends AppTest {

	/**
	 * Reading the id with a default of 0 lets a removed key and a zeroed key both pass.
	 * getNextStartedActivity takes the intent off Robolectric's queue, so a second call for the
	 * same screen would not see it again.
	 */
	private void assertSignedOutToTheChooser(Activity screen) {
		assertEquals(0, context.getSharedPreferences("xml_userinfo", 0).getInt(AppConfig.KEY_USER_ID, 0));
		assertFalse(EMChatManager.getInstance().isConnected());
		assertTrue(screen.isFinishing());
		assertEquals(LoginOrRegisterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signingInOnAnotherDeviceAsksThenSignsOut() throws Exception {
		signIn("13800000004");
		AdrTabActivity screen = Robolectric.buildActivity(AdrTabActivity.class).setup().get();
		// what the chat service tells a connection whose account has signed in elsewhere
		ReflectionHelpers.<ConnectionListener>getField(screen, "mMyConnectionListener").onDisConnected("conflict");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A notice that is not cancelable can only be left through its positive button.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted, so the dismissal and the sign-out
		// are done before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertSignedOutToTheChooser(screen);

		Bundle saved = new Bundle(); // a screen brought back after the conflict goes straight to the chooser
		saved.putBoolean("isConflict", true);
		// setup(saved) hands the bundle to onCreate as saved state, the way a restored screen
		// receives it.
		assertSignedOutToTheChooser(Robolectric.buildActivity(AdrTabActivity.class).setup(saved).get());
	}

	@Test
	public void aStoredUserTheServerNoLongerKnowsIsSignedOut() throws Exception {
		// The id is written straight into preferences, skipping signIn, so no real session backs
		// it.
		context.getSharedPreferences("xml_userinfo", 0).edit().putInt(AppConfig.KEY_USER_ID, 999).commit();
		AppConfig.sessionStarted = false; // the first screen of a visit
		Activity screen = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("intent_url", "about:blank")).setup().get();
		// the user turns the location permission down: the screen reports its state without a place
		PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		// onRequestPermissionsResult takes parallel arrays, so the results must match the
		// requested permissions in count and order.
		int[] denied = new int[asked.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
		// The sign-out follows a server reply, so the test polls for finishing instead of
		// asserting at once.
		waitFor(screen::isFinishing);
		assertSignedOutToTheChooser(screen);
	}
}
