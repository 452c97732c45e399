/*
 * Compares the system-info list with what the test machine reports: the core count from
 * /sys/devices/system/cpu and total memory from the first line of /proc/meminfo. After two seconds
 * of main-looper time it checks the usage percentages, then that the cores row opens CpuMonitor
 * with one gauge per core and that the monitor's refresh stops on destroy. texts flattens a view
 * tree in order, and valueOf reads the text just after a label, so it relies on each value
 * following its label.
 */
package com.tools.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brarilor.CpuMonitor;
import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;
import com.tools.tools.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoFragmentTest {

    /**
     * Depth-first, parent before children, so a row's label comes right before its value.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static String valueOf(List<String> shown, String label) {
        return shown.get(shown.indexOf(label) + 1);
    }

    @Test
    public void screenShowsThisMachinesCpuAndMemoryAndTheMonitorOneGaugePerCore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class)
                .putExtra("fragmentId", R.string.tools_systeminfo);
        ToolsFramageManager activity = Robolectric.buildActivity(ToolsFramageManager.class, intent).setup().get();
        ViewGroup list = activity.getSupportFragmentManager().findFragmentById(R.id.relativeLayout).getView().findViewById(R.id.systeminfo_list);

        // Counts entries named cpu0, cpu1 and so on; names such as cpufreq or cpuidle fail the
        // pattern.
        int cores = new File("/sys/devices/system/cpu").listFiles((d, n) -> n.matches("cpu[0-9]+")).length;
        assertEquals(String.valueOf(cores), valueOf(texts(list, new ArrayList<>()), activity.getString(R.string.systeminfo_cores)));
        String memTotal = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0);
        // MemTotal is in kB: all non-digits are stripped, so "MemTotal: 16384 kB" gives 16384,
        // times 1024 is 16777216 bytes.
        long totalBytes = Long.parseLong(memTotal.replaceAll("[^0-9]", "")) * 1024;
        assertTrue(texts(list, new ArrayList<>()).contains(activity.getString(R.string.status_total, BitmapUtils.formatMemory(totalBytes))));

        // The usage is a share of /proc/stat since the last read, which other screens' refresh
        // threads may have just taken, so only its range is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> shown = texts(list, new ArrayList<>());
        int usage = Integer.parseInt(valueOf(shown, activity.getString(R.string.systeminfo_cpu_usage)).replace("%", ""));
        assertTrue(usage >= 0 && usage <= 100);
        // The last core's label is systeminfo_core formatted with cores - 1, so with 8 cores it
        // reads core 7.
        int core = Integer.parseInt(valueOf(shown, activity.getString(R.string.systeminfo_core, cores - 1)).replace("%", ""));
        assertTrue(core >= 0 && core <= 100);

        // the cores row opens the monitor, with one gauge per core
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), new ArrayList<>()).get(0).equals(activity.getString(R.string.systeminfo_cores)))
                list.getChildAt(i).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent is replayed into a new CpuMonitor, since Robolectric only records the
        // start.
        ActivityController<CpuMonitor> controller = Robolectric.buildActivity(CpuMonitor.class, started).setup();
        CpuMonitor monitor = controller.get();
        ShadowLooper.idleMainLooper();
        GridView grid = monitor.findViewById(R.id.gridView);
        assertEquals(cores, grid.getAdapter().getCount());
        // The child count equals the adapter count, so every gauge was laid out.
        assertEquals(cores, grid.getChildCount());
        controller.pause().stop().destroy();
        // leaving the monitor ends its refresh thread
        assertFalse(monitor.isRunning());
    }
}
