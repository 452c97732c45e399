/*
 * Robolectric test of the APK installer tool on mocked external storage. It places one real APK,
 * one unreadable APK and a text file, then checks the list and its two sort orders. It also checks
 * the status and label shown per row, and what the install and delete buttons do for a checked
 * row.
 */
package app.app2sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelsaza.paid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class InstallerFragmentTest {

    /**
     * Returns the file names, without folders, in the adapter's current order.
     */
    private static List<String> paths(InstallerFragment f) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < f.adapter.getCount(); i++) paths.add(new File(f.adapter.getItem(i).path).getName());
        return paths;
    }

    @Test
    public void findsApksShowsStatusInstallsAndDeletesChecked() throws Exception {
        // The mounted state and an added external dir give Environment.getExternalStorageDirectory
        // a real folder to scan.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("primary");
        File storage = Environment.getExternalStorageDirectory();
        File download = new File(storage, "Download");
        download.mkdirs();
        // this app's own resource package is a real archive of an installed package
        File own = new File(download, "own.apk");
        Files.copy(new File("target/resources.ap_").toPath(), own.toPath());
        // Gives own.apk an old timestamp while broken.apk keeps the current time, so a
        // newest-first sort puts broken.apk ahead of own.apk.
        own.setLastModified(1_000_000_000_000L);
        File broken = new File(storage, "broken.apk");
        try (FileOutputStream out = new FileOutputStream(broken)) { out.write(new byte[10]); }
        // Both APKs are expected, one at the root and one in Download, while notes.txt must not
        // appear.
        new File(download, "notes.txt").createNewFile();

        InstallerFragment f = ToolHost.open(R.string.tools_installer, null);
        ToolHost.waitFor("apk list", () -> f.adapter.getCount() == 2 && f.task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // sorted by name first; the sort menu's time entry puts the newest first
        assertEquals(List.of("own.apk", "broken.apk"), paths(f));
        f.layout.findViewById(R.id.button1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu entry 1 is the time sort.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals(List.of("broken.apk", "own.apk"), paths(f));
        View row = f.adapter.getView(1, null, f.gridView);
        // own.apk is this app's own resource package, so its row reports it as installed.
        assertEquals(f.getString(R.string.installer_installed), ((TextView) row.findViewById(R.id.textView3)).getText().toString());
        View brokenRow = f.adapter.getView(0, null, f.gridView);
        // A 10-byte file cannot be read as an archive, so its label falls back to the unknown
        // text.
        assertEquals(f.getString(R.string.unknown), ((TextView) brokenRow.findViewById(R.id.textView1)).getText().toString());

        // check the broken one: install starts the installer for it, delete removes it after confirming
        f.gridView.performItemClick(brokenRow, 0, 0);
        f.layout.findViewById(R.id.button2).performClick();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activity starts may be queued first, so this skips them until it reaches one whose
        // data ends in broken.apk.
        while (install != null && !String.valueOf(install.getData()).endsWith("broken.apk")) {
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(install != null);
        f.layout.findViewById(R.id.button3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work so the confirmed deletion finishes before the files are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broken.exists());
        assertTrue(own.exists());
        // After deleting, the tool rescans, and the list must drop to the one remaining APK.
        ToolHost.waitFor("rescan", () -> f.adapter.getCount() == 1 && f.task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }
}
