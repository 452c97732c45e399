/*
 * Hosts one tool screen at a time, chosen by the int extra "fragmentId", which carries the tool's
 * string resource id. onCreate sets up the toolbar and tab bar before calling showFragment.
 * showFragment builds the matching fragment, sets the title from the same id and shows the tab bar
 * only for some tools. Activity results are passed to that fragment, and the back key goes to the
 * file manager first. The options menu opens settings, a help dialog with the version, or ad
 * removal.
 */
package com.pelsaza.paid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.tools.backup.AppBackupFragment;
import com.tools.features.App2SdFragment;
import com.tools.features.BatteryUseFragment;
import com.tools.features.CacheFragment;
import com.tools.features.FileManagerFragment;
import com.tools.features.InstallerFragment;
import com.tools.features.PermissionFragment;
import com.tools.features.SaveBatteryFragment;
import com.tools.features.StartupFragment;
import com.tools.features.SystemInfoFragment;
import com.tools.features.UninstallFragment;
import com.tools.fileclean.CleanFragment;
import com.tools.tools.AdHelper;

public class ToolsFramageManager extends AppCompatActivity {

	TabLayout tabLayout;
	
	/**
	 * Set only by showFragment. onActivityResult and onBackPressed both use it, and onCreate calls
	 * showFragment before either can run.
	 */
	Fragment currentFragment;
	
	LinearLayout adLayout;
	
	/**
	 * Is 0 when the extra is missing; 0 is never a valid resource id, so it reaches the default
	 * case and opens the file manager.
	 */
	int fragmentId;
	
	Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_tools);
		toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Must be looked up before showFragment runs, because every branch sets its visibility.
		tabLayout = (TabLayout) this.findViewById(R.id.tablayout);
		g().a(true);
		g().d(false);
		// The intent value is kept in a field so onBackPressed can switch on the same id later.
		fragmentId = getIntent().getIntExtra("fragmentId", 0);
		showFragment(fragmentId);
		adLayout = (LinearLayout)this.findViewById(R.id.adLinearLayout);
		AdHelper.loadAd(this, adLayout, false);
	}
	
	/**
	 * Each case id also serves as the title. The tab bar is visible only for app2sd, appbackup,
	 * clean and startup; every other id, including unknown ones, hides it. For example,
	 * R.string.tools_cache gives a CacheFragment, a hidden tab bar and the cache title, while an
	 * id matching no case gives the file manager with the tools_fileManager title.
	 */
	public void showFragment(int id) {
		switch (id) {
		case R.string.tools_app2sd:
			tabLayout.setVisibility(View.VISIBLE);
			currentFragment = new App2SdFragment();
			setTitle(R.string.tools_app2sd);
			break;
		case R.string.tools_appbackup:
			tabLayout.setVisibility(View.VISIBLE);
			currentFragment = new AppBackupFragment();
			setTitle(R.string.tools_appbackup);
			break;
		case R.string.tools_batteryuse:
			tabLayout.setVisibility(View.GONE);
			currentFragment = new BatteryUseFragment();
			setTitle(R.string.tools_batteryuse);
			break;
		case R.string.tools_cache:
			tabLayout.setVisibility(View.GONE);
			currentFragment = new CacheFragment();
			setTitle(R.string.tools_cache);
			break;
		case R.string.tools_clean:
			tabLayout.setVisibility(View.VISIBLE);
			currentFragment = new CleanFragment();
			setTitle(R.string.tools_clean);
			break;
		case R.string.tools_installer:
			tabLayout.setVisibility(View.GONE);
			currentFragment = new InstallerFragment();
			setTitle(R.string.tools_installer);
			break;
		case R.string.tools_permission:
			tabLayout.setVisibility(View.GONE);
			currentFragment = new PermissionFragment();
			setTitle(R.string.tools_permission);
			break;
		case R.string.tools_savebattery:
			tabLayout.setVisibility(View.GONE);
			currentFragment = new SaveBatteryFragment();
			setTitle(R.string.tools_savebattery);
			break;
		case R.string.tools_startup:
			tabLayout.setVisibility(View.VISIBLE);
			currentFragment = new StartupFragment();
			setTitle(R.string.tools_startup);
			break;
		case R.string.tools_systeminfo:
			tabLayout.setVisibility(View.GONE);
			currentFragment = new SystemInfoFragment();
			setTitle(R.string.tools_systeminfo);
			break;
		case R.string.tools_uninstall:
			tabLayout.setVisibility(View.GONE);
			currentFragment = new UninstallFragment();
			setTitle(R.string.tools_uninstall);
			break;
		default:
			tabLayout.setVisibility(View.GONE);
			currentFragment = new FileManagerFragment();
			setTitle(R.string.tools_fileManager);
		}
		f().a().a(R.id.relativeLayout, currentFragment).a();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is handed to the one fragment being shown, whatever its requestCode.
		currentFragment.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The default branch of showFragment builds a FileManagerFragment for tools_fileManager,
		// a missing extra and any unknown id, so the fragment itself is checked before the cast.
		switch (fragmentId) {
		case R.string.tools_fileManager:
		default:
			// the file manager consumes the back key while it can navigate up
			if (currentFragment instanceof FileManagerFragment && ((FileManagerFragment) currentFragment).handleBack()) {
				return;
			}
			break;
		}
		// Reached when the fragment is not a file manager or declined the back press, so the
		// activity goes back as usual.
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// setShowAsAction exists from API 11, one above GINGERBREAD_MR1, so older releases get the
		// same items without that call. SHOW_AS_ACTION_NEVER keeps the items in the overflow menu.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			menu.add(Menu.NONE, 2, 0, R.string.menu_settins).setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(Menu.NONE, 3, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_info_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			// The remove-ads item is added only while AdHelper reports ads as enabled, so menu id
			// 5 exists only in that state.
			if (AdHelper.isAdEnabled(this)) {
				menu.add(Menu.NONE, 5, 0, R.string.removeads).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		} else {
			menu.add(Menu.NONE, 2, 0, R.string.menu_settins).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(Menu.NONE, 3, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_info_details);
			if (AdHelper.isAdEnabled(this)) {
				menu.add(Menu.NONE, 5, 0, R.string.removeads).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These ids match those added in onCreateOptionsMenu: 2 opens settings, 3 opens help and 5
		// removes ads.
		switch (item.getItemId()) {
		case 2:
			startActivity(new Intent(this, SettingsTabActivity.class));
			break;
		case 3:
			try {
				// The help text fills R.string.help with versionName, " build " and versionCode;
				// versionName "3.0" with code 42 gives "3.0 build 42". If anything in this block
				// throws, such as the package lookup, no dialog is shown.
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_help);
				builder.setMessage(String.format(getString(R.string.help), 
						packageInfo.versionName + " build " + packageInfo.versionCode));
				builder.setNegativeButton(android.R.string.ok, new HelpOkListener(this));
				// The help dialog offers ad removal only under the same condition as the menu
				// item.
				if (AdHelper.isAdEnabled(this)) {
					builder.setPositiveButton(R.string.removeads, new HelpRemoveAdsListener(this));
				}
				builder.show();
			} catch (Exception e) { }
			break;
		case 4: {
			new AlertDialog.Builder(this)
				.setTitle(R.string.write_reviews_title)
				.setMessage(R.string.write_reviews)
				.setNegativeButton(android.R.string.cancel, 
						new ReviewCancelListener2(this))
				.setPositiveButton(android.R.string.ok, 
						new ReviewOkListener2(this))
				.show();
			}
		case 5: {
			AdHelper.removeAds(this);
			break;
			}
		}
		// The superclass result is returned for every item, whether or not it was handled above.
		return super.onOptionsItemSelected(item);
	}
}
