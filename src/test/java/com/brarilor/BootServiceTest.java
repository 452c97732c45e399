/*
 * Drives boot recording end to end. It sets up another installed app with a BOOT_COMPLETED
 * receiver whose process is already running, advances uptime to 90 seconds and sends the boot
 * broadcast. It then builds BootService from the intent the receiver started. The service's writes
 * to the "bootHistory" preferences are awaited by polling before the stored values are checked.
 */
package com.brarilor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BootServiceTest {

    @Test
    public void recordsTheBootOnceTheBootAppsRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Another app that starts at boot, and whose process is already running.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.alarm";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        // The receiver's processName matches the RunningAppProcessInfo set below, tying the
        // declared boot receiver to a live process.
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = other.packageName;
        receiver.name = "com.example.alarm.Boot";
        receiver.processName = "com.example.alarm";
        receiver.applicationInfo = other.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
                new ComponentName(other.packageName, receiver.name), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
        proc.processName = "com.example.alarm";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proc));
        // Uptime becomes 90 seconds before the broadcast, and uptimeAtStart is later expected to
        // read 90.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(90));

        // MyReceiver starts it on boot
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // getNextStartedService returns the intent MyReceiver started; only create() is run on the
        // service built from it.
        Robolectric.buildService(BootService.class, shadowOf(app).getNextStartedService()).create();
        SharedPreferences history = app.getSharedPreferences("bootHistory", 0);
        // Polls up to 100 times at 50 ms, about 5 seconds. On timeout it falls through and the
        // assertions fail against the -1 defaults.
        for (int i = 0; i < 100 && !history.contains("uptimeAtStart"); i++) Thread.sleep(50);
        assertEquals(90, history.getInt("uptimeAtStart", -1));
        assertEquals(0, history.getInt("elapsed", -1));
    }
}
