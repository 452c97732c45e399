/*
 * Reacts to a newly installed package by posting a notification that opens that app's details
 * screen. It does so only when external storage reports a nonzero size, the "move2SdNotification"
 * preference is on, the app is still on internal storage, and App2SdFragment reports that moving
 * is available and allowed for that app.
 */
package com.pelsaza.paid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.tools.c.App2SdFragment;
import com.tools.tools.AdHelper;

import java.io.File;

public class Move2SDReceiver extends BroadcastReceiver
{
	SharedPreferences prefs;
	
	@Override
	public void onReceive(Context context,Intent intent)
	{
		prefs=context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
		String action=intent.getAction();
		if(action.equals(Intent.ACTION_PACKAGE_ADDED))
		{
			// Total size is block size times block count, with both cast to long first; 4096-byte
			// blocks times 1,000,000 blocks gives 4,096,000,000, which would overflow an int.
			StatFs stat = new StatFs(new File(Environment.getExternalStorageDirectory().getPath()).getPath());
			int blockSize = stat.getBlockSize();
			int totalBlocks = stat.getBlockCount();
			if((long) totalBlocks*(long) blockSize>0)
			{
				// Defaults to true, so the notification is on unless the user has switched it off.
				if(prefs.getBoolean("move2SdNotification",true))
				{
					// data string is "package:<name>"
					String packageName=intent.getDataString().substring(8);
					PackageManager packageManager = context.getPackageManager();
					try
					{
						ApplicationInfo app =packageManager.getApplicationInfo(packageName,0);
						if(	((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)==0)
							&&	(!App2SdFragment.isMoveUnavailable())
							&&	(App2SdFragment.canMoveToSd(app,context))
						)
						{
							Intent intent2=AdHelper.getAppDetailsIntent(packageName);
							if(intent2!=null)
							{
								String ticker = String.format(context.getString(R.string.move2sd_notification),app.loadLabel(packageManager));
								PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent2,0);
								Notification.Builder builder = new Notification.Builder(context);
								Notification noti = builder.setAutoCancel(true).setContentTitle(ticker).setContentText(context.getString(R.string.notification)).setContentIntent(pendingIntent).setSmallIcon(R.drawable.notification).setWhen(System.currentTimeMillis()).getNotification();

								NotificationManager manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								// Using a fixed id means a later install replaces the notification
								// still showing rather than adding a second one.
								manager.notify(1984,noti);
							}
						}
					}
					catch (PackageManager.NameNotFoundException e) {}
				}
			}
		}
	}
}
