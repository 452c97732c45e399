/*
 * Hosts a three-page pager of status, process-list and tools views, with a settings and help menu
 * and back-key handling. onCreate builds the pages, choosing the newer or older status view from
 * the "isOld" preference, and initializes them with the starting page first. A page-change
 * listener then stops status updates when the user leaves page 0, refreshes the process list on
 * page 1 and sets up the tools page's native ad on page 2. onResume and onPause repeat the start
 * and stop for the status view. The back-press counter links onKeyDown to onResume, so earlier
 * back presses close the activity.
 */
package com.brarilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import app.startup.AppInitializer;
import assistant.cleanassistant.TaskManager;

import com.pelsaza.paid.R;
import com.mopub.ad.AdControl;
import com.tools.tools.DeviceSettings;
import com.tools.tools.PagerSlidingTabStrip;
import com.tools.tools.ViewPagerAdapter;

public class MainActivity extends Activity {
    /**
     * Per-package private preferences that hold "isOld" and "defaultTab". The field is assigned in
     * onCreate, so toggleStatusTab needs onCreate to have run.
     */
    SharedPreferences prefs;
    ViewPager viewPager;

    /**
     * Only one of the two status views is created at startup, chosen by isOld. The other stays
     * null until toggleStatusTab builds it, which is why every use checks for null.
     */
    StatusTab statusTab;
    StatusTabOld statusTabOld;
    ProcessListView processTab;
    ToolsTab toolsTab;
    boolean isOld;

    ViewPagerAdapter pagerAdapter;
    /**
     * Starting page index: the "index" intent extra, else the "defaultTab" preference, else 0.
     */
    public int tabIndex = -1;

    LinearLayout adLayout;


    /**
     * Shows an anchored popup with settings (id 0) and help (id 1). Help builds a dialog whose
     * message is the help string formatted with "versionName build versionCode", for example "2.1
     * build 21". Any exception while building it, such as a missing package entry, is swallowed
     * and then no dialog shows.
     */
    public static void showPopupMenu(final Activity act, View v) {
        PopupMenu popup = new PopupMenu(act, v);
        Menu menu = popup.getMenu();
        menu.add(0, 0, 0, R.string.menu_settins);
        menu.add(0, 1, 0, R.string.menu_help);
        DeviceSettings.isGooglePlayAvailable(act);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        Intent myIntent = new Intent(act, SettingsTabActivity.class);
                        act.startActivity(myIntent);
                        return true;
                    case 1:
                        try {
                            PackageInfo packageInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
                            AlertDialog.Builder builder = new AlertDialog.Builder(act);
                            builder.setTitle(R.string.menu_help);
                            String build = packageInfo.versionName + " build " + packageInfo.versionCode;
                            builder.setMessage(String.format(act.getString(R.string.help), build));

                            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // The remove-ads button is offered only when the store is available on
                            // the device.
                            if (DeviceSettings.isGooglePlayAvailable(act)) {
                                builder.setPositiveButton(R.string.removeads, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelsaza.paid")));
                                    }
                                });
                            }
                            builder.show();


                        } catch (Exception e) {
                        }
                        break;
                }
                // Every click is reported as handled, including ids the switch does not match.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Flips the stored "isOld" flag, builds a fresh status view of the new kind and stops the
     * updates of the other kind. The adapter's first page is replaced and the adapter is set again
     * so the pager rebuilds with the new view, and only then is the new view initialized.
     */
    public void toggleStatusTab() {
        isOld = !prefs.getBoolean("isOld", false);
        // commit writes synchronously, so the flag is stored before the view swap.
        prefs.edit().putBoolean("isOld", isOld).commit();

        // Reports the switch as "status_true" or "status_false".
        AdControl.sendMessage(this, "status_" + isOld);
        if (isOld) {
            statusTabOld = new StatusTabOld(this);
            if (statusTab != null)
                statusTab.setRunning(false);
        } else {
            statusTab = new StatusTab(this);
            if (statusTabOld != null)
                statusTabOld.setRunning(false);
        }
        pagerAdapter.setFirstPage(isOld ? statusTabOld.createView() : statusTab.createView());
        viewPager.setAdapter(pagerAdapter);
        if (isOld)
            statusTabOld.initialize();
        else
            statusTab.init();

    }

    @Override
    public void finish() {

        // Resets the stored task type to -1 before the process exits.
        TaskManager.Companion.saveTaskType(this,-1);
        System.exit(0);
        super.finish();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // App-wide initialization runs before super.onCreate, ahead of any view setup.
        AppInitializer.initialize(this);
        super.onCreate(savedInstanceState);
        // Android requires a window feature to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceSettings.applyTheme(this);
        setContentView(R.layout.pop_activity_main);
        // Colors the title bar with the theme's colorPrimary attribute, which relies on applyTheme
        // having run above.
        findViewById(R.id.pop_title).setBackgroundColor(DeviceSettings.getThemeColor(
                this, R.attr.colorPrimary));

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);


        DeviceSettings.applyLanguage(this);
        // An explicit "index" extra wins over the stored default tab.
        tabIndex = getIntent().getIntExtra("index", -1);
        if (tabIndex == -1) {
            tabIndex = prefs.getInt("defaultTab", 0);
        }

        isOld = prefs.getBoolean("isOld", false);
        if (isOld)
            statusTabOld = new StatusTabOld(MainActivity.this);
        else
            statusTab = new StatusTab(MainActivity.this);
        processTab = new ProcessListView(MainActivity.this);
        toolsTab = new ToolsTab(MainActivity.this);

        // Page order is fixed as status, processes, tools. Titles and views are paired by
        // position, and the listener's name array relies on the same order.
        pagerAdapter = new ViewPagerAdapter(new CharSequence[]{getString(R.string.title_status), getString(R.string.title_process), getString(R.string.title_tools)},
                new View[]{isOld ? statusTabOld.createView() : statusTab.createView(), processTab.createView(), toolsTab.createView()});
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // The listener is attached only at the end of onCreate, so selecting the start page here
        // fires no callback, and the switch below does that page's setup by hand.
        viewPager.setCurrentItem(tabIndex);
        // Each case initializes the starting page first and the others after it, and page 1 also
        // refreshes the process list at once. An index outside 0 to 2 initializes no page here.
        switch (tabIndex) {
            case 0:
                if (isOld)
                    statusTabOld.initialize();
                else
                    statusTab.init();
                processTab.initialize();
                toolsTab.initialize();
                break;
            case 1:
                processTab.initialize();
                if (isOld)
                    statusTabOld.initialize();
                else
                    statusTab.init();
                toolsTab.initialize();
                processTab.refresh(false);
                break;
            case 2:
                toolsTab.initialize();
                processTab.initialize();
                if (isOld)
                    statusTabOld.initialize();
                else
                    statusTab.init();
                break;
            default:
        }

        // Only onPageSelected acts; the scroll callbacks are left empty.
        pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Reports the page name. The array covers positions 0 to 2 only, matching the
                // three pages.
                AdControl.sendMessage(MainActivity.this, new String[]{"status", "Processes", "Tools"}[position]);
                switch (position) {
                    case 0:
                        // If isOld is set but the old view is null, control falls to the newer
                        // view when that one exists.
                        if (isOld && statusTabOld != null)
                            statusTabOld.initialize();
                        else if (statusTab != null)
                            statusTab.init();
                        break;
                    case 1:
                        // Leaving the status page stops its running updates.
                        if (isOld && statusTabOld != null)
                            statusTabOld.setRunning(false);
                        else if (statusTab != null)
                            statusTab.setRunning(false);
                        processTab.refresh(false);
                        break;
                    case 2:
                        if (isOld && statusTabOld != null)
                            statusTabOld.setRunning(false);
                        else if (statusTab != null)
                            statusTab.setRunning(false);
                        toolsTab.setupNativeAd();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        // Binds the title strip to the pager, which already has its adapter.
        PagerSlidingTabStrip tabLayout = findViewById(R.id.tablayout1);
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(tabIndex);



        findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup anchors on the title text view, not on the clicked button.
                showPopupMenu(MainActivity.this, findViewById(R.id.textView));
            }
        });
        // Attached last, after the start page is already selected, so only later page changes
        // reach the listener.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Refreshes the app's notification on each creation.
        SettingsActivity.Companion.updateNotification(this);
    }

    ViewPager.OnPageChangeListener pageChangeListener;


    /**
     * Dismissed in onPause if it is still showing.
     */
    public AlertDialog dialog;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 2, 3 and 5 are handled in onOptionsItemSelected, and id 5 is added only when
        // the store is available.
        menu.add(0, 2, 0, R.string.menu_settins).setIcon(
                android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 0, R.string.menu_help).setIcon(
                android.R.drawable.ic_menu_info_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        if (DeviceSettings.isGooglePlayAvailable(this)) {
            menu.add(0, 5, 0, R.string.removeads).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // On return, the visible page gets the same treatment as in onPageSelected: page 1
        // refreshes the process list and page 0 restarts the status view.
        if ((viewPager != null) && viewPager.getCurrentItem() == 1 && processTab != null) {
            processTab.refresh(false);
        }
        if ((viewPager != null) && viewPager.getCurrentItem() == 0) {
            if (isOld && statusTabOld != null) {
                statusTabOld.initialize();
            } else if (statusTab != null)
                statusTab.init();

        }
        super.onResume();

        System.out.println(backPressCount);
        // Any back press recorded before a resume makes returning to this activity close it.
        if (backPressCount > 0) {
            finish();

        }
    }

    /**
     * Counts back-key presses for this instance. This class never resets it, so it only grows.
     */
    int backPressCount = 0;

    @Override
    public void onDestroy() {


        super.onDestroy();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back presses count. Post-increment means the third one finishes the activity: 0 and
        // 1 fail the check, 2 passes.
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressCount++ > 1) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (AdControl.displayAdsForO(this)) {
                finish();
            }
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
            return true;
        }
        // Other keys, and repeated back events that miss the count check, go to the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Stops only the status view that matches isOld, so its updates do not run while the
        // activity is hidden.
        super.onPause();
        if (isOld) {
            if (statusTabOld != null)
                statusTabOld.setRunning(false);
        } else if (statusTab != null)
            statusTab.setRunning(false);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Ids match onCreateOptionsMenu: 2 opens settings, 3 shows the help dialog and 5 opens the
        // store listing.
        switch (item.getItemId()) {
            case 2:
                Intent myIntent = new Intent(this, SettingsTabActivity.class);
                startActivity(myIntent);

                break;


            case 3:

                // Same help dialog as the popup menu's; exceptions are swallowed and then no
                // dialog appears.
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.menu_help);
                    String build = packageInfo.versionName + " build " + packageInfo.versionCode;
                    builder.setMessage(String.format(getString(R.string.help), build));
                    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    if (DeviceSettings.isGooglePlayAvailable(this)) {
                        builder.setPositiveButton(R.string.removeads, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.pelsaza.paid")));
                            }
                        });
                    }
                    builder.show();


                } catch (Exception e) {
                }
                break;

            case 4:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.write_reviews_title)
                        .setMessage(R.string.write_reviews)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getPackageName())));
                    }
                }).show();
                break;
            case 5:
                DeviceSettings.openPlayStoreListing(this);

                break;

        }
        // Every id, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
