package assistant.cleanassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static java.util.concurrent.TimeUnit.HOURS;

/** Installs apps into Robolectric's package manager, the way the booster and cache cleaner see them. */
public class TestApps {

    /** An installed app with an APK of apkBytes bytes; launchable adds a launcher activity. */
    public static void install(Context context, String pkg, String label, boolean launchable, int apkBytes) throws IOException {
        File apk = new File(context.getCacheDir(), pkg + ".apk");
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
        if (launchable) {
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
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
        }
        long now = System.currentTimeMillis();
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                        .setTotalTimeInForeground(foreground).setLastTimeUsed(lastUsed).build());
    }

    public static void enableAccessibility(Context context) {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/other.Service:" + context.getPackageName() + "/" + MyAccessibilityService.class.getName());
    }
}
