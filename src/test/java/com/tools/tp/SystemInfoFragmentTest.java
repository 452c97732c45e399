package com.tools.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brarilor.CpuMonitor;
import com.pelsaza.paid.R;
import com.tools.tools.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoFragmentTest {

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void screenShowsThisMachinesCpuAndMemoryAndOpensTheMonitor() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SystemInfoFragment fragment = new SystemInfoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View list = fragment.getView().findViewById(R.id.systeminfo_list);
        List<String> shown = texts(list, new ArrayList<>());

        int cores = new File("/sys/devices/system/cpu").listFiles((d, n) -> n.matches("cpu[0-9]+")).length;
        int coresRow = shown.indexOf(activity.getString(R.string.systeminfo_cores));
        assertEquals(String.valueOf(cores), shown.get(coresRow + 1));
        assertTrue(shown.contains(activity.getString(R.string.systeminfo_core, cores - 1)));

        String memTotal = Files.readAllLines(new File("/proc/meminfo").toPath()).get(0);
        long totalBytes = Long.parseLong(memTotal.replaceAll("[^0-9]", "")) * 1024;
        assertTrue(shown.contains(activity.getString(R.string.status_total, BitmapUtils.formatMemory(totalBytes))));

        String usage = shown.get(shown.indexOf(activity.getString(R.string.systeminfo_cpu_usage)) + 1);
        int percent = Integer.parseInt(usage.replace("%", ""));
        assertTrue(percent >= 0 && percent <= 100);

        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i), new ArrayList<>()).get(0).equals(activity.getString(R.string.systeminfo_cores)))
                rows.getChildAt(i).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CpuMonitor.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void cpuReadersGiveOneValuePerCoreAndPercents() {
        int cores = new File("/sys/devices/system/cpu").listFiles((d, n) -> n.matches("cpu[0-9]+")).length;
        List<Integer> frequencies = SystemInfoFragment.getCpuFrequencies();
        assertEquals(cores, frequencies.size());
        for (int f : frequencies) assertTrue(f >= 0 && f <= 100);
        SystemInfoFragment.getCpuUsage();
        // Busy-loop so the second reading covers a span with CPU time in it.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) Math.sqrt(end);
        int usage = SystemInfoFragment.getCpuUsage();
        assertTrue(usage > 0 && usage <= 100);
    }
}
