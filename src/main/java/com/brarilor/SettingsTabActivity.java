/*
 * Hosts the settings screen as the single tab of a tab host, with an empty tag and indicator, and
 * loads an ad into the adLinearLayout container. The theme is applied before setContentView so the
 * layout inflates with it.
 */
package com.brarilor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.pelsaza.paid.R;
import com.mopub.ad.AdControl;
import com.tools.tools.DeviceSettings;

public class SettingsTabActivity extends TabActivity {
	LinearLayout adContainer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceSettings.applyTheme(this);
		setContentView(R.layout.settings_main);
		TabHost tabHost = getTabHost();

		TabHost.TabSpec tabSpecPreferences = tabHost
				.newTabSpec("")
				.setIndicator(
						"")
				.setContent(
						new Intent(this, SettingsActivity.class));


		tabHost.addTab(tabSpecPreferences);

		adContainer = findViewById(R.id.adLinearLayout);

		AdControl.getAdForHome(this, adContainer,true);

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();


	}

}
