/*
 * Measures how long non-system apps that receive the boot-completed broadcast take to get running
 * after this service is created. It notes the current uptime, collects those apps' process names
 * (excluding its own), then polls the running processes on a background thread until every one has
 * appeared or a minute passes, and passes the elapsed and starting uptimes to
 * BootHistory.recorder.
 */
package com.brarilor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import stats.BootHistory;

public class BootService extends Service
{
	/**
	 * Returns whole seconds since boot, or 0 if reading fails; older devices parse the first field
	 * of /proc/uptime, so "1234.56 789.01" gives 1234.
	 */
	public static int getUptimeSeconds()
	{
		int uptime = 0;
		
		try
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			{
				// Nanoseconds become milliseconds and then seconds, truncated by the int cast.
				uptime = (int) (SystemClock.elapsedRealtimeNanos() / 1000000L / 1000L);
			}
			else
			{
				try (BufferedReader reader = new BufferedReader(new FileReader("/proc/uptime")))
				{
					uptime = (int) Float.parseFloat(reader.readLine().split("\\s+")[0]);
				}
			}
		}
		
		catch (Exception e)
		{
			System.out.println("eeee: " + e.getMessage());
		}
		
		return uptime;
	}
	
	public void waitForBootProcesses(final Context context)
	{
		// Captured before the worker thread starts, so thread startup and the receiver query count
		// toward the measured interval.
		final int uptimeAtStart = getUptimeSeconds();
		
        Thread t = new Thread()
		{
			public void run()
			{
				List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(
										 new Intent(Intent.ACTION_BOOT_COMPLETED), 0);

				List<String> bootProcesses = new ArrayList<String>();

				// collect the processes of non-system apps that listen for boot completion
				for (ResolveInfo resolveInfo : list)
				{
					ActivityInfo activityInfo = resolveInfo.activityInfo;

					String processName = activityInfo.processName;

					if ((activityInfo.applicationInfo.flags &
						ApplicationInfo.FLAG_SYSTEM) == 0)
						if (!bootProcesses.contains(processName) &&
							processName.equals(context.getPackageName()) == false)
							bootProcesses.add(processName);
				}

				ActivityManager mgr = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);

				long startTime = System.currentTimeMillis();

				// wait until all of them are running, at most one minute
				try
				{
					while (true)
					{
						List<RunningAppProcessInfo> procs = mgr
								.getRunningAppProcesses();

						// A process counts as started once seen, even if it later exits; with no
						// boot processes the loop ends on its first pass.
						for (RunningAppProcessInfo pi : procs)
							if (bootProcesses.contains(pi.processName))
								bootProcesses.remove(pi.processName);

						if (bootProcesses.size() == 0)
							break;

						if ((System.currentTimeMillis() - startTime) > 60 * 1000)
							break;

						Thread.sleep(50L);
						procs.clear();
					}
				}

				catch (Exception e)
				{
					System.out.println("Exception: " + e.getMessage());
				}
				
				int uptimeEnd = getUptimeSeconds();
				
				// A start of 20 and an end of 35 records a duration of 15 seconds.
				BootHistory.recorder.record(context, uptimeEnd - uptimeAtStart, uptimeAtStart);
			}
		};
		
		t.start();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
			
		waitForBootProcesses(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		System.out.println("onDestroy");
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	}
}
