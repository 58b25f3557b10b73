/*
 * Builds Main from a given intent and reads the one activity it asks to start. The package's
 * launch intent leads to PrefActivity, and the same intent with Capture=true leads to
 * SelectActivity, so that extra alone picks the screen.
 */
package com.melsavio.copyandpaste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: Main, launched as Android's launcher does. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private Intent launch(Intent intent) {
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void launcherOpensSettingsAndCaptureExtraOpensCapture() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melsavio.copyandpaste");
		assertEquals(PrefActivity.class.getName(), launch(launcher).getComponent().getClassName());

		// Copying the launch intent keeps its action and component, so only the extra differs.
		Intent capture = new Intent(launcher).putExtra("Capture", true);
		assertEquals(SelectActivity.class.getName(), launch(capture).getComponent().getClassName());
	}
}
