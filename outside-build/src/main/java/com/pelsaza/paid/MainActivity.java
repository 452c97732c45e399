/*
 * Hosts three swipeable tabs (status, process, tools) and holds the colour-scheme resource ids as
 * static fields that other screens read. The status tab is built either by OldMainPage or
 * NewMainPage, chosen by an "isOld" flag in preferences. onCreate only starts a startup thread, so
 * the page fields and viewPager stay null until setupPages has run, and onPause and onResume check
 * for that. The options menu offers settings, help and, when ads are shown, ad removal.
 */
package com.pelsaza.paid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.dw;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.tools.tools.AdHelper;
import com.tools.tools.TabPagerAdapter;

public class MainActivity extends AppCompatActivity
{
	/**
	 * These static defaults select scheme 1; being static, a change here is seen by every screen
	 * in the process.
	 */
	public static int colorScheme = 1;
	public static int themeStyle = R.style.AppTheme_1;
	public static int backgroundRes =R.drawable.color_background_1;
	public static int tipBackgroundRes = R.drawable.color_tip_1;
	public static int itemBackgroundRes = R.drawable.color_item_background_1;
	public static int buttonBarRes = R.drawable.color_buttonBar_1;
	public static int selectorRes = R.drawable.selector_1;
	public static int imageTintRes = R.drawable.color_imagetint_1;
	public static int imageTintSelectedRes = R.drawable.color_imagetint_selected_1;
	public static int imageTintUnselectedRes = R.drawable.color_imagetint_unselected_1;
	public static int highlightColorRes = R.drawable.color_highlightColor_1;

	NewMainPage newMainPage;
	OldMainPage oldMainPage;
	ProcessPage processPage;
	ToolsPage toolsPage;
	dw pagerAdapter;
	boolean isOld;
	ViewPager viewPager;
	SharedPreferences prefs;

	public int lastPage =-1;
	private static int launchCount=0;

	/**
	 * Masks out the size bits of screenLayout and compares them, so both large and xlarge screens
	 * return true.
	 */
	public static boolean isLargeScreen(Context context)
	{
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void finish()
	{
		// Ends the whole process instead of only closing this activity.
		System.exit(0);
		super.finish();
	}
	
	public void setupPages()
	{
		// The stored flag is inverted and written back on every call, so successive calls
		// alternate between the old and the new status page.
		isOld=!prefs.getBoolean("isOld",false);
        prefs.edit().putBoolean("isOld",isOld).commit();
		if(isOld)
		{
			oldMainPage = new OldMainPage(this);
			// Only one status page exists per call, so the other one, if left from an earlier
			// call, is marked inactive.
			if(newMainPage!=null)newMainPage.active =false;
		}
		else
		{
			newMainPage = new NewMainPage(this);
			if(oldMainPage!=null)oldMainPage.active=false;
		}
		processPage = new ProcessPage(this);
		toolsPage = new ToolsPage(this);

		TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(
			new CharSequence[]{
				getString(R.string.title_status),
				getString(R.string.title_process),
				getString(R.string.title_tools)
			},
			new View[]{
				isOld?oldMainPage.createView():newMainPage.createView(),
				processPage.createView(),
				toolsPage.createView()
			}
		);
		
		// Setting the adapter and then selecting item 0 makes the status tab the visible one
		// before the pages refresh.
		viewPager =(ViewPager)findViewById(R.id.viewPager);
		viewPager.setAdapter(tabPagerAdapter);
		viewPager.setCurrentItem(0);
		if(isOld)
		{
			oldMainPage.refresh();
		}
		else
		{
			newMainPage.refresh();
		}
		processPage.refresh();
		toolsPage.refresh();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread t=new StartupCheckThread(this);
		t.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only above API 10 is setShowAsAction called, keeping the items in the overflow menu;
		// older versions just add the items with icons.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			menu.add(0, 2, 0, R.string.menu_settins).setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, 3, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_info_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			// Item id 5 is added only while ads are shown, matching the remove-ads case below.
			if(AdHelper.hasAds(this))menu.add(0, 5, 0, R.string.removeads).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
 		}
		else
		{
			menu.add(0, 2, 0, R.string.menu_settins).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, 3, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_info_details);
			if(AdHelper.hasAds(this))menu.add(0, 5, 0, R.string.removeads).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Settings
			case 2:
			{
				Intent intent=new Intent(this,SettingsTabActivity.class);
				startActivity(intent);
			}break;
			// Help
			case 3:
			{
				try
				{
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.menu_help);
                    // With versionName "2.1" and versionCode 42, the text inserted into the help
                    // string is "2.1 build 42".
                    builder.setMessage(String.format(getString(R.string.help), packageInfo.versionName + " build " + packageInfo.versionCode));
                    builder.setNegativeButton(android.R.string.ok, new HelpDismissListener(this));
                    if(AdHelper.hasAds(this))builder.setPositiveButton(R.string.removeads, new RemoveAdsListener(this));
                    builder.show();
				}

				catch (Exception e){}
			}break;
			case 4:
			{
			    new AlertDialog.Builder(this)
                    .setTitle(R.string.write_reviews_title)
                    .setMessage(R.string.write_reviews)
                    .setNegativeButton(android.R.string.cancel,new ReviewCancelListener(this))
                    .setPositiveButton(android.R.string.ok, new ReviewOkListener(this))
                    .show();
            }
			case 5:
			{
				AdHelper.removeAds(this);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// setupPages created only the page that isOld selects, so only that page is deactivated.
		// Before the startup thread has run setupPages there is no page yet.
		if(isOld)
		{
			if(oldMainPage!=null)oldMainPage.active =false;
		}
		else if(newMainPage!=null)
		{
			newMainPage.active =false;
		}
	}

	@Override
	public void onResume()
	{
		// Tab 1 is the process page and is reloaded with false; tab 0 is the status page and is
		// refreshed.
		if(viewPager!=null && viewPager.getCurrentItem()==1 && processPage!=null)
		{
			processPage.reload(false);
		}
		if(viewPager!=null && viewPager.getCurrentItem()==0)
		{
			// The null checks cover a resume that happens before setupPages has created the pages.
			if(isOld && oldMainPage!=null)
			{
				oldMainPage.refresh();
			}
			else if(newMainPage!=null)
			{
				newMainPage.refresh();
			}
		}
		super.onResume();
	}

	
}
