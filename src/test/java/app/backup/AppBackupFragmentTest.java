/*
 * Robolectric tests of the app backup screen, using mounted test storage and the app's own package
 * as the only user app. One test backs up the checked app into the folder set in preferences,
 * waits for the status and checks the sort preference. The other picks a different folder in the
 * chooser dialog, which reloads the restore tab, then installs and deletes the checked APK.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.scan.TestStorage;
import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The app's own package stands in for a user app: its APK is the resource package aapt built. */
@RunWith(RobolectricTestRunner.class)
public class AppBackupFragmentTest {
    /**
     * ext is the mounted storage root and apk is the host's built resource APK, whose length a
     * full backup copy must match. activity and fragment are only set once start() has run.
     */
    File ext, apk;
    ToolsFramageManager activity;
    AppBackupFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestStorage.mount();
        ext = TestStorage.root;
        Properties p = new Properties();
        // Robolectric's test config names the resource APK it built. Its path is read so copies
        // can be compared against it.
        p.load(getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
        apk = new File(p.getProperty("android_resource_apk"));
        // The backup folder is stored under "backupto" in preferences named after the package, so
        // it points into the mounted storage before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0).edit()
                .putString("backupto", ext + "/backup").commit();
    }

    /**
     * Unlike ToolHost.open, this does not idle the looper after setup, so callers wait for the
     * tabs themselves.
     */
    void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class)
                .putExtra("fragmentId", R.string.tools_appbackup);
        activity = Robolectric.buildActivity(ToolsFramageManager.class, intent).setup().get();
        fragment = (AppBackupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.relativeLayout);
    }

    /**
     * Up to 1000 rounds, each advancing the main looper by 20 ms and sleeping 10 ms of real time
     * for worker threads. The final assert turns a timeout into a test failure instead of an
     * endless wait.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Re-reads the host's own PackageInfo, sets versionCode and installs it again. With 0, the
     * second test expects the restore tab to label the APK an Upgrade.
     */
    void setInstalledVersionCode(int versionCode) throws Exception {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo installed = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS | android.content.pm.PackageManager.GET_META_DATA);
        installed.versionCode = versionCode;
        shadowOf(pm).installPackage(installed);
    }

    @Test
    public void backsUpCheckedAppAsLabelVersionAndMarksIt() throws Exception {
        start();
        AppBackupController tab = fragment.appBackupTab;
        waitFor(() -> tab.gridView.getChildCount() == 1);
        // The row label is the app label followed by its version name.
        assertEquals("Toolbox 1.0", tab.getItems().get(0).getLabel());
        tab.gridView.performItemClick(tab.gridView.getChildAt(0), 0, 0);
        assertTrue(tab.getItems().get(0).getChecked());
        tab.layout.findViewById(R.id.button1).performClick();
        File copy = new File(ext, "backup/Toolbox 1.0_1.apk");
        // The copy is made off the main thread, so the test waits until the file reaches the
        // source APK's full length.
        waitFor(() -> copy.length() == apk.length());
        waitFor(() -> tab.getItems().size() == 1 && "Backed up".equals(tab.getItems().get(0).getBackupStatus()));
        tab.layout.findViewById(R.id.button2).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // The first sort item starts checked. Picking item 2 stores 2 under "sort" in the
        // activity's preferences.
        assertTrue(sort.getMenu().getItem(0).isChecked());
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().getItem(2));
        assertEquals(2, activity.getPreferences(0).getInt("sort", 0));
    }

    @Test
    public void tappedPathReloadsTabsAndRestoreInstallsAndDeletesCheckedApks() throws Exception {
        // An empty backup folder makes the restore tab start with its no-app view. The only APK
        // sits in the "old" folder.
        new File(ext, "backup").mkdirs();
        new File(ext, "old").mkdirs();
        File old = new File(ext, "old/Toolbox 1.0_1.apk");
        Files.copy(apk.toPath(), old.toPath());
        setInstalledVersionCode(0);
        start();
        AppRestoreController tab = fragment.appRestoreTab;
        waitFor(() -> tab.noApp.getVisibility() == View.VISIBLE);

        fragment.textView.performClick();
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        TextView chosen = chooser.findViewById(R.id.file_textview01);
        // Tapping the chooser's path label brings it to the storage root, which holds exactly the
        // backup and old folders.
        chosen.performClick();
        waitFor(() -> chosen.getText().toString().equals(ext.getPath()));
        ListView list = chooser.findViewById(R.id.gridView1);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The two rows may come in either order, so the test finds the "old" row by its key2
        // value.
        int row = "old".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("key2")) ? 0 : 1;
        list.performItemClick(null, row, row);
        // Confirming saves the picked folder as "backupto" and reloads the tabs from it.
        chooser.findViewById(R.id.button3).performClick();
        assertEquals(ext + "/old", activity.getSharedPreferences(activity.getPackageName(), 0).getString("backupto", null));
        waitFor(() -> tab.gridView.getChildCount() == 1);
        assertEquals("Upgrade", tab.getApps().get(0).getStatus());

        Button checkAll = tab.layout.findViewById(R.id.button3);
        checkAll.performClick();
        // Check all turns into Uncheck all once every row is checked.
        assertEquals("Uncheck all", checkAll.getText().toString());
        tab.layout.findViewById(R.id.button1).performClick();
        // Restore starts the package installer, recognised by the APK MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        tab.layout.findViewById(R.id.button2).performClick();
        // Delete asks first. The positive button removes the checked APK file and the tab empties
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tab.noApp.getVisibility() == View.VISIBLE);
        assertFalse(old.exists());
    }
}
