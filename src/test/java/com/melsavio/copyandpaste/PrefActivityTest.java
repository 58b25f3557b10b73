/*
 * Exercises PrefActivity from its start to its actions. On setup it shows the preferences, posts
 * an ongoing notification that starts capture, and installs the OCR data into /sdcard/tessdata.
 * Clicking a preference toggles that notification, starts capture, opens the tutorial or the
 * credits, or turns shake detection on and off. Each test starts from an empty tessdata folder and
 * only builds the activity, so sensors or files can be added before setup.
 */
package com.melsavio.copyandpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The settings screen, and the tutorial screen that it opens. */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
	static final File TESSDATA = new File("/sdcard/tessdata");
	/**
	 * These are the eight data files expected in tessdata; a freshly installed one starts with its
	 * placeholder text.
	 */
	static final String[] DATA = {"eng.DangAmbigs", "eng.freq-dawg", "eng.inttemp", "eng.normproto", "eng.pffmtable", "eng.unicharset", "eng.user-words", "eng.word-dawg"};
	private ActivityController<PrefActivity> controller;
	private PrefActivity activity;

	/**
	 * The delete is depth-first, since a folder must be empty to be deleted. listFiles gives null
	 * for a plain or missing file, which ends the recursion.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	static void assertDataInstalled(File kept) throws Exception {
		for (String name : DATA) {
			File file = new File(TESSDATA, name);
			// The kept file is skipped, so a test can show that an existing file is not
			// overwritten.
			assertTrue(name, file.equals(kept) || Files.readString(file.toPath()).startsWith("Placeholder for the native OCR engine's " + name));
		}
		assertTrue(new File(TESSDATA, "out").isDirectory());
		assertTrue(new File(TESSDATA, "temp").isDirectory());
	}

	@Before
	public void open() {
		delete(TESSDATA);
		// The activity is built but not set up, so tests can prepare sensors or files first.
		controller = Robolectric.buildActivity(PrefActivity.class);
	}

	private void click(String key) {
		// Idling runs the work the click posts, such as a dialog or a started activity, before the
		// test looks for it.
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void assertCaptureStarted() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("Capture", false));
	}

	@Test
	public void opensWithPreferencesNotificationAndOcrData() throws Exception {
		File kept = new File(TESSDATA, "eng.inttemp");
		TESSDATA.mkdirs();
		// A file already in place must survive the install unchanged.
		Files.writeString(kept.toPath(), "mine");
		activity = controller.setup().get();

		assertTrue(activity.findPreference("handleSize") instanceof ListPreference);
		// No error dialog appears on this normal start.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Notification notification = notifications().get(0);
		assertEquals("Copy Text", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("Capture", false));
		assertDataInstalled(kept);
		assertEquals("mine", Files.readString(kept.toPath()));
	}

	@Test
	public void failedCopyLeavesNoFileSoTheNextStartCopiesIt() throws Exception {
		activity = controller.setup().get();
		delete(TESSDATA);
		// An AssetManager built empty makes every copy fail. The failed copy must leave no partial
		// file, or a later start would take the data as installed.
		AssetManager noAssets = AssetManager.class.getConstructor().newInstance();
		activity.checkFiles(noAssets);
		assertFalse(new File(TESSDATA, "eng.inttemp").exists());
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).get();
		tutorial.checkFiles(noAssets);
		assertFalse(new File(TESSDATA, "eng.inttemp").exists());
		// TutorialActivity checks the files too, and with the real assets installs them all.
		tutorial.checkFiles(activity.getAssets());
		assertDataInstalled(null);
	}

	@Test
	public void statusbarHidesAndShowsNotification() {
		activity = controller.setup().get();
		// The first click removes the notification and the second posts it again.
		click("statusbar");
		assertTrue(notifications().isEmpty());
		click("statusbar");
		assertEquals(1, notifications().size());
	}

	@Test
	public void copytextClosesSettingsAndStartsCapture() {
		activity = controller.setup().get();
		click("copytext");
		assertTrue(activity.isFinishing());
		// Pause, stop and destroy run before the check, so the test passes whether capture starts
		// on the click or while the settings close.
		controller.pause().stop().destroy();
		assertCaptureStarted();
	}

	@Test
	public void tutorialInstallsDataAndShowsTextAndCreditsShowDialog() throws Exception {
		activity = controller.setup().get();
		click("tutorial");
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The data is deleted after the tutorial's intent is taken, so the install that follows
		// must come from TutorialActivity itself.
		delete(TESSDATA);
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
		assertDataInstalled(null);
		assertEquals(tutorial.getString(R.string.tutorialtext), ((TextView) tutorial.findViewById(R.id.tutorial_text)).getText().toString());
		assertEquals(tutorial.getString(R.string.tutorial4), ((TextView) tutorial.findViewById(R.id.tutorial_4)).getText().toString());

		click("credits");
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Credits", shadowOf(credits).getTitle().toString());
		assertEquals(activity.getString(R.string.credits), shadowOf(credits).getMessage().toString());
	}

	@Test
	public void shakingStartsCaptureUntilShakePhoneIsOff() {
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric has no accelerometer by default. Adding one before setup lets the shake
		// listener register.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		activity = controller.setup().get();
		click("shakePhone");

		long ms = 1000000;
		// Ten readings of 1 g, 20 ms apart, never count.
		for (int i = 1; i <= 10; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).setTimestamp(i * 20 * ms).build());
		}
		// One strong reading counts a single movement, not a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 9.81f}).setTimestamp(300 * ms).build());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// 2000 ms is 1700 ms after the last movement, over the 500 ms timeout, so counting
		// restarts and the three movements complete a shake.
		shake(sensors, accelerometer, 2000 * ms);
		assertCaptureStarted();

		click("shakePhone");
		// Once shakePhone is off, the same shake starts nothing and no listener is left.
		shake(sensors, accelerometer, 4000 * ms);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	private static void shake(SensorManager sensors, Sensor accelerometer, long start) {
		for (int i = 0; i < 3; i++) {
			// Alternating signs give the same size each time: sqrt(900 + 25 + 96.2) / 9.81 ≈ 3.26
			// g. Readings 150 ms apart fall between the 100 ms gap and the 500 ms timeout.
			float force = i % 2 == 0 ? 30 : -30;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {force, 5, 9.81f}).setTimestamp(start + i * 150000000L).build());
		}
	}
}
