/*
 * Tests the manifest receiver's handling of boot and shutdown broadcasts. Preferences in the app's
 * default file ("notification", "mute", "closeVolume"), plus "isShow" in "bootItem", decide what
 * happens. On shutdown with mute on, the system-stream volume is saved to closeVolume and set to
 * 0. On boot that volume is restored, notifications 840113 and 19840113 are posted and BootService
 * is started. With the brand set and the WRITE_SETTINGS app-op errored, the volume is saved but
 * left unchanged.
 */
package com.brarilor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;

import com.pelsaza.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    Application app;
    SharedPreferences prefs;
    AudioManager audio;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The system's broadcast, delivered to the receiver the manifest declares. */
    void send(String action) {
        // Idling delivers the broadcast, which Robolectric queues on the main looper, before any
        // assertion runs.
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootPostsNotificationsRestoresVolumeAndStartsBootService() {
        prefs.edit().putBoolean("notification", true).putBoolean("mute", true).putInt("closeVolume", 5).commit();
        // Volume 0 before boot, so reading 5 afterwards can only come from closeVolume.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
        send(Intent.ACTION_BOOT_COMPLETED);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification boot = shadowOf(nm).getNotification(840113);
        // The boot-time notification's title begins with the boot_time string, and tapping it
        // opens ToolsFramageManager.
        assertTrue(boot.extras.getString(Notification.EXTRA_TITLE).startsWith(app.getString(R.string.boot_time)));
        assertEquals(ToolsFramageManager.class.getName(),
                shadowOf(boot.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(shadowOf(nm).getNotification(19840113));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        // The service is only recorded as started; it is not created here.
        assertEquals(BootService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void shutdownSavesVolumeAndMutes() {
        prefs.edit().putBoolean("mute", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 6, 0);
        send(Intent.ACTION_SHUTDOWN);
        // Mute alone saves the current volume of 6 and then drops the stream to 0.
        assertEquals(6, prefs.getInt("closeVolume", 0));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void volumeIsLeftAloneByDefaultAndWhenBootTimeIsHidden() {
        // With isShow false and neither "mute" nor "notification" set, boot must post nothing and
        // shutdown must not touch the volume.
        app.getSharedPreferences("bootItem", 0).edit().putBoolean("isShow", false).commit();
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 6, 0);
        send(Intent.ACTION_SHUTDOWN);
        // contains() shows the key was never written, not merely that it reads 0.
        assertFalse(prefs.contains("closeVolume"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        send(Intent.ACTION_BOOT_COMPLETED);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bannedBrandKeepsVolumeWithoutWriteSettings() {
        // Together with the errored WRITE_SETTINGS op below, this brand makes shutdown save
        // closeVolume while the volume stays at 6.
        ShadowBuild.setBrand("Sony");
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        prefs.edit().putBoolean("mute", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 6, 0);
        send(Intent.ACTION_SHUTDOWN);
        assertEquals(6, prefs.getInt("closeVolume", 0));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }
}
