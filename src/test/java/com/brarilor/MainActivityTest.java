/*
 * Tests the main screen under Robolectric: launch through LoadingActivity, the three-page
 * ViewPager and its tab strip, and the starting-page choice. It also covers the overflow popup,
 * the options menu and the floating button swapping status pages. start() keeps the controller in
 * a field so @After pauses the activity built last. A test that starts two activities pauses the
 * first itself.
 */
package com.brarilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.pelsaza.paid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    /**
     * setup() runs create, start and resume, and idling then runs work posted during setup before
     * any view is checked.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @After
    public void stopUpdates() {
        // Pausing stops the status page's update thread; finish() would end the whole process.
        if (controller != null) controller.pause();
    }

    @Test
    public void launcherOpensMainWithThreePagesInOrder() {
        // The intent LoadingActivity starts is reused to build MainActivity, so the launch path
        // under test is the real one.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());

        MainActivity main = start(next);
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.title_status), pager.getAdapter().getPageTitle(0));
        assertEquals(main.getString(R.string.title_process), pager.getAdapter().getPageTitle(1));
        assertEquals(main.getString(R.string.title_tools), pager.getAdapter().getPageTitle(2));
        // Page 0 is expected when there is no index extra and no stored defaultTab.
        assertEquals(0, pager.getCurrentItem());

        // The tab strip has one tab per page; a tap selects its page and marks the tab.
        ViewGroup tabs = main.findViewById(R.id.tablayout1);
        assertEquals(3, tabs.getChildCount());
        // The selection is checked only after idling, because the page change is applied through
        // the main looper.
        tabs.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected() && !tabs.getChildAt(0).isSelected());

        // Only back presses count towards closing the main screen on its next resume.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // A volume key must leave backPressCount at 0.
        assertEquals(0, main.backPressCount);
    }

    @Test
    public void startPageFromIndexExtraElseDefaultTab() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is stored before the activity reads it.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putInt("defaultTab", 2).commit();
        MainActivity fromPref = start(new Intent(context, MainActivity.class));
        assertEquals(2, ((ViewPager) fromPref.findViewById(R.id.viewPager)).getCurrentItem());
        // Paused here because the next start() overwrites controller and @After would only pause
        // the second activity.
        controller.pause();

        // The defaultTab of 2 is still stored, so page 1 shows that the index extra wins over it.
        MainActivity fromExtra = start(new Intent(context, MainActivity.class).putExtra("index", 1));
        assertEquals(1, ((ViewPager) fromExtra.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void morePopupOpensSettingsAndHelp() {
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The popup's listener is taken from the shadow and called directly with item ids 0 and 1.
        main.findViewById(R.id.menu_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        listener.onMenuItemClick(popup.getMenu().findItem(0));
        assertEquals(SettingsTabActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        listener.onMenuItemClick(popup.getMenu().findItem(1));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(help);
        // The help message must contain " build ".
        assertTrue(shadowOf(help).getMessage().toString().contains(" build "));
    }

    @Test
    public void optionsMenuSettingsAndHelp() {
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Options-menu item ids 2 and 3 must reach the same settings and help actions as popup ids
        // 0 and 1.
        main.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(SettingsTabActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void fabSwapsStatusPagesAndStoresTheChoice() {
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // No status view at first: with "isOld" unset, the other status page is shown.
        assertNull(main.findViewById(R.id.status));
        main.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The button both stores "isOld" true and swaps in the page holding R.id.status;
        // toggleStatusTab reverses both.
        assertTrue(main.getSharedPreferences(main.getPackageName(), 0).getBoolean("isOld", false));
        assertNotNull(main.findViewById(R.id.status));

        main.toggleStatusTab();
        ShadowLooper.idleMainLooper();
        // The default of true means this passes only if false was actually written.
        assertEquals(false, main.getSharedPreferences(main.getPackageName(), 0).getBoolean("isOld", true));
        assertNull(main.findViewById(R.id.status));
    }
}
