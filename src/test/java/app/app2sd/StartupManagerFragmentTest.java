/*
 * Robolectric test of the startup manager. It registers fake BOOT_COMPLETED receivers for user and
 * system packages and pre-ticks one in the "bootItem" preferences. It then opens the tool and
 * checks how the user and system tabs are split and ordered, and that tapping a row toggles its
 * stored tick.
 */
package app.app2sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.pelsaza.paid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartupManagerFragmentTest {

    /**
     * Installs the package and also resolves BOOT_COMPLETED to a receiver for it. The receiver's
     * ApplicationInfo carries the same flags, so FLAG_SYSTEM decides which tab the app lands in.
     */
    private static void bootReceiver(String pkg, String label, int flags) {
        ToolHost.install(pkg, label, flags);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Boot";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.applicationInfo.flags = flags;
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED), info);
    }

    @Test
    public void listsBootAppsInUserAndSystemTabsAndKeepsTicks() throws Exception {
        // A "bootItem" key of package name set to true marks the app as ticked before the fragment
        // loads, which puts Sync first.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bootItem", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("com.example.sync", true).commit();
        bootReceiver("com.example.alarm", "Alarm", 0);
        bootReceiver("com.example.sync", "Sync", 0);
        bootReceiver("com.example.radio", "Radio", ApplicationInfo.FLAG_SYSTEM);

        StartupManagerFragment f = ToolHost.open(R.string.tools_startup, null);
        View pager = f.layout.findViewById(R.id.pager);
        // The grids are private fields, so reflection reads them.
        GridView user = ReflectionHelpers.getField(f, "userGrid");
        GridView system = ReflectionHelpers.getField(f, "systemGrid");
        // Both tabs fill asynchronously, so the test waits until the pager shows and both adapters
        // exist.
        ToolHost.waitFor("both tabs", () -> pager.getVisibility() == View.VISIBLE && user.getAdapter() != null && system.getAdapter() != null);
        ListAdapter users = user.getAdapter();
        // ticked apps first, then by name; this app's own boot receiver is listed too
        assertEquals(3, users.getCount());
        assertEquals("Sync", ((StartupManagerFragment.AppItem) users.getItem(0)).getLabel());
        assertEquals("Alarm", ((StartupManagerFragment.AppItem) users.getItem(1)).getLabel());
        assertEquals("Toolbox", ((StartupManagerFragment.AppItem) users.getItem(2)).getLabel());
        assertEquals(1, system.getAdapter().getCount());
        assertEquals("Radio", ((StartupManagerFragment.AppItem) system.getAdapter().getItem(0)).getLabel());

        // a tap ticks the row and keeps it in bootItem; a second tap removes it
        View row = users.getView(1, null, user);
        // Position 1 is Alarm, because ticked Sync sorts ahead of it.
        user.performItemClick(row, 1, 1);
        assertTrue(prefs.getBoolean("com.example.alarm", false));
        user.performItemClick(row, 1, 1);
        // The second tap deletes the key rather than storing false.
        assertFalse(prefs.contains("com.example.alarm"));
    }
}
