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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.pelsaza.paid.R;

import app.cache.ui.IgnoreListFragment;
import assistant.cleanassistant.TaskManager;
import assistant.cleanassistant.TestApps;

@RunWith(RobolectricTestRunner.class)
public class ProcessListViewTest {

    @Test
    public void listsRecentAppsAndCleansCheckedOnesThroughTheAccessibilityFlow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long now = System.currentTimeMillis();
        TestApps.install(activity, "com.a", "Alpha", true, 3000);
        TestApps.install(activity, "com.b", "Beta", true, 5000);
        TestApps.install(activity, "com.ignored", "Ignored", true, 10);
        TestApps.install(activity, "com.nolauncher", "Service", false, 10);
        TestApps.install(activity, "com.unused", "Unused", true, 10);
        TestApps.used(activity, "com.a", 9000, now - 500);
        TestApps.used(activity, "com.b", 1000, now - 500);
        TestApps.used(activity, "com.ignored", 9000, now - 500);
        TestApps.used(activity, "com.nolauncher", 9000, now - 500);
        IgnoreListFragment.IgnoreStore.addPackage(activity, "Ignored", "com.ignored");

        ProcessListView page = new ProcessListView(activity);
        activity.setContentView(page.createView());
        page.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.gridView);
        // Most used first; ignored, unlaunchable and unused apps are left out
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Alpha", ((TextView) grid.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
        CheckBox beta = grid.getChildAt(1).findViewById(R.id.checkBox1);
        assertTrue(beta.isChecked());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertFalse(beta.isChecked());

        // Without the accessibility service the page asks for it
        Button clean = activity.findViewById(R.id.button1);
        clean.performClick();
        assertTrue(activity.dialog.isShowing());
        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        TestApps.enableAccessibility(activity);
        clean.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.a", details.getDataString());
        assertEquals(TaskManager.Companion.getRamType(), TaskManager.Companion.getTaskType(activity));
        // The service reports Alpha stopped; then Settings' own page is opened to end the run
        Intent stopped = new Intent("aa_finish").putExtra("isEnable", false);
        activity.sendBroadcast(stopped);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("package:com.android.settings", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.sendBroadcast(new Intent("aa_finish"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_clear_ram, "1", com.tools.tools.BitmapUtils.formatSize(3000)),
                ShadowToast.getTextOfLatestToast());

        // Alpha was stopped after its last use, so it is no longer listed
        page.refresh(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertNotNull(activity.getSharedPreferences("e_usm", 0).getAll().get("com.a"));
    }
}
