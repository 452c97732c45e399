/*
 * Runs startup initialization, then opens the main screen and finishes itself so this screen is
 * not returned to.
 */
package com.brarilor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.startup.AppInitializer;

public class LoadingActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs synchronously on the UI thread before MainActivity is started.
		AppInitializer.initialize(this);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		try {
			// Any interruption is ignored, so finish() still runs.
			Thread.sleep(30);
		} catch (Exception e) {
			
		}
		finish();
	}
}
