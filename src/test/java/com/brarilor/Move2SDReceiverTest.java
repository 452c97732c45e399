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
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
    }

    /** Installs an app with the given install location (0 auto, 1 internal only, 2 prefer external). */
    void install(String pkg, int installLocation) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Game";
        ReflectionHelpers.setField(info.applicationInfo, "installLocation", installLocation);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    void added(String pkg) {
        // The system hands PACKAGE_ADDED to the receiver whose manifest filter takes it (Robolectric's own
        // delivery ignores the filter's data scheme, so the receiver is looked up and run here)
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(Move2SDReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new Move2SDReceiver().onReceive(app, intent);
    }

    @Test
    public void movableAppGetsTheMoveToSdNotification() {
        install("com.example.game", 0);
        added("com.example.game");
        Notification n = shadowOf(nm).getNotification(1984);
        assertNotNull(n);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Game"));
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opens.getAction());
        assertEquals("com.example.game", opens.getData().getSchemeSpecificPart());
        // Posted on a channel that exists, or Android 8+ drops it.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    }

    @Test
    public void noNotificationForInternalOnlyAppOrWhenTurnedOff() {
        install("com.example.bank", 1);
        added("com.example.bank");
        assertEquals(0, shadowOf(nm).size());

        install("com.example.game", 2);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("move2SdNotification", false).commit();
        added("com.example.game");
        assertEquals(0, shadowOf(nm).size());
    }
}
