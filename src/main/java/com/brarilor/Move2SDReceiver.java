package com.brarilor;

import android.app.Notification;
import android.app.NotificationChannel;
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

import com.pelsaza.paid.R;
import com.tools.tools.AppIntents;

import app.app2sd.App2sdFragment;

import java.io.File;

/**
 * Class implements a receiver for adding new apk
 * and showing suggestion for moving them to sd card
 */
public class Move2SDReceiver extends BroadcastReceiver {

	/**
	 * Preferences for this program
	 */
	SharedPreferences pref;
	
	/**
	 * Function implements the action in case of that some event was got
	 * @param context interface to global information about an application environment;
	 * @param intent description of the Intent and its extra data
	 */	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure is swallowed, so the receiver never crashes and the only effect is that no
		// notification appears.
		try {
			pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
				final File fSD = new File(Environment.getExternalStorageDirectory().getPath());
				final StatFs statFs = new StatFs(fSD.getPath());
				// Both values are cast to long before multiplying, because something like
				// 4096-byte blocks times a million blocks is past the int range. A size of zero
				// means no external storage to move to, and then nothing is posted.
				final long size = (long)statFs.getBlockSize() * (long)statFs.getBlockCount();
				if(size>0 && pref.getBoolean("move2SdNotification", true)){
					// The data string has the form "package:<name>"; dropping the first 8
					// characters leaves the package name.
					final String packageName = intent.getDataString().substring(8);
					final PackageManager pm = context.getPackageManager();
					final ApplicationInfo info;
					try {
						info = pm.getApplicationInfo(packageName, 0);
						// Only apps that are still on internal storage, when an SD card can be used
						// (the rule App2sdFragment uses), get a suggestion.
						if((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)==0 &&
							                               (!App2sdFragment.InstallLocationHelper.INSTANCE.isExternalStorageEmulated() || StatusTab.DeviceInfo.hasSdCard()) &&
							                                       App2sdFragment.InstallLocationHelper.INSTANCE.isInstallableOnSd(info,context)){
							final Intent launchIntent = AppIntents.forPackage(packageName);
							// A notification is posted only when the intent exists, and
							// tapping it opens the new app's details screen.
							if(launchIntent != null){
								final CharSequence appName = info.loadLabel(pm);
								final String messageText = String.format(context.getString(R.string.move2sd_notification),appName);
								final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
								final Notification n = new Notification.Builder(context, "pelsaZa")
								.setAutoCancel(true)
								.setContentTitle(messageText)
								.setContentText(context.getString(R.string.notification))
								.setContentIntent(contentIntent)
								.setSmallIcon(R.drawable.notification)
								.setWhen(System.currentTimeMillis())
								.getNotification();
								final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								// Android 8 and later drop notifications without a channel.
								final NotificationChannel channel = new NotificationChannel("pelsaZa", "pelsaZa", NotificationManager.IMPORTANCE_HIGH);
								channel.setBypassDnd(true);
								notificationManager.createNotificationChannel(channel);
								// A fixed id means each new suggestion replaces the previous one
								// instead of stacking.
								notificationManager.notify(1984, n);
							}
						}
					} catch (final PackageManager.NameNotFoundException e) { }
				}
			}
		} catch (final Exception e) {}
	}
}
