/*
 * On boot, starts BootService, schedules the alarms, updates the notification and, when "mute" is
 * on, restores the ringer mode saved at shutdown; on shutdown it saves the current mode and then
 * silences the device.
 */
package com.pelsaza.paid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class MyReceiver extends BroadcastReceiver
{
	SharedPreferences prefs;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		prefs=context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
		String action=intent.getAction();
		if(action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			context.startService(new Intent(context,BootService.class));
			AlarmReceiver.scheduleAlarm(context);
			AlarmReceiver.scheduleRepeatingAlarm(context);
			SettingsActivity.updateNotification(context);
			if(prefs.getBoolean("mute",false))
			{
				AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				// With no saved mode, this falls back to normal ringing.
				audioManager.setRingerMode(prefs.getInt("lastMode",AudioManager.RINGER_MODE_NORMAL));
			}
		}
		else if(action.equals(Intent.ACTION_SHUTDOWN))
		{
			if(prefs.getBoolean("mute",false))
			{
				AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				// The mode is saved before switching to silent, otherwise silent would be stored
				// and restored.
				prefs.edit().putInt("lastMode",audioManager.getRingerMode()).commit();
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		}
	}
}
