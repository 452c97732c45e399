/*
 * Robolectric test of the battery-use tool. It seeds fake usage records and installed packages,
 * opens the tool through ToolHost and waits for the worker load to finish. It then checks that the
 * grid lists installed apps by foreground time with their share of the total, and that the summary
 * button fires the power-usage intent. Finally it sets the usage-stats app-op to ignored, opens
 * the tool again and checks that confirming the host's dialog opens the usage access settings.
 */
package app.app2sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class ProcessUsageFragmentTest {

    /**
     * Adds one UsageStats record per call under INTERVAL_BEST, so a repeated package gets a second
     * record rather than a changed one. The window runs from 0 to half of Long.MAX_VALUE, and only
     * its foreground time varies.
     */
    private static void used(String pkg, long foregroundMillis) {
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                .setTotalTimeInForeground(foregroundMillis).build());
    }

    /**
     * Reads a text from a grid row: 1 means the first child of the row's second child (the label),
     * and any other value means the row's third child (the share).
     */
    private static String text(View row, int child) {
        return ((TextView) (child == 1 ? ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0) : ((ViewGroup) row).getChildAt(2))).getText().toString();
    }

    @Test
    public void listsAppsByForegroundTimeWithTheirShare() throws Exception {
        ToolHost.install("com.example.game", "Game", 0);
        ToolHost.install("com.example.mail", "Mail", 0);
        // The asserted 75 and 25 percent equal 30 and 10 of 40 minutes. Counting the 5-minute Game
        // record would give 35 of 45 (77.78 percent), so the fragment is expected to leave that
        // record out. The uninstalled, zero-time idle package is not listed, which keeps the count
        // at 2.
        used("com.example.mail", 10 * 60_000);
        used("com.example.game", 30 * 60_000);
        used("com.example.game", 5 * 60_000);
        used("com.example.idle", 0);

        ProcessUsageFragment f = ToolHost.open(R.string.tools_batteryuse, null);
        // The list loads off the main thread, so the test pumps the looper until the progress bar
        // is gone before reading the adapter.
        ToolHost.waitFor("usage list", () -> f.progressBar.getVisibility() == View.GONE);
        GridView grid = f.layout.findViewById(R.id.listView1);
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Game", text(first, 1));
        assertEquals(String.format("%.2f", 75.0) + "%", text(first, 2));
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("Mail", text(second, 1));
        assertEquals(String.format("%.2f", 25.0) + "%", text(second, 2));

        // With the app-op left at the shadow's default, no permission dialog is shown.
        assertNull(((ToolsFramageManager) f.requireActivity()).getDialog());

        f.layout.findViewById(R.id.button1).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // without usage access the host asks for it first; OK opens the usage access settings
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
        // Opens a second host activity after the mode change, so the access check runs again at
        // startup.
        ProcessUsageFragment denied = ToolHost.open(R.string.tools_batteryuse, null);
        ((ToolsFramageManager) denied.requireActivity()).getDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted so that the settings intent is recorded before
        // it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
