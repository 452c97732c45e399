/*
 * Reacts to the boot and shutdown broadcasts. On boot it starts BootService, refreshes the
 * settings notification, posts an uptime notification and, if the "mute" preference is on,
 * restores the system stream volume saved at shutdown. On shutdown, under the same preference, it
 * stores the current system stream volume as "closeVolume" and sets it to 0. Both volume changes
 * are skipped when the brand is in bannedBrands and the app cannot write system settings, and a
 * SecurityException is ignored. The preferences file named after the package carries the volume
 * from shutdown to the next boot.
 */
package com.brarilor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.pelsaza.paid.R
import app.app2sd.StartupManagerFragment

class MyReceiver : BroadcastReceiver() {
    /**
     * Posts only while "isShow" in "bootItem" is true, which is also the default. Tapping the
     * notification opens ToolsFramageManager on the tools_startup fragment.
     */
    fun showBootNotification(context: Context) {
        if (context.getSharedPreferences("bootItem", Context.MODE_PRIVATE)
                .getBoolean("isShow", true)
        ) {
            // Whole seconds since boot, by integer division: 47 900 ms gives 47. Any exception
            // falls back to 50.
            val uptimeSeconds: Int = try {
                (SystemClock.uptimeMillis() / 1000).toInt()
            } catch (e: Exception) {
                println("eeee: " + e.message)
                50
            }
            val title =
                context.getString(R.string.boot_time) + StartupManagerFragment.formatTime(uptimeSeconds)
            val intent = Intent()
            intent.setClass(context, ToolsFramageManager::class.java)
            intent.putExtra("fragmentId", R.string.tools_startup)
            intent.data = Uri.parse("SHORTCUTS://widget/id/88")
            // Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is set.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Re-creating an existing channel with the same values does nothing, so this can run
            // on every boot.
            val notificationChannel =
                NotificationChannel("pelsaZa", "pelsaZa", NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.setBypassDnd(true)
            notificationManager.createNotificationChannel(notificationChannel)
            val builder = Notification.Builder(context, "pelsaZa")
                .setAutoCancel(true)
                .setContentTitle(title).setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification)
                .setWhen(System.currentTimeMillis())
            // A fixed id makes each boot's notification replace the previous one instead of
            // stacking.
            notificationManager.notify(840113, builder.notification)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val action = intent.action
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            // BootService records how long the boot took.
            context.startService(Intent(context, BootService::class.java))
            SettingsActivity.updateNotification(context)
            showBootNotification(context)
            // Restore the system stream volume saved at shutdown
            if (sharedPreferences.getBoolean("mute", SettingsActivity.defaultMute)) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // A stored 0 is treated as nothing to restore, whether there was no saved value or
                // the volume was 0 at shutdown.
                val savedVolume = sharedPreferences.getInt("closeVolume", 0)
                if (savedVolume != 0) {
                    // The volume is set when the upper-cased brand is not listed, or when it is
                    // listed but Settings.System.canWrite is true. A listed brand without that
                    // permission is skipped.
                    if (!SettingsActivity.bannedBrands.contains(Build.BRAND.toUpperCase()) ||
                        Settings.System.canWrite(context)
                    ) {
                        try {
                            // Flag 0 shows no volume UI.
                            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume, 0)
                        } catch (e: SecurityException) {
                        }

                    }
                }
            }
        } else if (action == Intent.ACTION_SHUTDOWN) {
            // Save the system stream volume, then mute it
            if (sharedPreferences.getBoolean("mute", SettingsActivity.defaultMute)) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Read before muting so that the next boot can restore it.
                val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)
                val edit = sharedPreferences.edit()
                edit.putInt("closeVolume", streamVolume)
                // commit writes synchronously, so the value is stored before the device goes on to
                // power off.
                edit.commit()
                if (!SettingsActivity.bannedBrands.contains(Build.BRAND.toUpperCase()) ||
                    Settings.System.canWrite(context)
                ) {
                    try {
                        // Mutes with flag 0, so no volume UI appears.
                        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0)
                    } catch (e: SecurityException) {
                    }

                }
            }
        }
    }
}
