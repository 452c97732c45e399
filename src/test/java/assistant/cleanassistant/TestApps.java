/*
 * Seeds Robolectric's shadow services with test data. It installs apps into the package manager,
 * each backed by a real APK file, and adds usage stats, storage stats, the usage-access app-op and
 * the secure accessibility settings. It also provides a loop that pumps the main looper while
 * polling a condition. Every helper writes into the shared shadow state of the given context, so a
 * test calls it before the screen or worker that reads that state. used() also moves the shadow
 * clock forward, once per test run.
 */
package assistant.cleanassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static java.util.concurrent.TimeUnit.HOURS;

/** Installs apps into Robolectric's package manager, the way the booster and cache cleaner see them. */
public class TestApps {

    /** An installed app with an APK of apkBytes bytes; launchable adds a launcher activity. */
    public static void install(Context context, String pkg, String label, boolean launchable, int apkBytes) throws IOException {
        // The APK is a real file in the cache dir, so sourceDir points at a file exactly apkBytes
        // long. For example, 3000 gives the 3000-byte size that ProcessListViewTest expects in its
        // result toast.
        File apk = new File(context.getCacheDir(), pkg + ".apk");
        // try-with-resources closes the stream even if the write fails, and the IOException
        // reaches the caller.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkBytes]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        // Without this branch the package has no MAIN/LAUNCHER activity, which is how
        // ProcessListViewTest's "com.nolauncher" stays off the list.
        if (launchable) {
            // The activity name is built from the package, so "com.a" gets "com.a.Main".
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** Usage since boot: foreground time orders the list, lastUsed is compared with the stop time. */
    public static void used(Context context, String pkg, long foreground, long lastUsed) {
        // The booster asks for usage since boot: the device has been up for an hour
        if (SystemClock.elapsedRealtime() < HOURS.toMillis(1)) {
            // The clock only moves when uptime is under an hour, so the first call jumps past one
            // hour and later calls leave it alone.
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
        }
        // Wall-clock time, not uptime: the stats window is the one second ending now.
        long now = System.currentTimeMillis();
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                        .setTotalTimeInForeground(foreground).setLastTimeUsed(lastUsed).build());
    }

    /**
     * Registers StorageStats with only cacheBytes set, under the default volume UUID and this
     * process's user. A lookup for pkg on the primary volume finds it, and every other size in it
     * stays zero.
     */
    public static void cache(Context context, String pkg, long bytes) {
        StorageStats stats = new StorageStats();
        stats.cacheBytes = bytes;
        shadowOf(context.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), stats);
    }

    /**
     * The mode is one of AppOpsManager's MODE_* constants, recorded for this app's uid and package
     * under the usage-stats op.
     */
    public static void usageAccess(Context context, int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    /** Runs the main looper until a worker thread's result has arrived. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Bounded at 500 rounds of 10 ms, about 5 seconds, and it returns quietly on timeout, so
        // the caller's assertion must catch a result that never came. Sleeping gives the worker
        // time, and idle() then runs whatever it posted to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The service list is colon-separated and another app's service comes first, so this app's
     * component is not the only or first entry.
     */
    public static void enableAccessibility(Context context) {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/other.Service:" + context.getPackageName() + "/" + MyAccessibilityService.class.getName());
    }
}
