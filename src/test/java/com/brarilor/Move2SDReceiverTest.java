/*
 * Tests the notification that suggests moving a newly installed app to external storage. @Before
 * gives external storage free space and launches LoadingActivity twice. Each test installs a
 * package with a chosen installLocation, delivers ACTION_PACKAGE_ADDED and inspects the
 * notification manager. An auto-location app must get exactly one notification, 1984, that opens
 * its details screen through an immutable PendingIntent on an existing channel. An internal-only
 * app, or a "move2SdNotification" pref of false, must post nothing.
 */
package com.brarilor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Move2SDReceiverTest {
    Application app;
    NotificationManager nm;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // registerStats takes block count, free blocks and available blocks: 1000 blocks with 500
        // free and 500 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        // The app started from its launcher, twice: the suggestion still comes once
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Robolectric.buildActivity(LoadingActivity.class).setup();
    }

    /** Installs an app with the given install location (0 auto, 1 internal only, 2 prefer external). */
    void install(String pkg, int installLocation) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Game";
        // Uses the 0 to 2 values listed in the javadoc above.
        ReflectionHelpers.setField(info.applicationInfo, "installLocation", installLocation);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The system's broadcast for a newly installed app. */
    void added(String pkg) {
        // The package name travels as the scheme-specific part of a package: URI, for example
        // "package:com.example.game".
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void movableAppGetsTheMoveToSdNotification() {
        install("com.example.game", 0);
        added("com.example.game");
        Notification n = shadowOf(nm).getNotification(1984);
        assertNotNull(n);
        // A size of 1 shows that neither launch posted a notification of its own.
        assertEquals(1, shadowOf(nm).size());
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Game"));
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opens.getAction());
        // getSchemeSpecificPart drops the "package:" scheme, leaving only the name.
        assertEquals("com.example.game", opens.getData().getSchemeSpecificPart());
        // Posted on a channel that exists, or Android 8+ drops it.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    }

    @Test
    public void noNotificationForInternalOnlyAppOrWhenTurnedOff() {
        // Location 1, internal only, must not trigger the suggestion.
        install("com.example.bank", 1);
        added("com.example.bank");
        assertEquals(0, shadowOf(nm).size());

        install("com.example.game", 2);
        // The pref is committed before the broadcast, so location 2, prefer external, is
        // suppressed by the switch alone.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("move2SdNotification", false).commit();
        added("com.example.game");
        assertEquals(0, shadowOf(nm).size());
    }
}
