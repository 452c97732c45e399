/*
 * Robolectric test of the uninstall tool. It installs fake packages whose source APKs are temp
 * files of known size and timestamp, then checks the default name order and the size and time
 * sorts picked from the popup menu. It also checks that the ticked app alone produces an
 * ACTION_DELETE intent, that Refresh reloads in the kept order, and that a long press opens a row
 * menu without ticking the row.
 */
package app.app2sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelsaza.paid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class UninstallFragmentTest {

    /**
     * Writes apkSize zero bytes to a temp file, sets its modified time and points sourceDir at it.
     * It then installs the package a second time so the package manager hands out the updated
     * ApplicationInfo. File size and time are what the size and date sorts compare.
     */
    private static void install(String pkg, String label, int flags, int apkSize, long modified) throws Exception {
        PackageInfo info = ToolHost.install(pkg, label, flags);
        File apk = File.createTempFile(pkg, ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkSize]);
        }
        apk.setLastModified(modified);
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Keeps only the fake com.example packages, so other installed packages, such as the host app,
     * don't affect the asserted order.
     */
    private static List<String> labels(UninstallFragment f) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < f.adapter.getCount(); i++) {
            String pkg = f.adapter.getItem(i).packageName;
            if (pkg.startsWith("com.example")) labels.add(f.adapter.getItem(i).getLabel());
        }
        return labels;
    }

    @Test
    public void listsSortsAndAsksToUninstallCheckedApps() throws Exception {
        install("com.example.big", "Beta", 0, 3000, 1_000_000_000_000L);
        install("com.example.new", "Gamma", 0, 1000, 1_600_000_000_000L);
        install("com.example.alpha", "Alpha", 0, 2000, 1_300_000_000_000L);
        install("com.example.sys", "System app", ApplicationInfo.FLAG_SYSTEM, 10, 0);

        UninstallFragment f = ToolHost.open(R.string.tools_uninstall, null);
        ToolHost.waitFor("app list", () -> f.listView.getVisibility() == View.VISIBLE);
        // Sorted by label, and the FLAG_SYSTEM package is not listed.
        assertEquals(List.of("Alpha", "Beta", "Gamma"), labels(f));

        // size, date and place show in the row
        View row = f.adapter.getView(0, null, f.listView);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.textView2)).getText().toString().isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.textView3)).getText().toString().isEmpty());

        // sort by size, then by time, from the sort menu; the choice is kept
        f.layout.findViewById(R.id.button1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 2 sorts by size, largest first: Beta 3000, Alpha 2000, Gamma 1000 bytes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        assertEquals(List.of("Beta", "Alpha", "Gamma"), labels(f));
        f.layout.findViewById(R.id.button1).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 sorts by modified time, newest first: Gamma 1.6e12, Alpha 1.3e12, Beta 1.0e12 ms.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals(List.of("Gamma", "Alpha", "Beta"), labels(f));
        // The stored "sort" value is the picked item's index, in the activity's own preferences.
        assertEquals(1, f.requireActivity().getPreferences(Context.MODE_PRIVATE).getInt("sort", 0));

        // tick Alpha, then Uninstall asks the system for it alone
        int alpha = -1;
        // Alpha's position changes with the sort, so the test searches for it.
        for (int i = 0; i < f.adapter.getCount(); i++) if (f.adapter.getItem(i).getLabel().equals("Alpha")) alpha = i;
        View alphaRow = f.adapter.getView(alpha, null, f.listView);
        f.listView.performItemClick(alphaRow, alpha, alpha);
        ((Button) f.layout.findViewById(R.id.button2)).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("com.example.alpha", intent.getData().getSchemeSpecificPart());
        // No second delete intent was queued, so only the ticked app is sent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Refresh reloads the list
        ((Button) f.layout.findViewById(R.id.button3)).performClick();
        // The progress bar shows at once on the click, before the reload finishes.
        assertEquals(View.VISIBLE, f.progressBar.getVisibility());
        ToolHost.waitFor("reloaded list", () -> f.listView.getVisibility() == View.VISIBLE);
        // The reloaded list keeps the time sort chosen earlier.
        assertEquals(List.of("Gamma", "Alpha", "Beta"), labels(f));

        // a long press on a row opens its menu and does not tick it as well
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Touches the first visible child, which matches adapter item 0 while the list is not
        // scrolled.
        View first = f.listView.getChildAt(0);
        float x = first.getX() + 5, y = first.getY() + 5;
        long down = SystemClock.uptimeMillis();
        f.listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for a second of looper time before the up event makes it a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        f.listView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // A popup other than the sort menu is now the latest, so the long press opened the row's
        // menu.
        assertNotSame(popup, ShadowPopupMenu.getLatestPopupMenu());
        assertFalse(f.adapter.getItem(0).getChecked());
    }
}
