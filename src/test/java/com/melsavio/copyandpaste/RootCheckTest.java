/*
 * Checks that when su cannot be run, PrefActivity shows an "Error Processing" dialog as it opens.
 * The dialog's neutral button then finishes the activity.
 */
package com.melsavio.copyandpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Run by its own surefire execution, with no su on the PATH: a phone without root. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {
	@Test
	public void withoutSuSettingsShowErrorWhoseOkClosesThem() {
		PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error Processing", shadowOf(error).getTitle().toString());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The button's click is delivered through the main looper, so it is idled before
		// isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
