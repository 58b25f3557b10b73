/*
 * Serves the settings screen and prepares what text capture needs. On creation it probes for a
 * root shell and posts an ongoing notification that launches Main in capture mode. It also makes
 * sure the tessdata directories and data files exist on the SD card, and wires listeners to the
 * preferences from R.xml.pref. Capture starts in one of three ways: the notification, a shake
 * while shake detection is on, or the "copytext" entry, which sets copyOnExit so onDestroy
 * relaunches Main after this screen has finished.
 */
package com.melsavio.copyandpaste;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrefActivity extends PreferenceActivity {
	
	ShakeListener mShaker;
	NotificationManager mNotificationManager;
    Notification notification;
    /**
     * Each name is both the asset to read and the file name written under /sdcard/tessdata/;
     * checkFiles copies only those missing there.
     */
    String [] files = {"eng.DangAmbigs", "eng.freq-dawg", "eng.inttemp", "eng.normproto", "eng.pffmtable", "eng.unicharset", "eng.user-words", "eng.word-dawg"};
    String ns = Context.NOTIFICATION_SERVICE;
    /**
     * Set only by the "copytext" entry and read in onDestroy.
     */
    boolean copyOnExit = false;
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Starting capture here rather than in the click handler means finish() has already taken
		// this screen down when Main is launched.
		if(copyOnExit) {
			Intent main = new Intent(this, Main.class);
			main.putExtra("Capture", true);
			startActivity(main);
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requesting a root shell; failure means no superuser access
        try {
        	Process process = Runtime.getRuntime().exec("su");
        	DataOutputStream os = new DataOutputStream(process.getOutputStream());
        	os.flush();
        	os.close(); // the shell exits at the end of its input
        }
        catch(IOException er) {
	        // The dialog can only be closed by its button, which finishes the activity; the rest
	        // of onCreate still runs while it is shown.
	        Log.e("error in prefActivity",""+er);

	        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Error Processing")
            .setMessage("Please make sure your phone is rooted, and you have given Copy And Paste superuser permissions. Send me an email if you keep on getting this error.")
            .setCancelable(false)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                }
            })
            .create()
            .show();
        }
        
        
		// Posted on every creation, whatever the saved "statusbar" choice.
		addNotification();
		
        addPreferencesFromResource(R.xml.pref);
		AssetManager am = getResources().getAssets();
		
		checkFiles(am);
        
        // Each key must exist in R.xml.pref; findPreference returns null otherwise and setting the
        // listener would throw.
        Preference buttonCopy = findPreference("copytext");
        buttonCopy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// Closing the screen triggers onDestroy, which sees the flag and launches capture.
        		copyOnExit = true;
        		finish();
            	return true;
            }
        });
        
        Preference buttonTutorial = findPreference("tutorial");
        buttonTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
            public boolean onPreferenceClick(Preference preference) {
        		Intent main = new Intent(PrefActivity.this, TutorialActivity.class);
				startActivity(main);
            	return true;
            }
        });
        
        Preference buttonCredits = findPreference("credits");
        buttonCredits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
            public boolean onPreferenceClick(Preference preference) {
        		new AlertDialog.Builder(PrefActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Credits")
                .setMessage(R.string.credits)
                .setCancelable(true)
                .create()
                .show();
            	return true;
            }
        });        
        
        Preference buttonShowStatusBar = findPreference("statusbar");
		buttonShowStatusBar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				toggleNotification();
				return true;
			}
        });        

		Preference buttonShakeEnable = findPreference("shakePhone");
		buttonShakeEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the proposed Boolean, matched through autoboxing; each enabling
				// builds a new ShakeListener.
				if(newValue.equals(true)) {
		            mShaker = new ShakeListener(PrefActivity.this); 
		            mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
		            	@Override
		                public void onShake() {
		            			// A shake starts capture directly and leaves this screen open.
		            			Intent main = new Intent(PrefActivity.this, Main.class);
		    					main.putExtra("Capture", true);
		    					startActivity(main);
		                }
		            });
				}
				if(newValue.equals(false)) {
					// Null when shake detection was never enabled in this instance.
					if(mShaker != null) {
						mShaker.pause();
					}
				}
				// Returning true accepts the change, so the new value is stored.
				return true;
			}
		});
    }
    
    /**
     * Posts or replaces notification id 0. FLAG_ONGOING_EVENT keeps it from being cleared along
     * with other notifications. Tapping it opens Main with Capture set.
     */
    public void addNotification() {
    	mNotificationManager = (NotificationManager) getSystemService(ns);
    	int icon = R.drawable.ic_stat_example;
    	CharSequence tickerText = "Copy/Paste Beta Activated";
    	long when = System.currentTimeMillis();

    	notification = new Notification(icon, tickerText, when); 	
    	
    	Context context = getApplicationContext();
    	CharSequence contentTitle = "Copy Text";
    	CharSequence contentText = "Takes a few seconds to process.";
    	Intent notificationIntent = new Intent(PrefActivity.this, Main.class);
    	notificationIntent.putExtra("Capture", true);
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	PendingIntent contentIntent = PendingIntent.getActivity(PrefActivity.this, 0, notificationIntent, 0);

    	notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    	notification.flags |= Notification.FLAG_ONGOING_EVENT;
    	// The same id 0 is the one removeNotification cancels.
    	mNotificationManager.notify(0, notification);    
    }
    
    public void removeNotification() {
    	// Null until addNotification has run in this instance.
    	if(mNotificationManager != null)
    		mNotificationManager.cancel(0);
    }

    public void toggleNotification() {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	// Defaults to showing the notification when the preference was never saved.
    	boolean show = prefs.getBoolean("statusbar", true);
    	if(show) {
    		addNotification();
    	}
    	else {
    		removeNotification();
    	}
    }    
    
    public void checkFiles(AssetManager am) {
    	// mkdirs returns false for a directory that already exists; the results are ignored, so
    	// existing directories cause no problem.
    	File tessData = new File("/sdcard/tessdata/");
    	tessData.mkdirs();		
    	File out = new File("/sdcard/tessdata/out");
    	out.mkdirs();
    	File temp = new File("/sdcard/tessdata/temp");
    	temp.mkdirs();

    	// copy each missing data file from the assets
    	for(String f : files) {
	    	File file = new File("/sdcard/tessdata/"+f);
	    	// Only existence is checked, so a file already present is kept as is, whatever it
	    	// holds.
	    	boolean exists = file.exists();
	    	try {
				if(!exists) {
			    	file.createNewFile();
					// try-with-resources closes both streams even when reading or writing throws,
					// before the catch below deletes the file.
					try (BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(file));
						BufferedInputStream bis = new BufferedInputStream(am.open(f))) {
				    	int c;
				    	while (true) {
				            // Copies one byte at a time through the buffers until read() returns
				            // -1 at the end of the asset.
				            c = bis.read();
				            if (c == -1) break;
				            bos.write(c);
				        }
				        bos.flush();
					}
				}
			}
			catch(IOException e) {
				Log.e("file copy error",""+e);
				file.delete(); // a partial copy would count as installed on every later start
			}
    	}
    }
    
    /**
     * Creates the same directories as checkFiles, then only logs how many asset names are listed
     * at the given path and each name; nothing is copied.
     */
    private void CopyFiles(AssetManager am) {
    	File tessData = new File("/sdcard/tessdata/");
    	tessData.mkdirs();		
    	File out = new File("/sdcard/tessdata/out");
    	out.mkdirs();
    	File temp = new File("/sdcard/tessdata/temp");
    	temp.mkdirs();
    	try {
			String []filelist =  am.list("tessdata/ ");
	    	Log.e("file name:","a:"+filelist.length);

			for(int count = 0; count < filelist.length; count++) {
				String currfile = filelist[count];
				Log.e("file name:",currfile);
			}
    	}
    	catch(Exception e) {
    		// Any exception here is logged and swallowed.
    		Log.e("Copying Files", ""+e);		
    	}
    }
}
