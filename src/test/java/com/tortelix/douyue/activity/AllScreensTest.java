/*
 * Opens every activity listed in the app's package info as a signed-in user, using one shared
 * intent that carries every extra any of them reads. Each failure's class name and exception are
 * collected, so a single assertion reports them all at once. A cached picture file and an image
 * message built on it supply the data the chat, viewer and preview screens need. The main tab
 * screen is set up before the loop, and the session is logged out at the end.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.tortelix.douyue.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Every screen the manifest declares opens, for a signed-in user, with its layouts, ids and resources. */
public class AllScreensTest extends AppTest {

	@Test
	public void everyDeclaredScreenOpensWithItsResources() throws Exception {
		signIn("13800000004");
		File picture = new File(context.getCacheDir(), "p.jpg");
		picture.createNewFile();
		EMMessage image = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		image.addBody(new ImageMessageBody(picture));
		image.setReceipt("1001");
		String[] urls = {picture.getPath()};

		StringBuilder failed = new StringBuilder();
		Robolectric.buildActivity(MainTabActivity.class).setup(); // hosts the conversation list
		ActivityInfo[] screens = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo screen : screens) {
			Intent intent = new Intent().putExtra("intent_hx_useid", "1001").putExtra("intent_pesonid", 1001)
					.putExtra("intent_images", urls).putExtra("intent_url", "about:blank")
					.putParcelableArrayListExtra("intent_messages", new ArrayList<>(Arrays.asList(image)));
			// The pager reads its pictures as a string list, so for it alone the array extra under
			// the same key is replaced.
			if (screen.name.endsWith("PreviewImagePagerActivity")) {
				intent.putStringArrayListExtra("intent_images", new ArrayList<>(Arrays.asList(urls)));
			}
			try {
				Robolectric.buildActivity(Class.forName(screen.name).asSubclass(Activity.class), intent).setup();
				waitFor(() -> true);
			} catch (Throwable e) {
				failed.append(screen.name).append(": ").append(e).append('\n');
			}
		}
		// Empty text means every screen opened; otherwise the message lists each failing class
		// with its error.
		assertEquals("", failed.toString());
		EMChatManager.getInstance().logout();
	}
}
