/*
 * Robolectric tests of MainActivity opened with the "index" extra 0, checking the status page's
 * battery readings, storage rows, tool grids, task summary and the alternate status page reached
 * through toggleStatusTab. Each test shares the setup, which polls the looper until the scroll
 * view turns visible, because the rows and grids arrive from a background thread. Clicks are
 * checked through the intents the shadow activity records, read one at a time by nextStarted. The
 * activity is paused after every test.
 */
package com.brarilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelsaza.paid.R;
import com.tools.widget.ClearTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatusTabTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startOnStatusPage() throws Exception {
        // The "index" extra chooses the pager's starting page; setup() runs the activity through
        // create, start and resume before any view is read.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("index", 0)).setup();
        main = controller.get();
        // The storage rows and grids are built by a background thread, then on the UI thread.
        for (int i = 0; i < 100 && main.findViewById(R.id.nestedScrollView).getVisibility() != View.VISIBLE; i++) {
            // Sleeping gives the background builder real time, and idling the main looper runs the
            // UI work it posted; 100 rounds of 50 ms cap the wait near 5 s, after which the tests
            // go on and fail on their own asserts.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One more round after the view turns visible, so work posted just after that change also
        // runs.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopUpdates() {
        // Pausing ends the run of the activity this test started, so its updates do not carry into
        // the next test.
        controller.pause();
    }

    /** The status page's own view: other pages reuse some of its view ids. */
    private View page(int uniqueId) {
        // Climbs parents until the next one is the ViewPager, so the returned view is a whole
        // page; an id outside the pager ends the climb with a cast failure at the window root.
        View view = main.findViewById(uniqueId);
        while (!(view.getParent() instanceof ViewPager)) view = (View) view.getParent();
        return view;
    }

    private Intent nextStarted() {
        // The shadow keeps started intents in order; each call takes the oldest one and returns
        // null when none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void gaugesAndBatteryReadingsWithSavedUnits() {
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.linearLayout1)).getChildCount());
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.linearLayout2)).getChildCount());
        // The text is expected to join two values with " | ".
        assertTrue(((TextView) main.findViewById(R.id.textView2)).getText().toString().contains(" | "));

        // A sticky broadcast reaches receivers registered for it; the temperature extra is in
        // tenths of a degree and the voltage in millivolts.
        main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 345)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123));
        // Delivers the broadcast to the activity's receiver on the main looper.
        ShadowLooper.idleMainLooper();
        TextView temperature = main.findViewById(R.id.textView4);
        TextView voltage = main.findViewById(R.id.textView44);
        // 345 tenths is 34.5 degrees, shown as 34°C; 4123 mV shown as 4.1V.
        assertEquals("34°C", temperature.getText().toString());
        assertEquals("4.1V", voltage.getText().toString());
        assertTrue(((ImageView) main.findViewById(R.id.imageView3)).getDrawable() != null);

        // Each click switches its unit: 34 °C gives 34 × 9 / 5 + 32 = 93.2, shown as 93°F, and
        // volts become the raw 4123mV.
        temperature.performClick();
        voltage.performClick();
        assertEquals("93°F", temperature.getText().toString());
        assertEquals("4123mV", voltage.getText().toString());
        // Both choices are kept in preferences named after the package, where a missing key reads
        // as the default true, that is Celsius and volts.
        assertTrue(!main.getSharedPreferences(main.getPackageName(), 0).getBoolean("isC", true));
        assertTrue(!main.getSharedPreferences(main.getPackageName(), 0).getBoolean("isV", true));
    }

    @Test
    public void storageRowOpensFileManagerAndAnalysis() {
        ViewGroup storage = main.findViewById(R.id.linearLayout_storage);
        assertTrue(storage.getChildCount() >= 1);
        View row = storage.getChildAt(0);
        // The icon of the first storage row opens the file manager tool, with a non-empty folder
        // path.
        row.findViewById(R.id.imageView).performClick();
        Intent files = nextStarted();
        assertEquals(ToolsFramageManager.class.getName(), files.getComponent().getClassName());
        assertEquals(R.string.tools_fileManager, files.getIntExtra("fragmentId", 0));
        assertTrue(files.getStringExtra("path").length() > 0);

        // The analysis button of the same row opens the internal storage analysis tool.
        row.findViewById(R.id.analysis).performClick();
        assertEquals(R.string.systeminfo_interna, nextStarted().getIntExtra("fragmentId", 0));
    }

    @Test
    public void gridCellsOpenTheirToolsAndRamOpensClearTask() {
        // The GridView is the only expected child of its container; six cells, and the one at
        // position 3 opens the cache tool.
        GridView clear = (GridView) ((ViewGroup) main.findViewById(R.id.clearContainer)).getChildAt(0);
        assertEquals(6, clear.getAdapter().getCount());
        View cache = clear.getAdapter().getView(3, null, clear);
        // performItemClick calls the grid's item listener with a view made by the adapter, without
        // a real touch.
        clear.performItemClick(cache, 3, 3);
        assertEquals(R.string.tools_cache, nextStarted().getIntExtra("fragmentId", 0));

        // toolsContainer also exists on other pages, so the search starts from the status page
        // itself; position 6 of its 8 cells is system info.
        GridView tools = (GridView) ((ViewGroup) page(R.id.nestedScrollView).findViewById(R.id.toolsContainer)).getChildAt(0);
        assertEquals(8, tools.getAdapter().getCount());
        View info = tools.getAdapter().getView(6, null, tools);
        tools.performItemClick(info, 6, 6);
        assertEquals(R.string.tools_systeminfo, nextStarted().getIntExtra("fragmentId", 0));

        // The memory gauge opens ClearTask, flagged as started from home.
        main.findViewById(R.id.linearLayout2).performClick();
        Intent clean = nextStarted();
        assertEquals(ClearTask.class.getName(), clean.getComponent().getClassName());
        assertTrue(clean.getBooleanExtra("isHome", false));
    }

    @Test
    public void taskSummaryCountsTheTaskList() {
        // The summary is two strings, the first a whole count from the task list.
        String[] summary = StatusTab.DeviceInfo.getTaskSummary(main);
        assertEquals(2, summary.length);
        assertTrue(Integer.parseInt(summary[0]) >= 0);
    }

    @Test
    public void oldStatusPageButtonsOpenCleanerAndClearTask() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 6L << 30 is 6,442,450,944 bytes, which the page shows as "6.00GB" free.
        memory.availMem = 6L << 30;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Switches to the alternate status page and idles so its rows are built.
        main.toggleStatusTab();
        ShadowLooper.idleMainLooper();
        assertTrue(((LinearLayout) main.findViewById(R.id.linear1)).getChildCount() > 0);
        View old = page(R.id.status);
        // The memory rows are the second of the used, free and total rows, each a dot and a text.
        ViewGroup rows = (ViewGroup) ((ViewGroup) old.findViewById(R.id.linear2)).getChildAt(1);
        assertEquals(main.getString(R.string.status_free, "6.00GB"),
                ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString());
        old.findViewById(R.id.button1).performClick();
        assertEquals(ClearTask.class.getName(), nextStarted().getComponent().getClassName());
        old.findViewById(R.id.button2).performClick();
        assertEquals(R.string.tools_clean, nextStarted().getIntExtra("fragmentId", 0));
        // Switches back so the activity is left on its first status layout.
        main.toggleStatusTab();
    }
}
