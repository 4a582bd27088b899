/*
 * Shows the about screen: onCreate appends the installed version name to the version label and
 * gives both buttons one shared listener, which closes the screen on OK or opens this package's
 * store page, with a toast if nothing can open it.
 */
package com.melbetec.locationinfo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityAbout extends Activity {

	Button btOK, btEvaluate;
	TextView tvProgVersion;
	
	/**
	 * Switches on the clicked view's id; any other id does nothing.
	 */
	View.OnClickListener ocButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.btOK: finish(); break;
			case R.id.btEvaluate: 
				Intent in = new Intent(Intent.ACTION_VIEW);
        		in.setData(Uri.parse("market://details?id=com.melbetec.locationinfo"));
        		try {
        			startActivity(in);
        		} catch (ActivityNotFoundException ex) { // no store app on the device
        			Toast.makeText(getApplicationContext(), "Error! "+ex, Toast.LENGTH_SHORT).show();
        		}
        		break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		btOK = findViewById(R.id.btOK);
		btEvaluate = findViewById(R.id.btEvaluate);
		tvProgVersion = findViewById(R.id.tvProgVersion);
		
		PackageManager packageManager = getPackageManager();
		try {
			// If this package name is not found, the label keeps its layout text and only a stack
			// trace is printed.
			PackageInfo pi = packageManager.getPackageInfo("com.melbetec.locationinfo", PackageManager.GET_ACTIVITIES);
			String versionName = pi.versionName;
			// Appends after the existing label text, with a space before the version name.
			tvProgVersion.append(" "+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		btOK.setOnClickListener(ocButton);
		btEvaluate.setOnClickListener(ocButton);
	}
	
}
