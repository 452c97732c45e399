/*
 * Test helpers shared by the tool tests. open builds the ToolsFramageManager host with the extras
 * the app uses and returns the fragment in its main container. install registers a fake package
 * with the shadow package manager. waitFor pumps the main looper until a condition holds or ten
 * seconds pass.
 */
package app.app2sd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens a tool the way the app does: ToolsFramageManager with its fragmentId (and path) extras. */
public final class ToolHost {
    private ToolHost() {}

    /**
     * The cast is unchecked, so the caller's target type must match the fragment the fragmentId
     * selects, or a ClassCastException surfaces at the call site.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(int fragmentId, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class)
                .putExtra("fragmentId", fragmentId);
        // The "path" extra is only added when given, so tools that take no path see no such extra.
        if (path != null) intent.putExtra("path", path);
        ToolsFramageManager host = Robolectric.buildActivity(ToolsFramageManager.class, intent).setup().get();
        // Idling after setup runs the fragment transactions and callbacks posted during creation,
        // so the container holds the fragment when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) host.getSupportFragmentManager().findFragmentById(R.id.relativeLayout);
    }

    /** Installs a fake package with the given label and ApplicationInfo flags. */
    public static PackageInfo install(String packageName, String label, int flags) {
        // The version name is fixed at "1.0". The label goes into nonLocalizedLabel so it is read
        // back without a resource lookup.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** Runs the main looper while the fragment's worker threads run, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The ten-second deadline is wall-clock time, because worker threads run in real time. The
        // condition is checked right after each idle, so one that already holds returns without
        // sleeping. The 20 ms sleep gives the workers time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
