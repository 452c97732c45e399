/*
 * Runs one long scenario on MainActivity's processes page. It installs five apps, gives four of
 * them usage, ignores one and switches to page 1. Only launchable, used and non-ignored apps must
 * be listed, most foreground time first and checked by default. Cleaning first asks for the
 * accessibility service; once that is enabled it opens the details screen of each checked app. The
 * test plays the service's "aa_finish" broadcasts by hand, then checks the result toast and that
 * the stopped app drops out after a resume.
 */
package com.brarilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.pelsaza.paid.R;

import app.cache.ui.IgnoreListFragment;
import assistant.cleanassistant.TaskManager;
import assistant.cleanassistant.TestApps;

@RunWith(RobolectricTestRunner.class)
public class ProcessListViewTest {
    private ActivityController<MainActivity> controller;

    @After
    public void stopUpdates() {
        // finish() would end the whole process
        if (controller != null) controller.pause();
    }

    @Test
    public void listsRecentAppsAndCleansCheckedOnesThroughTheAccessibilityFlow() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity main = controller.get();
        // A single now gives every app the same lastUsed of now minus 500 ms, before the clean.
        long now = System.currentTimeMillis();
        // Alpha's 3000-byte APK is the size the final toast reports.
        TestApps.install(app, "com.a", "Alpha", true, 3000);
        TestApps.install(app, "com.b", "Beta", true, 5000);
        TestApps.install(app, "com.ignored", "Ignored", true, 10);
        TestApps.install(app, "com.nolauncher", "Service", false, 10);
        TestApps.install(app, "com.unused", "Unused", true, 10);
        // Foreground times of 9000 and 1000 put Alpha before Beta; com.unused gets no stats and so
        // is left out.
        TestApps.used(app, "com.a", 9000, now - 500);
        TestApps.used(app, "com.b", 1000, now - 500);
        TestApps.used(app, "com.ignored", 9000, now - 500);
        TestApps.used(app, "com.nolauncher", 9000, now - 500);
        IgnoreListFragment.IgnoreStore.addPackage(app, "Ignored", "com.ignored");

        // Swiping to the processes page reloads its list
        main.viewPager.setCurrentItem(1);
        // Idling lets the reload triggered by the page change run before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        ProcessListView page = main.processTab;
        GridView grid = page.view.findViewById(R.id.gridView);
        // Most used first; ignored, unlaunchable and unused apps are left out
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Alpha", ((TextView) grid.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
        CheckBox beta = grid.getChildAt(1).findViewById(R.id.checkBox1);
        assertTrue(beta.isChecked());
        // Unchecking Beta leaves only Alpha to clean, which is why the details intent names com.a
        // and the toast counts "1".
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertFalse(beta.isChecked());

        // Without the accessibility service the page asks for it
        Button clean = page.view.findViewById(R.id.button1);
        clean.performClick();
        assertTrue(main.dialog.isShowing());
        main.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        TestApps.enableAccessibility(app);
        clean.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.a", details.getDataString());
        // During the run, TaskManager's task type is the RAM type.
        assertEquals(TaskManager.Companion.getRamType(), TaskManager.Companion.getTaskType(app));
        // The service reports Alpha stopped; then Settings' own page is opened to end the run
        Intent stopped = new Intent("aa_finish").putExtra("isEnable", false);
        // The first broadcast carries isEnable false and leads to the details page of the settings
        // package; the second, without the extra, ends the run with the toast.
        app.sendBroadcast(stopped);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("package:com.android.settings", shadowOf(main).getNextStartedActivity().getDataString());
        app.sendBroadcast(new Intent("aa_finish"));
        shadowOf(Looper.getMainLooper()).idle();
        // status_clear_ram is filled with the count "1" and formatSize(3000), Alpha's APK size.
        assertEquals(app.getString(R.string.status_clear_ram, "1", com.tools.tools.BitmapUtils.formatSize(3000)),
                ShadowToast.getTextOfLatestToast());

        // Alpha was stopped after its last use: back on the page, it is no longer listed
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Only Beta remains after the resume.
        assertEquals(1, grid.getAdapter().getCount());
        // Only the presence of an "e_usm" entry for com.a is checked, not its value.
        assertNotNull(app.getSharedPreferences("e_usm", 0).getAll().get("com.a"));
    }
}
