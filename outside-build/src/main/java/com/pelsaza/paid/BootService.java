package com.pelsaza.paid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileReader;

public class BootService extends Service
{	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Started-only service; binding is not supported.
		return null;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs from onCreate, so further startService calls while the service is alive do not
		// launch a second boot task.
		startBootTask(this);
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		System.out.println("onDestroy");
	}
	
	/**
	*	Reads the system uptime from /proc/uptime.
	*	@return uptime in seconds, or null if it could not be read
	**/
	public static String readUptime()
	{
		String uptime = null;
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/uptime")))
		{
			uptime = reader.readLine().split("\\s+")[0];
		}
		catch(Exception e){}
		return uptime;
	}
	
	/**
	* Starts the boot task with the current uptime in whole seconds.
	*/
	public void startBootTask(Context context)
	{
		// Truncates fractional seconds, e.g. "12345.67" becomes 12345.
		int uptime=(int) Float.parseFloat(readUptime());
		BootTask bootTask = new BootTask(this,context,uptime);
		bootTask.start();
	}
	
}
