/*
 * Shows SettingsActivity as the only tab of a TabActivity, with an empty tag and indicator, and
 * fills the adLinearLayout view with an ad.
 */
package com.pelsaza.paid;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.tools.tools.AdHelper;

public class SettingsTabActivity extends TabActivity {

	LinearLayout adLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec = tabHost.newTabSpec("")
			.setIndicator("")
			.setContent(new Intent(this, SettingsActivity.class));
		tabHost.addTab(spec);
		adLayout = (LinearLayout) this.findViewById(R.id.adLinearLayout);
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Loads the ad on every resume, not only when the activity is created.
		AdHelper.loadAd(this, adLayout, false);
		super.onResume();
	}
}
