package com.brarilor;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.pelsaza.paid.R;
import com.tools.tp.SystemInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CpuMonitorTest {

    @Test
    public void showsOneGaugePerCore() {
        ActivityController<CpuMonitor> controller = Robolectric.buildActivity(CpuMonitor.class).setup();
        CpuMonitor monitor = controller.get();
        ShadowLooper.idleMainLooper();
        GridView grid = monitor.findViewById(R.id.gridView);
        int cores = SystemInfoFragment.getCpuFrequencies().size();
        assertEquals(cores, grid.getAdapter().getCount());
        assertEquals(cores, grid.getChildCount());
        controller.pause().stop().destroy();
        assertEquals(false, monitor.isRunning());
    }
}
