/*
 * Checks that the splash screen closes without starting any screen when the signature is not
 * recognised, even with a signed-in user.
 */
package com.tortelix.douyue.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tortelix.douyue.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAppActivityTest extends AppTest {

	@Test
	public void splashClosesOnAnUnknownSignatureEvenForASignedInUser() throws Exception {
		signIn("13800000004");
		StartAppActivity splash = Robolectric.buildActivity(StartAppActivity.class).setup().get();
		// One wait lets the splash's queued checks run before its state is read.
		waitFor(() -> true);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
