/*
 * Runs the app inside Robolectric for a manual look. It optionally signs a seeded account in,
 * opens the start activity and then an optional named activity, and saves a picture of each. The
 * phone and screen system properties drive it, and an empty value skips that step.
 */
package com.tortelix.douyue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tortelix.douyue.activity.StartAppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start: the backend stand-in and Robolectric run the app the way Android does, from the
 * launcher activity through the application class. -Dscreen=NAME opens that screen behind the splash's signature
 * check, -Dphone=NUMBER signs that account in first. Each screen shown is saved under target/screens/.
 * Run: mvn -q test -Dtest=AppLauncher -Dscreen=LoginOrRegisterActivity
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("backend stand-in on " + server.port());
		String phone = System.getProperty("phone", "");
		if (!phone.isEmpty()) {
			System.out.println("signed in: " + signIn(phone).getNickName());
		}
		show(Robolectric.buildActivity(StartAppActivity.class).setup().get());
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty()) {
			// The name is looked up in the activity package. A class that is not an Activity fails
			// here with ClassCastException.
			show(Robolectric.buildActivity(Class.forName("com.tortelix.douyue.activity." + screen)
					.asSubclass(Activity.class)).setup().get());
		}
	}

	private void show(Activity activity) throws Exception {
		long end = System.currentTimeMillis() + 2000;
		// Turns the main looper for two seconds, so delayed work and server replies land before
		// the picture is taken.
		waitFor(() -> System.currentTimeMillis() > end);
		String name = activity.getClass().getSimpleName();
		System.out.println("open: " + name + (activity.isFinishing() ? " (closing)" : ""));
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, because createBitmap rejects zero sizes, which is what a view that was
		// never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
