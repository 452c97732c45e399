/*
 * Robolectric tests of the ignore list screens. Both seed one installed app (Beta) and one
 * uninstalled package into the ignore store. The list screen must show only installed ignored
 * apps, drop one on its remove button and open the settings screen. The settings screen must list
 * installed apps with ignored ones checked and save each tap at once.
 */
package app.cache.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;

import java.util.Arrays;
import java.util.HashSet;

import assistant.cleanassistant.TestApps;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListFragmentTest {

    /**
     * Both apps and both ignore entries are added before setup, so the fragment sees them on its
     * first load. Idling afterwards runs its posted work.
     */
    private ToolsFramageManager open(int fragmentId) throws Exception {
        ActivityController<ToolsFramageManager> controller = Robolectric.buildActivity(ToolsFramageManager.class,
                new Intent().putExtra("fragmentId", fragmentId));
        TestApps.install(controller.get(), "com.a", "Alpha", true, 10);
        TestApps.install(controller.get(), "com.b", "Beta", false, 10);
        IgnoreListFragment.IgnoreStore.addPackage(controller.get(), "Beta", "com.b");
        IgnoreListFragment.IgnoreStore.addPackage(controller.get(), "Gone", "com.gone");
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void showsInstalledIgnoredAppsAndRemovesOne() throws Exception {
        ToolsFramageManager activity = open(R.string.ignorelist_title);
        GridView grid = activity.findViewById(R.id.gridView);
        // com.gone is in the store but not installed, so Beta is the only row.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Beta", ((TextView) grid.getChildAt(0).findViewById(R.id.textView1)).getText().toString());

        grid.getChildAt(0).findViewById(R.id.imageView2).performClick();
        // Removing Beta leaves only com.gone in the store. With no installed ignored app left, the
        // empty text shows and the grid hides.
        assertEquals(Arrays.asList("com.gone"), IgnoreListFragment.IgnoreStore.getIgnoredPackages(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView1).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        activity.findViewById(R.id.button1).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Settings opens in the same host activity class, selected by the fragmentId extra.
        assertEquals(ToolsFramageManager.class.getName(), settings.getComponent().getClassName());
        assertEquals(R.string.ignorelist_settings, settings.getIntExtra("fragmentId", 0));
    }

    @Test
    public void settingsCheckTheIgnoredAppsAndSaveEachTap() throws Exception {
        ToolsFramageManager activity = open(R.string.ignorelist_settings);
        // The settings fragment's root view is the ListView itself.
        ListView list = (ListView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Alpha", list.getAdapter().getItem(0));
        assertEquals("Beta", list.getAdapter().getItem(1));
        // Rows are app labels. Beta is checked because it is in the store, and Alpha is not.
        assertTrue(!list.isItemChecked(0) && list.isItemChecked(1));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The "ignore" preferences map package name to label.
        assertEquals("Alpha", activity.getSharedPreferences("ignore", 0).getString("com.a", null));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Unticking Beta removes it. The expected set holds only com.a, without com.gone.
        assertEquals(new HashSet<>(Arrays.asList("com.a")), new HashSet<>(IgnoreListFragment.IgnoreStore.getIgnoredPackages(activity)));
    }
}
