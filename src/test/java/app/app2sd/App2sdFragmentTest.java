/*
 * Robolectric tests of the app-to-SD tool. They install fake packages into the shadow package
 * manager, open the fragment through ToolHost, and wait until its progress bar is gone. They then
 * compare the package names in its three grids. They check which grid each package lands in, with
 * and without a removable card, and what a tap and a long-press menu entry start.
 */
package app.app2sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelsaza.paid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class App2sdFragmentTest {

    /**
     * Installs a package with the given ApplicationInfo flags and install location.
     * installLocation is set through reflection because the field is hidden from the public SDK.
     */
    private static void install(String pkg, int flags, int installLocation) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        ReflectionHelpers.setField(info.applicationInfo, "installLocation", installLocation);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Lists the package names in the order the grid's adapter returns them. Each item must be an
     * App2sdFragment.AppItem; any other item type fails the cast.
     */
    private static List<String> packages(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((App2sdFragment.AppItem) adapter.getItem(i)).getPackageName());
        }
        return names;
    }

    /**
     * Takes the oldest activity start recorded by the shadow application, or null when none is
     * left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void movableAppsStayOnThePhoneTabUntilAnSdCardIsFound() throws Exception {
        // Install location 2 is the platform's prefer-external value.
        install("com.example.movable", 0, 2);

        App2sdFragment f = ToolHost.open(R.string.tools_app2sd, null);
        ToolHost.waitFor("app lists", () -> f.getProgressBar1().getVisibility() == View.GONE);
        // With no removable volume, the first grid is empty and its empty-state view is shown,
        // while the prefer-external app sits in the third grid.
        assertEquals(0, f.getGridView1().getAdapter().getCount());
        assertEquals(View.VISIBLE, f.getNoApps1().getVisibility());
        assertTrue(packages(f.getGridView3()).contains("com.example.movable"));

        // A removable card, which is not emulated, beside the emulated internal storage
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("emulated", new File("/storage/emulated/0"), "Internal",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", new File("/storage/1234-ABCD"), "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // A second fragment is opened so the lists are read again with the card present. Now the
        // same package is the only entry in the first grid.
        App2sdFragment withCard = ToolHost.open(R.string.tools_app2sd, null);
        ToolHost.waitFor("app lists", () -> withCard.getProgressBar1().getVisibility() == View.GONE);
        assertEquals(List.of("com.example.movable"), packages(withCard.getGridView1()));
    }

    @Test
    public void listsUserAppsInThreeTabsAndOpensThem() throws Exception {
        // Sets up four packages, one per case: location 0 (auto), already on external storage,
        // location 1 (internal only), and a system app.
        install("com.example.movable", 0, 0);
        install("com.example.onsd", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 0);
        install("com.example.phone", 0, 1);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, 0);

        App2sdFragment f = ToolHost.open(R.string.tools_app2sd, null);
        ToolHost.waitFor("app lists", () -> f.getProgressBar1().getVisibility() == View.GONE);
        assertEquals(3, f.getViewPager().getAdapter().getCount());
        // Takes the third tab of the strip. Clicking it must move the pager to item 2, which shows
        // that the strip's click listener drives the pager.
        TextView phoneTab = (TextView) f.getTabStrip().getChildAt(2);
        assertEquals(f.getString(R.string.app2sd_table3), phoneTab.getText().toString());
        phoneTab.performClick();
        assertEquals(2, f.getViewPager().getCurrentItem());
        assertEquals(List.of("com.example.movable"), packages(f.getGridView1()));
        assertEquals(List.of("com.example.onsd"), packages(f.getGridView2()));
        List<String> phone = packages(f.getGridView3());
        assertTrue(phone.contains("com.example.phone"));
        // The third grid holds phone-only user apps. The system app is left out entirely, and the
        // movable app is not listed a second time there.
        assertTrue(!phone.contains("com.example.system") && !phone.contains("com.example.movable"));

        // a tap opens the app's details
        GridView grid = f.getGridView1();
        // getView builds the row that performItemClick passes to the grid's click listener; the id
        // argument is not checked, so 0 is passed.
        View row = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(row, 0, 0);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.movable"), details.getData());

        // a long press offers uninstall, launch and details; uninstall asks the system
        grid.getOnItemLongClickListener().onItemLongClick(grid, row, 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Expects three entries, of which entry 0 must be uninstall. Its intent carries the
        // package name as the scheme-specific part of the data URI.
        assertEquals(3, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("com.example.movable", uninstall.getData().getSchemeSpecificPart());
    }
}
