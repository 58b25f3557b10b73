/*
 * Captures the screen by reading the frame buffer through a native library. A root shell opens
 * /dev/graphics/fb0 to everyone for the length of each native call. The static initialiser loads
 * the library and records success in mNative, and both public methods throw IllegalStateException
 * when it is false. Each call grants access, sets format and rotation from the default display,
 * runs the native step, then narrows the permissions again.
 */
package com.melsavio.copyandpaste;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.DataOutputStream;

/**
 * Wrapper around native functions to capture screenshot.
 */
public class ScreenCapture {
	/**
	 * True only after the library loaded and classInitNative returned true.
	 */
	private static boolean mNative = false;

	static {
		try {
			System.loadLibrary("screencapture");
			// A false result throws a RuntimeException that the catch below does not cover, so
			// class initialisation fails instead of leaving mNative false.
			if (!classInitNative())
				throw new RuntimeException("failed to initalise native code");

			mNative = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e("ScreenCapture", "WARNING: Could not load libscreencapture.so");
		}
	}

	private static native boolean classInitNative();
	private static native int[] getScreenshotNative(DisplayInfo displayInfo);
	private static native boolean getDisplayInfoNative(DisplayInfo displayInfo);

	/**
	 * Make the frame buffer readable and writable by everyone, or take that away again
	 * @param grantAccess indicate if access should be allowed
	 * @return true if the permission change ran without an exception
	 */
	private boolean accessFrameBuffer(boolean grantAccess) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			// Worked: granting gives 384|48|6 = 438, octal 666; revoking gives 432, octal 660,
			// which drops read and write for others.
			int perms = grantAccess ? (6 << 6) | (6 << 3) | 6 : (6 << 6) | (6 << 3);
			// %o prints the value in octal as chmod expects, and exit ends the shell so waitFor
			// returns.
			String cmd = String.format("chmod %o /dev/graphics/fb0\nexit\n", perms);
			os.writeBytes(cmd);
			os.flush();
			os.close();
			// Waiting ensures the mode has changed before the caller touches the frame buffer.
			process.waitFor();

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public interface CaptureCallback {
		public void onCapture(int[] pixels, DisplayInfo displayInfo);
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing ScreenCapture; the Java code
	 * here sets only format and rotate.
	 */
	public class DisplayInfo {
		public int bpp;
		public int xres;
		public int yres;
		public int xresv;
		public int yresv;
		public int xoff;
		public int yoff;
		public int stride;
		public int type;
		public int format;
		public int rotate;
	}

	public static int TYPE_MONO01 = 0;
	public static int TYPE_MONO10 = 1;
	public static int TYPE_TRUECOLOR = 2;
	public static int TYPE_PSEUDOCOLOR = 3;
	public static int TYPE_DIRECTCOLOR = 4;
	public static int TYPE_STATIC_PSEUDOCOLOR = 5;

	/**
	 * fill in the pixel format and rotation of the default display
	 * 
	 * @param context the context used to get the pixel format
	 */
	private void fillInFormatAndRotation(Context context, DisplayInfo displayInfo, boolean flipRotation) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayInfo.format = display.getPixelFormat();
		displayInfo.rotate = display.getOrientation();
		// Flipping adds 180 degrees modulo 360, so ROTATION_90 becomes ROTATION_270; a value not
		// listed is left unchanged.
		if (flipRotation) {
			switch (displayInfo.rotate) {
				case Surface.ROTATION_0:
					displayInfo.rotate = Surface.ROTATION_180;
					break; // rotate 180
				case Surface.ROTATION_90:
					displayInfo.rotate = Surface.ROTATION_270;
					break;
				case Surface.ROTATION_180:
					displayInfo.rotate = Surface.ROTATION_0;
					break;
				case Surface.ROTATION_270:
					displayInfo.rotate = Surface.ROTATION_90;
					break;
			}
		}

	}

	/**
	 * takes a screenshot of the screen.
	 * 
	 * @param context the context used to get the pixel format
	 * @param callback receives the screen pixels and display info, both null if the frame buffer could not be accessed
	 * @param flipResult indicate if the image should be flipped by 180deg (to correct orientation)
	 */
	public void getScreenshot(Context context, CaptureCallback callback, boolean flipResult) {
		if (!mNative) {
			throw new IllegalStateException("libscreencapture.so not loaded");
		}

		// Both stay null if access could not be granted, and the callback is still called,
		// synchronously, with them.
		DisplayInfo info = null;
		int pixels[] = null;

		if (accessFrameBuffer(true)) {
			info = new DisplayInfo();
			fillInFormatAndRotation(context, info, flipResult);

			pixels = getScreenshotNative(info);
			// Permissions are narrowed again right after the read, and the result of doing so is
			// ignored.
			accessFrameBuffer(false);
		}
		callback.onCapture(pixels, info);
	}

	/**
	 * get information about the display screen from the native library
	 * 
	 * @param context used for getting the pixel format
	 * @return null if get failed, else returns the details on display screen
	 */
	public DisplayInfo getDisplayInfo(Context context) {
		if (!mNative) {
			throw new IllegalStateException("libscreencapture.so not loaded");
		}

		if (accessFrameBuffer(true)) {
			DisplayInfo displayInfo = new DisplayInfo();
			fillInFormatAndRotation(context, displayInfo, false);
			boolean success = getDisplayInfoNative(displayInfo);
			accessFrameBuffer(false);
			// Access is already revoked here; a failed native query yields null, as does failing
			// to gain access.
			return success ? displayInfo : null;
		}
		return null;
	}

}
