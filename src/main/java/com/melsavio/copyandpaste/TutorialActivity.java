/*
 * Installs the English OCR data files and then shows the tutorial layout. onCreate calls
 * checkFiles before setContentView. checkFiles creates /sdcard/tessdata with its out and temp
 * subfolders and copies each listed asset there if it is missing. These are the folders under
 * which SelectActivity's OCR run deletes its output files.
 */
package com.melsavio.copyandpaste;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TutorialActivity extends Activity {
	/**
	 * Asset names, read from the APK's asset root and written to /sdcard/tessdata under the same
	 * names.
	 */
	String[] files = {"eng.DangAmbigs","eng.freq-dawg","eng.inttemp","eng.normproto","eng.pffmtable","eng.unicharset","eng.user-words","eng.word-dawg"};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AssetManager assetManager = getResources().getAssets();
		checkFiles(assetManager);
		setContentView(R.layout.tutorial);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	public void checkFiles(AssetManager am) {
		//open assets
		File dir = new File("/sdcard/tessdata/");
		// mkdirs also creates missing parents and leaves an existing folder as it is.
		dir.mkdirs();
		File dir2 = new File("/sdcard/tessdata/out");
		dir2.mkdirs();
		File dir3 = new File("/sdcard/tessdata/temp");
		dir3.mkdirs();
		for(String filename : files){
			File file = new File("/sdcard/tessdata/" + filename);
			boolean exists = file.exists();
			try{

				// Only missing files are copied. A file that already exists is never replaced,
				// whatever it holds; a copy that fails is removed.
				if(!exists){
					file.createNewFile();
					try(BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
						BufferedInputStream in = new BufferedInputStream(am.open(filename))){
						while(true){
							// Copies one byte at a time through buffered streams until read
							// returns -1; try-with-resources closes both streams even when a read
							// or write fails.
							int b = in.read(); 
							if(b == -1){
								break;
							}
							out.write(b);
						}
						out.flush();
					}
				}
			}catch(IOException e){
				// An asset that cannot be opened also lands here, after createNewFile has made an
				// empty file, and the delete below removes that file.
				Log.e("file copy error",""+e);
				file.delete(); // a partial copy would count as installed on every later run
			}

		}
	}
	private void CopyFiles(AssetManager am) {

		File dir = new File("/sdcard/tessdata/");
		dir.mkdirs();
		File dir2 = new File("/sdcard/tessdata/out");
		dir2.mkdirs();
		File dir3 = new File("/sdcard/tessdata/temp");
		dir3.mkdirs();

		try{
			String[] filelist = am.list("tessdata/ ");
			Log.e("file name:","a:" + filelist.length);
			for (int count = 0;count < filelist.length; count++) {
				String currfile = filelist[count];
				Log.e("file name:", currfile);
			}
			return;
		}
		catch (Exception e) {        
			Log.e("Copying Files", ""+e);
		}
	}

}
