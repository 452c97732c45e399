/*
 * Robolectric tests of the trash cleaner's grouped scan, its delete and info actions, APK status
 * rows, and the all-files-access request that the cleaner tools make. The first two tests mount a
 * temporary storage through TestStorage, create sized files, open the tool with TestStorage.open
 * and wait until the fragment's progress dialog has closed before they read the adapter's groups.
 * The private helpers read that adapter state: paths lists a group's item paths in order, header
 * gives a group's header text and row gives one APK item's name and detail. The third test leaves
 * the all-files app op ignored, so each tool host has to ask for access.
 */
package app.cache.ui;

import static app.scan.TestStorage.file;
import static app.scan.TestStorage.open;
import static app.scan.TestStorage.root;
import static app.scan.TestStorage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.scan.TestStorage;

import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrashFragmentTest {

    @Test
    public void scanFillsGroupsAndDeletesSelection() throws Exception {
        TestStorage.mount();
        File log = file("logs/app.log", 10);
        File emptyDir = new File(root, "old/empty");
        emptyDir.mkdirs();
        File blank = file("notes/blank.txt", 0);
        File thumb = file("DCIM/.thumbnails/1.jpg", 500);
        File song = file("music/song.mp3", 102401);
        file("music/ring.mp3", 102400);
        File download = file("Download/setup.zip", 2048);
        TrashFragment f = open(R.string.tools_clean);
        // The scan runs on a background thread, so the groups can only be read once its progress
        // dialog has closed.
        waitFor(() -> !f.progressDialog.isShowing());

        assertEquals(paths(log), paths(f, 0));
        assertEquals(paths(emptyDir), paths(f, 1));
        assertEquals(paths(blank), paths(f, 2));
        assertEquals(paths(thumb), paths(f, 4));
        assertEquals(paths(song), paths(f, 5));
        assertEquals(paths(download), paths(f, 6));
        // The header reads count/size, and the log group holds one 10-byte file.
        assertEquals("1/10B", header(f, 0));

        // group box selects the whole group, a row box one file; delete removes both
        ((CheckBox) f.adapter.getGroupView(0, false, null, f.expandableList).findViewById(R.id.checkBox1)).performClick();
        f.expandableList.expandGroup(4);
        ((CheckBox) f.adapter.getChildView(4, 0, true, null, f.expandableList).findViewById(R.id.checkBox1)).performClick();
        // button1 deletes everything checked across groups. Its progress dialog is up at once and
        // closes with the bar at 100.
        f.rootView.findViewById(R.id.button1).performClick();
        assertTrue(f.progressDialog.isShowing());
        waitFor(() -> !f.progressDialog.isShowing());
        assertEquals(100, f.progressBar.getProgress());
        assertFalse(log.exists());
        assertFalse(thumb.exists());
        // The audio row was never checked, so it survives.
        assertTrue(song.exists());
        assertEquals("0/0B", header(f, 0));
        assertEquals(0, f.adapter.getChildrenCount(4));

        // tapping a row shows its info; its view button opens the file, its delete button removes it
        f.expandableList.expandGroup(5);
        // performItemClick takes a flat list position, so the packed position of group 5, child 0
        // has to be converted first.
        int flat = f.expandableList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 0));
        f.expandableList.performItemClick(null, flat, 0);
        // On the row's info dialog the negative button is the one that opens the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pending main-looper work runs here before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_VIEW, shadowOf(f.getActivity()).getNextStartedActivity().getAction());
        f.expandableList.performItemClick(null, flat, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) info.findViewById(R.id.textView1)).getText().toString().contains(song.getAbsolutePath()));
        // The positive button deletes the file off the main thread, so the test polls for the file
        // to disappear.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !song.exists());
        assertEquals(0, f.adapter.getChildrenCount(5));

        // the scan button finds files added since, its bar counting entries per hundredth of the MediaStore
        File newLog = file("logs/new.log", 5);
        // With 100 MediaStore rows, one hundredth is a single row, so the bar's progress should
        // equal the raw entry count.
        TestStorage.mediaRows = 100;
        f.rootView.findViewById(R.id.button2).performClick();
        // even a scan that ends before its dialog opens shows its entry count on that dialog's bar
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof ScanTask) t.join();
        waitFor(() -> paths(f, 0).equals(paths(newLog)) && !f.progressDialog.isShowing());
        // Files.walk includes root itself, so subtracting 1 leaves the number of entries under
        // root. Both the bar and its suffix must show that number.
        assertEquals(Files.walk(root.toPath()).count() - 1, f.progressBar.getProgress());
        assertEquals(String.valueOf(Files.walk(root.toPath()).count() - 1), f.progressBar.getSuffix());
    }

    @Test
    public void apkRowsTellInstalledUpgradeAndNotInstalled() throws Exception {
        TestStorage.mount();
        install("com.example.same", 3);
        install("com.example.old", 1);
        File same = apk("same.apk", "com.example.same", 3);
        File newer = apk("newer.apk", "com.example.old", 2);
        File other = apk("other.apk", "com.example.none", 1);
        File broken = file("apks/broken.apk", 100);
        TrashFragment f = open(R.string.tools_clean);
        waitFor(() -> !f.progressDialog.isShowing());

        assertEquals("App(3.0) " + f.getString(R.string.trash_apk_installed), row(f, same));
        assertEquals("App(2.0) " + f.getString(R.string.trash_apk_upgrade), row(f, newer));
        assertEquals("App(1.0) " + f.getString(R.string.trash_apk_no_install), row(f, other));
        assertEquals("broken.apk " + f.getString(R.string.trash_apk_no_install), row(f, broken));
    }

    @Test
    public void cleanersAskForAllFilesAccessAndCloseWithoutIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        for (int id : new int[]{R.string.tools_clean, R.string.tools_bigfileclear, R.string.tools_imageclear, R.string.tools_videoclear}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class).putExtra("fragmentId", id);
            ToolsFramageManager host = Robolectric.buildActivity(ToolsFramageManager.class, intent).setup().get();
            Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
            assertEquals("package:" + host.getPackageName(), asked.getDataString());
            shadowOf(host).receiveResult(asked, Activity.RESULT_CANCELED, null);
            assertTrue(host.isFinishing());
        }
    }

    /**
     * Builds package data whose label is always "App" and whose version name is the code plus
     * ".0", so version 3 shows as "App(3.0)".
     */
    private static PackageInfo info(String pkg, int version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = version;
        pi.versionName = version + ".0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = "App";
        return pi;
    }

    /**
     * Registers the package as installed with Robolectric's package manager.
     */
    private static void install(String pkg, int version) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info(pkg, version));
    }

    /**
     * Writes a 100-byte file under apks/ and registers archive info for that exact path. Without
     * that registration the row shows the file name, as broken.apk does.
     */
    private static File apk(String name, String pkg, int version) throws Exception {
        File f = file("apks/" + name, 100);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(f.getAbsolutePath(), info(pkg, version));
        return f;
    }

    /**
     * Searches the APK group, index 3, by absolute path. It returns null when the file is absent,
     * which then fails the caller's assertEquals.
     */
    private static String row(TrashFragment f, File file) {
        for (TrashFragment.TrashItem item : f.adapter.groupItems[3]) {
            if (item.path.equals(file.getAbsolutePath())) return item.name + " " + item.detail;
        }
        return null;
    }

    /**
     * Inflates a fresh group view each time, so it reflects the adapter's current counts.
     */
    private static String header(TrashFragment f, int group) {
        return ((TextView) f.adapter.getGroupView(group, false, null, f.expandableList).findViewById(R.id.textView2)).getText().toString();
    }

    private static List<String> paths(TrashFragment f, int group) {
        List<String> list = new ArrayList<>();
        for (TrashFragment.TrashItem item : f.adapter.groupItems[group]) list.add(item.path);
        return list;
    }

    /**
     * Builds the expected list in the same absolute-path form the adapter stores.
     */
    private static List<String> paths(File... files) {
        List<String> list = new ArrayList<>();
        for (File file : files) list.add(file.getAbsolutePath());
        return list;
    }
}
