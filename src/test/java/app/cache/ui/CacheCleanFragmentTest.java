/*
 * Robolectric tests of the cache cleaner. Fake apps with cache sizes are seeded before the host
 * activity is created, so that usage access can be set first. The first test covers the
 * usage-access prompt, the list shown once access is allowed, size sorting and check-all. The
 * second covers the whitelist in "cachelist" preferences and clearing the checked app through
 * Settings until the finish broadcasts end the run.
 */
package app.cache.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;

import assistant.cleanassistant.TaskManager;
import assistant.cleanassistant.TestApps;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanFragmentTest {

    /**
     * Returns the controller before setup, so each test can set usage access and preferences
     * before the fragment starts. The host's own package is given a zero cache.
     */
    private ActivityController<ToolsFramageManager> open() throws Exception {
        Intent intent = new Intent().putExtra("fragmentId", R.string.tools_cache);
        ActivityController<ToolsFramageManager> controller = Robolectric.buildActivity(ToolsFramageManager.class, intent);
        FragmentActivity activity = controller.get();
        TestApps.install(activity, "com.zeta", "Zeta", true, 10);
        TestApps.install(activity, "com.alpha", "Alpha", true, 10);
        TestApps.install(activity, "com.small", "Small", true, 10);
        TestApps.install(activity, "com.android.vending", "Store", true, 10);
        TestApps.cache(activity, activity.getPackageName(), 0);
        TestApps.cache(activity, "com.zeta", 500 * 1024);
        TestApps.cache(activity, "com.alpha", 200 * 1024);
        TestApps.cache(activity, "com.small", 100 * 1024);
        TestApps.cache(activity, "com.android.vending", 900 * 1024);
        return controller;
    }

    private static String label(GridView grid, int row) {
        return ((TextView) grid.getChildAt(row).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void promptsForUsageAccessThenListsCachesSorted() throws Exception {
        ActivityController<ToolsFramageManager> controller = open();
        ToolsFramageManager activity = controller.get();
        TestApps.usageAccess(activity, AppOpsManager.MODE_IGNORED);
        controller.setup();
        // Without usage access a prompt layout appears and the button bar stays hidden.
        TestApps.waitFor(() -> activity.findViewById(R.id.linearLayout_usage) != null);
        View prompt = activity.findViewById(R.id.linearLayout_usage);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBar).getVisibility());
        prompt.findViewById(R.id.button1).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Back with usage access: caches over 100 KB are listed by label, the store app never
        TestApps.usageAccess(activity, AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming makes the screen check access again and load the list.
        controller.pause().resume();
        GridView grid = activity.findViewById(R.id.gridView);
        TestApps.waitFor(() -> grid.getAdapter().getCount() > 0 && activity.findViewById(R.id.linearLayout_usage) == null);
        shadowOf(Looper.getMainLooper()).idle();
        // Zeta 500 KB and Alpha 200 KB are listed. Small has exactly 100 KB, which is not over the
        // limit, and Store is excluded.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Alpha", label(grid, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBar).getVisibility());

        activity.findViewById(R.id.button2).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().getItem(0).isChecked());
        // Item 1 sorts by size, so Zeta (500 KB) moves ahead of Alpha (200 KB). The choice is
        // saved as cacheSort 1.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zeta", label(grid, 0));
        assertEquals(1, activity.getSharedPreferences("cachelist", 0).getInt("cacheSort", 0));

        Button checkAll = activity.findViewById(R.id.button3);
        checkAll.performClick();
        // The first click checks all and the second unchecks all, which restores the Check all
        // text.
        checkAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.checkall), checkAll.getText().toString());
        assertFalse(((CheckBox) grid.getChildAt(0).findViewById(R.id.checkBox1)).isChecked());
        assertFalse(((CheckBox) grid.getChildAt(1).findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void keepsTheWhitelistAndClearsCheckedApps() throws Exception {
        ActivityController<ToolsFramageManager> controller = open();
        ToolsFramageManager activity = controller.get();
        TestApps.usageAccess(activity, AppOpsManager.MODE_ALLOWED);
        TestApps.enableAccessibility(activity);
        // A stored key in "cachelist" whitelists an app, so Alpha starts unchecked.
        activity.getSharedPreferences("cachelist", 0).edit().putBoolean("com.alpha", true).commit();
        controller.setup();
        GridView grid = activity.findViewById(R.id.gridView);
        TestApps.waitFor(() -> grid.getAdapter().getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox alpha = grid.getChildAt(0).findViewById(R.id.checkBox1);
        CheckBox zeta = grid.getChildAt(1).findViewById(R.id.checkBox1);
        assertFalse(alpha.isChecked());
        // Unchecking Zeta whitelists it by storing true, and checking Alpha removes its key rather
        // than storing false.
        zeta.performClick();
        assertTrue(activity.getSharedPreferences("cachelist", 0).getBoolean("com.zeta", false));
        alpha.performClick();
        assertFalse(activity.getSharedPreferences("cachelist", 0).contains("com.alpha"));

        // Only Alpha is checked now: it alone is handed to Settings
        activity.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The checked app is handed to Settings as a package: URI, and the task type is set to the
        // cache task.
        assertEquals("package:com.alpha", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(TaskManager.Companion.getCacheType(), TaskManager.Companion.getTaskType(activity));
        activity.sendBroadcast(new Intent("aa_finish"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the second aa_finish broadcast does the toast report one app and Alpha's 200
        // KB. By then the activity is finishing and a precleartime entry has been saved.
        activity.sendBroadcast(new Intent("aa_finish"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_cachecount, "1", com.tools.tools.BitmapUtils.formatSize(200 * 1024)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNotNull(activity.getSharedPreferences("cachelist", 0).getAll().get("precleartime"));
    }
}
