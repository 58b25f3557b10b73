/*
 * Routes each launch by the intent's boolean "Capture" extra. When the extra is absent or false,
 * the preferences screen opens. When it is true, the selection screen starts. In both cases Main
 * finishes itself at once.
 */
package com.melsavio.copyandpaste;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class Main extends Activity {
    @Override
    public void onPause() {
    	super.onPause();
    	// Finishing on pause means a later launch creates a fresh instance that routes the new
    	// intent again.
    	finish();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
	}	
    
    @Override
    public void onResume() {
    	super.onResume();
		Bundle extras = getIntent().getExtras();
		boolean capture = false;
		if(extras !=null) {
			capture = extras.getBoolean("Capture");
		}
		if(!capture) {
			Intent intent = new Intent(this, PrefActivity.class);
			startActivity(intent);
			finish();
		}
		else {
	        Intent intent = new Intent(this, SelectActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        startActivity(intent);
	        finish();
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
}
