/*
 * Captures the screen after a configurable delay, lets the user frame a region of that image and
 * runs OCR on the crop, then offers the recognised text for copying to the clipboard. onCreate
 * calls loadSelectionView, which reads the preferences, waits, and starts the screenshot. The
 * capture result returns through onCapture, which posts startSelectionView to the handler. The
 * Copy button feeds the SelectView rectangle to setCrop, and from there to DoOCRJob, which runs
 * run() on a worker thread. DoOCRJob spins until that thread ends and then shows dialog() or
 * dialogLast() according to step. The fields step, m_bmOCRBitmap and m_sOCRResult carry data
 * between the UI thread and the worker, and each dialog can switch step and rerun OCR on the same
 * crop.
 */
package com.melsavio.copyandpaste;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.itwizard.mezzofanti.OCR;

import java.io.File;

public class SelectActivity extends Activity implements Runnable, ScreenCapture.CaptureCallback {
	/**
	 * The parity of count decides where the toggle button moves the button table; starting at 2
	 * makes the first press place it below the TextView.
	 */
	int count = 2;
	String name = "capture";
	String ns = Context.NOTIFICATION_SERVICE;
	Bitmap m_bmOCRBitmap;
	String m_sOCRResult;
	Bitmap mFullScreen;
	Bitmap mCroppedBitmap;
	/**
	 * Selects the OCR pass: 1 runs run() with the filter off and shows dialog(), 2 turns the
	 * filter on and shows dialogLast(); DoOCRJob reads it only after the worker has ended.
	 */
	int step = 1;
	Notification notification;
	NotificationManager mNotificationManager;
	int pWaitSeconds = 3;
	boolean pNewLine = true;
	Button buttonCopy, buttonReset, buttonToggle;
	int pHandleSize = 5;
	/**
	 * Display size in pixels, set in loadSelectionView; handed to SelectView as the bounds for its
	 * handles and reused by the Reset button.
	 */
	private static int cameraWidth;
	private static int cameraHeight;
	private Handler mHandler;
	boolean pTranslucentHandles = false;
	boolean pHideHandles = false;
	boolean mFlipSetting = false;
	boolean mShakeListener = false;
	private ScreenCapture mScreenCapture;
	boolean screenShotDone = false;
	boolean showPic = true;
	int pixelformat;
	String[] files = {"eng.DangAmbigs","eng.freq-dawg","eng.inttemp","eng.normproto","eng.pffmtable","eng.word-dawg"};

	/**
	 * Crop box as given to setCrop, in view pixels; setCrop uses the same numbers as pixel offsets
	 * into mFullScreen.
	 */
	int left,right,top,bottom;

	@Override
	public void onPause() {
		// Finishing on every pause means a later launch goes through onCreate again, with a fresh
		// delay and screenshot.
		super.onPause();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Copy is disabled on each press until a dialog's Cancel; this turns it back on. The null
		// check covers the first resume, which comes before startSelectionView has inflated the
		// layout.
		if(buttonCopy != null) {
			buttonCopy.setEnabled(true);
		}
	}

	public void wait(int s) {
		// Blocks the calling thread for s milliseconds: a helper thread sleeps while this thread
		// spins until it ends, and an interrupt only ends the sleep early. loadSelectionView
		// passes pWaitSeconds * 1000, so the default 3 gives 3000 ms.
		Thread t = new Thread(new Runnable()
		{

			@Override
			public void run() {
				try
				{
					Thread.sleep(s);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		t.start();
		while (t.isAlive())
		{
		}
	}

	public void loadSelectionView() {
		mScreenCapture = new ScreenCapture();
		// The Handler binds to the thread running onCreate, and onCapture posts to it. The posted
		// bitmap and layout work therefore runs on that thread, and only after onCreate has
		// returned, because this thread is busy until then.
		mHandler = new Handler();

		Display display = getWindowManager().getDefaultDisplay(); 
		cameraWidth = display.getWidth();
		cameraHeight = display.getHeight();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		pNewLine = prefs.getBoolean("newline", true);
		// Sizes are stored as strings; Integer.parseInt throws NumberFormatException if either one
		// is not a whole number.
		pWaitSeconds = Integer.parseInt(prefs.getString("delayTime", "3"));
		pHandleSize = Integer.parseInt(prefs.getString("handleSize", "5")); 
		pTranslucentHandles = prefs.getBoolean("transHandles", true);
		pHideHandles = prefs.getBoolean("hideHandles", true);
		mFlipSetting = prefs.getBoolean("keyFlip",false);
		mShakeListener = prefs.getBoolean("shakeListener", false);
		showPic = prefs.getBoolean("showPic",false);
		// the delay lets the user get back to the screen to be captured
		wait(pWaitSeconds * 1000);

		// Take the screen shot on a worker thread and wait for it to finish
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// Passes this activity as the callback, so the pixels come back through onCapture;
				// mFlipSetting is passed on as read from the preferences.
				mScreenCapture.getScreenshot(SelectActivity.this, SelectActivity.this, mFlipSetting);
			}
		};
		t.start();
		// Spins until the capture thread ends before returning to onCreate.
		while(t.isAlive()){
		}
	}

	public void setCrop(int l, int t, int r, int b) 
	{
		left = l;
		top = t;
		right = r;
		bottom = b;
		//You need Full screen bitmap set when the capture is complete
		if(mFullScreen != null) {
			// Width is right-left and height bottom-top, e.g. 478-210 = 268. Bitmap.createBitmap
			// throws IllegalArgumentException if either is zero or less or if the box runs past
			// the bitmap's edge.
			mCroppedBitmap = Bitmap.createBitmap(mFullScreen, left, top, right-left, bottom-top);
			// Every new crop starts with engine 1; only the dialogs move to step 2 and back.
			step=1;
			DoOCRJob(mCroppedBitmap);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pixelformat = getWindow().getWindowManager().getDefaultDisplay().getPixelFormat();
		loadSelectionView();
	}

	@Override
	public void onCapture(final int[] bitmapPixels, final ScreenCapture.DisplayInfo displayInfo)
	{
		// Null or empty pixels mean the capture failed; the error dialog cannot be cancelled and
		// ends the activity when OK is pressed.
		if(bitmapPixels != null && bitmapPixels.length > 0)
		{
			mHandler.post(new Runnable()
			{

				@Override
				public void run() {
					// Pixels are read as ARGB_8888 rows xres wide; the array must hold at least
					// xres*yres values.
					mFullScreen = Bitmap.createBitmap(bitmapPixels, displayInfo.xres, displayInfo.yres, Bitmap.Config.ARGB_8888);
					startSelectionView();
				}

			});
		}
		else
		{
			mHandler.post(new Runnable()
			{

				@Override
				public void run() {
					new AlertDialog.Builder(SelectActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Error Processing")
					.setMessage("Please make sure your phone is rooted, and you have given Copy And Paste superuser permissions. Send me an email if you keep on getting this error.")
					.setCancelable(false)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							finish();
						}
					})
					.create().show();
				}
			});
		}
	}

	public void startSelectionView()
	{
		// Replaces the whole content view, so it must run on the UI thread; onCapture reaches it
		// through mHandler.
		this.setContentView(R.layout.selection);
		ImageView frame = (ImageView) this.findViewById(R.id.frame);
		frame.setImageBitmap(mFullScreen);


		mSV = (SelectView) this.findViewById(R.id.selectview);        
		// setDim loads the handle bitmaps and stores the width and size that resizeHandles
		// divides, so setDim has to come first. With a 480 px wide screen and size 5, the handles
		// become 96 px squares.
		mSV.setDim(cameraWidth, cameraHeight, pHandleSize, pTranslucentHandles, pHideHandles);
		mSV.resizeHandles();
		buttonCopy = (Button) this.findViewById(R.id.button_normal);
		buttonReset = (Button) this.findViewById(R.id.button_reset);
		buttonToggle = (Button) this.findViewById(R.id.button_toggle);
		buttonToggle.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout layout_buttons = (RelativeLayout) findViewById(R.id.relativelay);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				// Trace from count = 2: the first press is even, puts the buttons below the
				// TextView and leaves count at 1. The second press is odd, aligns them with the
				// bottom of the selectview and leaves count at 2, and the two placements keep
				// alternating.
				if ((count%2) == 0){
					// Place the buttons below the TextView
					lp.addRule(RelativeLayout.BELOW,R.id.TextView);
					count=0;
				} else {
					// Align the buttons with the bottom of the selection view
					lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.selectview);
				}
				count++;
				TableLayout tl = (TableLayout) findViewById(R.id.table_buttons);
				tl.setLayoutParams(lp);
			}
		});

		buttonCopy.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled so a second press can't start another OCR run while a result dialog is
				// pending; Cancel in either dialog and onResume enable it again.
				buttonCopy.setEnabled(false);
				// The SelectView getters return the last drawn rectangle shrunk by 3 px on each
				// side.
				setCrop(mSV.getL(), mSV.getT(), mSV.getR(), mSV.getB());	        		
			}
		});
		buttonReset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back to the box that setDim starts with: on 480x800, x 160..320 and y 266..533.
				mSV.x1 = (int) (cameraWidth/3.0f);
				mSV.x2 = (int) (2*cameraWidth/3.0f);
				mSV.y1 = (int) (cameraHeight/3.0f);
				mSV.y2 = (int) (2*cameraHeight/3.0f);
				mSV.invalidate();
			}
		});
	}
	/**
	 * Shows the result of engine 2. Line breaks are kept or joined according to pNewLine, as in
	 * dialog().
	 */
	public void dialogLast(String s) 
	{
		if (!pNewLine) {
			// replace covers every occurrence but in a single pass, so "a\n\nb" becomes "a  b" and
			// then "a b", while a run of three spaces only shrinks to two.
			s = s.replace("\n", " ").replace("  ", " ");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		// The text is trimmed both for display and again when copied, so blanks the user adds at
		// either end are dropped.
		input.setText(s.trim());
		// Set the view of dialog

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		// Adds image to the dialog view if the user wants it

		if (showPic) {
			ImageView cropPic = new ImageView(this);
			cropPic.setImageBitmap(mCroppedBitmap);
			ViewGroup.LayoutParams cropPicParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); 
			// TODO change sizes to match different resolutions
			float scale = getBaseContext().getResources().getDisplayMetrics().density;
			// Height is 200 density-independent pixels, e.g. 300 px at a density of 1.5, while the
			// width fills the dialog.
			cropPicParams.height = (int) (scale * 200.0f);
			cropPic.setLayoutParams(cropPicParams);
			cropPic.setPadding(0, 0, 0, 10);

			ll.addView(cropPic); 
		}

		ll.addView(input);
		builder.setMessage("Please Verify The Text Below: ")
		.setTitle("ENGINE 2 RESULTS")
		.setView(ll)
		.setCancelable(false)
		.setPositiveButton("Copy!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = input.getText().toString().trim();
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Copying ends the activity; the result is not kept anywhere else.
				clipboard.setText(value);
				finish();
				return;
			}
		})
		.setNeutralButton("Try Engine1", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				step = 1;
				// Reruns OCR on the stored crop. DoOCRJob blocks until the run finishes and opens
				// the engine 1 dialog itself, so this dialog is cancelled only after that.
				DoOCRJob(mCroppedBitmap);
				dialog.cancel();
				return;
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				buttonCopy.setEnabled(true);
				return;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

		return; 
	}

	/**
	 * Shows the engine 1 result above an editable copy of the text, with the crop when showPic is
	 * set; the neutral button sets step to 2 and reruns OCR.
	 */
	public void dialog(String s) {
		if (!pNewLine) {

			s = s.replace("\n", " ").replace("  ", " ");

		} 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setText(s.trim());

		// Set the view of dialog

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		if (showPic) {
			ImageView cropPic = new ImageView(this);
			cropPic.setImageBitmap(mCroppedBitmap);
			ViewGroup.LayoutParams cropPicParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); 
			// TODO change sizes to match different resolutions
			float scale = getBaseContext().getResources().getDisplayMetrics().density;
			cropPicParams.height = (int) (scale * 200.0f);
			cropPic.setLayoutParams(cropPicParams);
			cropPic.setPadding(0, 0, 0, 10);

			ll.addView(cropPic); 
		}

		ll.addView(input);

		builder.setMessage("Please Verify The Text Below: ")
		.setTitle("ENGINE 1 RESULTS")
		.setView(ll)
		.setCancelable(false)
		.setPositiveButton("Copy!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = input.getText().toString().trim();
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(value);
				finish();
				return;
			}
		})
		.setNeutralButton("Try Engine2", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				step = 2;
				DoOCRJob(mCroppedBitmap);
				dialog.cancel();

				return;
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				buttonCopy.setEnabled(true);
				return;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void DoOCRJob(Bitmap bm) 
	{
		// run() reads the bitmap from this field and clears it after use, so it has to be set
		// before every start.
		m_bmOCRBitmap = bm;

		// Run the OCR on a worker thread and wait until it is done
		Thread theOCRthread = new Thread(this);
		theOCRthread.start();
		// The caller waits here for the worker; step and m_sOCRResult are read only after it has
		// ended.
		while(theOCRthread.isAlive()) {
		}

		// Step 1 shows dialog(), which offers engine 2; any other value shows dialogLast(), which
		// offers engine 1.
		if (step == 1) {
			dialog(m_sOCRResult);
		} else {
			dialogLast(m_sOCRResult);
		}
	}

	@Override
	public void run() {
		// Runs on the worker thread that DoOCRJob starts, and reads step to choose the filter
		// setting for this pass.
		OCR t = OCR.get();
		t.initializeNativeDataNative();
		t.SetLanguage("eng");
		if (step == 2) {
			t.setFilter(true);
		} else {
			t.setFilter(false);
		}

		int iPicWidth = m_bmOCRBitmap.getWidth();
		int iPicHeight = m_bmOCRBitmap.getHeight();
		// Copies the bitmap into one int array, row by row, with the stride equal to the width; a
		// 268x96 crop gives 25728 ints.
		int[] iImage = new int[iPicWidth * iPicHeight];
		m_bmOCRBitmap.getPixels(iImage, 0, iPicWidth, 0, 0, iPicWidth, iPicHeight);

		if (iImage != null) {
			// The result is stored in a field so that DoOCRJob can read it once this thread has
			// ended.
			m_sOCRResult = t.ImgOCRAndFilter(iImage, iPicWidth, iPicHeight, true, false);
			// Only this reference is dropped; the crop is still held in mCroppedBitmap for a later
			// engine switch.
			m_bmOCRBitmap = null;
			System.gc();
			t.SaveMeanConfidence();
		}
		Log.e("ocr", "test" + m_sOCRResult);
		// Deletes out.txt and tessinput.tif under /sdcard/tessdata/out, if they are present,
		// before OCRClean is called.
		File outText = new File("/sdcard/tessdata/out/out.txt");
		if (outText.exists()) {
			outText.delete();
		}
		File tessInput = new File("/sdcard/tessdata/out/tessinput.tif");
		if (tessInput.exists()) {
			tessInput.delete();
		}
		t.OCRClean();
	}

	/**
	 * Set in startSelectionView; null until the capture has arrived.
	 */
	SelectView mSV;


}
