/*
 * Drives the capture path from outside. Each test writes a fake screen as a binary PPM and points
 * the screencapture.framebuffer property at it. It then starts Main with Capture=true, builds the
 * SelectActivity that Main asked for, and inspects the shown bitmap, the SelectView box and the
 * result dialogs. Settings go through the default SharedPreferences, so a test sets any delay or
 * flag before calling capture(). Result dialogs keep the OCR text in their last child, an
 * EditText.
 */
package com.melsavio.copyandpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * The capture screen, its selection box and the OCR, started from Main with Capture=true on a
 * frame buffer PPM of the display's size. Every test that captures stays in this one class, so
 * that libscreencapture is loaded into one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * The PPM header uses this size, and the display info read back from it gives xres W and yres
	 * H. The bitmaps drawn here match it.
	 */
	static final int W = 320, H = 470;
	static final File OUT = new File("/sdcard/tessdata/out");

	@Before
	public void noDelay() {
		// OUT is emptied so the checks that out.txt and tessinput.tif are absent see only this
		// test's files. A delay of 0 keeps capture from waiting; the first test sets 1 itself.
		PrefActivityTest.delete(OUT);
		OUT.mkdirs();
		prefs().putString("delayTime", "0").commit();
	}

	static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	static int pattern(int x, int y) {
		// Blue is fixed and red and green repeat every 256 px. For example, pattern(300, 460) is
		// rgb(44, 204, 77).
		return Color.rgb(x % 256, y % 256, 77);
	}

	static void writeScreen(int[] argb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is the P6 magic, a comment line, width and height, and maxval 255. Raw RGB
		// bytes follow, with alpha dropped; write(int) keeps only the low byte of each channel.
		out.write(("P6\n# a screen\n" + W + " " + H + "\n255\n").getBytes());
		for (int c : argb) {
			out.write(Color.red(c));
			out.write(Color.green(c));
			out.write(Color.blue(c));
		}
		File ppm = File.createTempFile("screen", ".ppm");
		ppm.deleteOnExit();
		Files.write(ppm.toPath(), out.toByteArray());
		// Capture reads the screen from the path in this property. The no-screen test clears it to
		// get the error path.
		System.setProperty("screencapture.framebuffer", ppm.getPath());
	}

	static void writePatternScreen() throws Exception {
		int[] argb = new int[W * H];
		for (int i = 0; i < argb.length; i++) {
			// Pixels are row-major, so index i is (i % W, i / W), the order writeScreen emits.
			argb[i] = pattern(i % W, i / W);
		}
		writeScreen(argb);
	}

	/** Dark lines of text on white: CAT, DOG and a slanted word in the starting box, the rest outside. */
	static void writeTextScreen() throws Exception {
		Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(26);
		canvas.drawText("APPLE PIE", 20, 60, paint);
		canvas.drawText("SUN", 20, 260, paint);
		// drawText takes the baseline y. With the default handles the box's left edge is W/3 + 32
		// + 3 = 141, so SUN at x 20 shares CAT's rows but lies left of the box.
		canvas.drawText("CAT", 150, 230, paint);
		canvas.drawText("DOG", 150, 275, paint);
		canvas.drawText("ZEBRA", 20, 430, paint);
		// The skew is set after the upright words, so only SKEW is slanted.
		paint.setTextSkewX(-1.2f);
		canvas.drawText("SKEW", 150, 325, paint);
		int[] argb = new int[W * H];
		// A stride of W copies the whole bitmap row by row, the layout writeScreen expects.
		screen.getPixels(argb, 0, W, 0, 0, W, H);
		writeScreen(argb);
	}

	static SelectActivity capture() {
		Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("Capture", true)).setup().get();
		// Robolectric records the intent Main starts but does not launch it, so the test builds
		// SelectActivity from that intent.
		return Robolectric.buildActivity(SelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Draws the window as a frame on the screen does; the selection box is laid out in onDraw. */
	static Bitmap drawFrame(SelectActivity activity) {
		Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		activity.getWindow().getDecorView().draw(new Canvas(frame));
		return frame;
	}

	static int handleAlpha(SelectView view, int x, int y) {
		// Only the view is drawn, onto a transparent bitmap, so alpha is 0 where nothing is drawn
		// and partial over a translucent handle.
		Bitmap drawn = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return Color.alpha(drawn.getPixel(x, y));
	}

	static void touch(SelectView view, int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static Bitmap shown(SelectActivity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.frame)).getDrawable()).getBitmap();
	}

	static AlertDialog click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The dialog's button work is posted to the main looper; idling runs it, so the newest
		// dialog is the one that click opened.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static LinearLayout content(AlertDialog dialog) {
		return (LinearLayout) shadowOf(dialog).getView();
	}

	static EditText text(AlertDialog dialog) {
		LinearLayout content = content(dialog);
		// With showPic the picture is child 0, so the text is taken as the last child rather than
		// a fixed index.
		return (EditText) content.getChildAt(content.getChildCount() - 1);
	}

	static AlertDialog copy(SelectActivity activity) {
		// The box edges are set while drawing, so a frame is drawn first and the copy reads a
		// laid-out box.
		drawFrame(activity);
		activity.findViewById(R.id.button_normal).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void captureWaitsThenShowsScreenWithBoxOnMiddleThird() throws Exception {
		writePatternScreen();
		prefs().putString("delayTime", "1").putString("handleSize", "4").commit();
		long start = System.nanoTime();
		SelectActivity activity = capture();
		// A delay of "1" must hold capture for at least a second, measured here in nanoseconds.
		assertTrue(System.nanoTime() - start >= 1000000000L);
		assertEquals(pattern(10, 20), shown(activity).getPixel(10, 20));
		assertEquals(pattern(300, 460), shown(activity).getPixel(300, 460));

		SelectView box = activity.mSV;
		// The starting box is at the thirds, with integer division: (106, 156) to (213, 313).
		assertEquals(W / 3, box.x1);
		assertEquals(H / 3, box.y1);
		assertEquals(2 * W / 3, box.x2);
		assertEquals(2 * H / 3, box.y2);
		drawFrame(activity);
		// 80 px handles: the box runs between their centres, 3 px inside the stroke
		assertEquals(W / 3 + 40 + 3, box.getL());
		assertEquals(2 * H / 3 + 40 - 3, box.getB());

		prefs().putBoolean("keyFlip", true).putString("delayTime", "0").commit();
		// keyFlip turns the image 180°. Shown pixel (10, 20) is screen pixel (309, 449), which is
		// rgb(53, 193, 77).
		assertEquals(pattern(W - 1 - 10, H - 1 - 20), shown(capture()).getPixel(10, 20));
	}

	@Test
	public void withoutScreenErrorDialogEndsCaptureAndDisplayInfoIsNull() throws Exception {
		System.clearProperty("screencapture.framebuffer");
		Context context = RuntimeEnvironment.getApplication();
		// With the property cleared there is no screen, so getDisplayInfo gives null and capture
		// shows an error dialog whose neutral button ends it.
		assertNull(new ScreenCapture().getDisplayInfo(context));
		SelectActivity activity = capture();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error Processing", shadowOf(error).getTitle().toString());
		click(error, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());

		writePatternScreen();
		ScreenCapture.DisplayInfo info = new ScreenCapture().getDisplayInfo(context);
		assertEquals(W, info.xres);
		assertEquals(H, info.yres);
		// A P6 screen with maxval 255 reports TYPE_TRUECOLOR.
		assertEquals(ScreenCapture.TYPE_TRUECOLOR, info.type);
	}

	@Test
	public void handlesDragWithinScreenAndShowOnlyWhileTouched() throws Exception {
		writePatternScreen();
		SelectView box = capture().mSV;
		int x1 = box.x1, y1 = box.y1;
		// (x1 + 16, y1 + 16) lies on the top-left handle. Alpha 0 there shows the handle is hidden
		// until touched.
		assertEquals(0, handleAlpha(box, x1 + 16, y1 + 16));
		touch(box, MotionEvent.ACTION_DOWN, x1 + 16, y1 + 16);
		int alpha = handleAlpha(box, x1 + 16, y1 + 16);
		assertTrue("translucent handle: " + alpha, alpha > 0 && alpha < 255);
		// The finger moves by (50, 30) and the corner moves by the same, so dragging is relative
		// to the touch point.
		touch(box, MotionEvent.ACTION_MOVE, x1 + 66, y1 + 46);
		touch(box, MotionEvent.ACTION_UP, x1 + 66, y1 + 46);
		assertEquals(x1 + 50, box.x1);
		assertEquals(y1 + 30, box.y1);
		assertEquals(0, handleAlpha(box, box.x1 + 16, box.y1 + 16));
		// The default handles put the box edge x1 + 32 + 3, against 40 for handleSize "4".
		assertEquals(x1 + 50 + 32 + 3, box.getL());

		touch(box, MotionEvent.ACTION_DOWN, box.x2 + 16, box.y2 + 16);
		// A drag far off screen is clamped to W - 2 - 32 = 286 and H - 2 - 32 = 436.
		touch(box, MotionEvent.ACTION_MOVE, 1000, 1000);
		assertEquals(W - 2 - 32, box.x2);
		assertEquals(H - 2 - 32, box.y2);
	}

	@Test
	public void resetBringsBackStartingBoxAndToggleMovesButtons() throws Exception {
		writePatternScreen();
		SelectActivity activity = capture();
		SelectView box = activity.mSV;
		touch(box, MotionEvent.ACTION_DOWN, box.x1 + 16, box.y1 + 16);
		touch(box, MotionEvent.ACTION_MOVE, 20, 30);
		touch(box, MotionEvent.ACTION_UP, 20, 30);
		activity.findViewById(R.id.button_reset).performClick();
		assertEquals(W / 3, box.x1);
		assertEquals(H / 3, box.y1);
		assertEquals(2 * W / 3, box.x2);
		assertEquals(2 * H / 3, box.y2);

		activity.findViewById(R.id.button_toggle).performClick();
		int[] rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.table_buttons).getLayoutParams()).getRules();
		// The first toggle places the buttons below the TextView. The second removes that rule (0)
		// and aligns them to the selectview's bottom.
		assertEquals(R.id.TextView, rules[RelativeLayout.BELOW]);
		activity.findViewById(R.id.button_toggle).performClick();
		rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.table_buttons).getLayoutParams()).getRules();
		assertEquals(0, rules[RelativeLayout.BELOW]);
		assertEquals(R.id.selectview, rules[RelativeLayout.ALIGN_BOTTOM]);
	}

	@Test
	public void copyReadsBoxedTextAndPutsEditedTextOnClipboard() throws Exception {
		writeTextScreen();
		SelectActivity activity = capture();
		AlertDialog result = copy(activity);
		assertEquals("ENGINE 1 RESULTS", shadowOf(result).getTitle().toString());
		String read = text(result).getText().toString();
		// SKEW may follow CAT and DOG; the words outside the box must not appear.
		assertTrue(read, read.startsWith("CAT\nDOG\n"));
		assertFalse(read, read.contains("APPLE") || read.contains("SUN") || read.contains("ZEBRA"));
		// By default the dialog holds only the EditText, with no picture.
		assertEquals(1, content(result).getChildCount());
		assertFalse(new File(OUT, "out.txt").exists() || new File(OUT, "tessinput.tif").exists());

		// The spaces are trimmed before the text reaches the clipboard.
		text(result).setText(" CAT and DOG ");
		click(result, AlertDialog.BUTTON_POSITIVE);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CAT and DOG", clipboard.getText().toString());
		assertTrue(activity.isFinishing());

		// newline false joins the read lines with spaces. showPic adds the cropped box as child 0,
		// sized from getL to getR and getT to getB.
		prefs().putBoolean("newline", false).putBoolean("showPic", true).commit();
		activity = capture();
		result = copy(activity);
		assertTrue(text(result).getText().toString().startsWith("CAT DOG "));
		Bitmap picture = ((BitmapDrawable) ((ImageView) content(result).getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(activity.mSV.getR() - activity.mSV.getL(), picture.getWidth());
		assertEquals(activity.mSV.getB() - activity.mSV.getT(), picture.getHeight());
	}

	@Test
	public void enginesSwitchAndCancelEnablesCopyAgain() throws Exception {
		writeTextScreen();
		SelectActivity activity = capture();
		AlertDialog result = copy(activity);
		// Copy stays disabled while a result dialog is open. Cancel enables it again.
		assertFalse(activity.findViewById(R.id.button_normal).isEnabled());

		// The neutral button switches engines each time, 1 to 2 and back, reopening the dialog.
		result = click(result, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("ENGINE 2 RESULTS", shadowOf(result).getTitle().toString());
		// the slanted word is read with low confidence, and engine 2 leaves it out
		assertEquals("CAT\nDOG", text(result).getText().toString());
		assertFalse(new File(OUT, "out.txt").exists() || new File(OUT, "tessinput.tif").exists());

		result = click(result, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("ENGINE 1 RESULTS", shadowOf(result).getTitle().toString());
		assertTrue(text(result).getText().toString().length() > "CAT\nDOG".length());
		click(result, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(result.isShowing());
		assertTrue(activity.findViewById(R.id.button_normal).isEnabled());
	}
}
