/*
 * Builds static lists of installed package names from PackageManager queries. essentialApps holds
 * system packages plus the default keyboard, SMS and dialer apps, minus home launchers. The other
 * collections hold home launcher packages, labels of packages with widget-update receivers, and
 * packages listening for time changes. loadPackageLists rebuilds all four collections and uses
 * getHomePackage for the default launcher. Readers see whatever the last call left, and
 * essentialApps stays null until the first call.
 */
package apps;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PackageRegistry
{
	/**
	 * loadPackageLists replaces each static collection with a new instance rather than clearing
	 * it, so a reference kept from before a reload still holds the old contents.
	 */
	public static List<String> homePackages=new ArrayList<String>();
	public static Hashtable<String,String> labelsByPackage=new Hashtable<String,String>();
	public static List<String> timeSetReceivers=new ArrayList<String>();
	public static List<String> essentialApps;
	
	/**
	 * Returns the package of the activity that a HOME intent resolves to. It returns null when
	 * none resolves, or when the result belongs to the system package "android", as the chooser
	 * does when no default is set.
	 */
	public static String getHomePackage(Context c)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		 intent.addCategory(Intent.CATEGORY_HOME);
		 ResolveInfo resolveInfo=c.getPackageManager().resolveActivity(intent, 0);
		    
		    if (resolveInfo.activityInfo == null)
		       return null;
		    
		    if (resolveInfo.activityInfo.packageName.equals("android") )
		    {
		    	return null;
		    }
		    else
		    	return resolveInfo.activityInfo.packageName;	 
	}
	
	/**
	 * Rebuilds essentialApps, homePackages, labelsByPackage and timeSetReceivers from scratch. Any
	 * exception stops the remaining steps and is swallowed by the outer catch, leaving the lists
	 * partly filled.
	 */
	public static void loadPackageLists(Context context)
	{
		final PackageManager pm=context.getPackageManager();
		essentialApps=new ArrayList<String>();
		homePackages=new ArrayList<String>();
		labelsByPackage=new Hashtable<String,String>();
		timeSetReceivers=new ArrayList<String>();
		try
		{
			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_CONFIGURATIONS);
			
			// collect system apps
		    for (ApplicationInfo packageInfo : packages)
		    {
		        // This is a bitwise test of the system flag, so only packages installed on the
		        // system image form the starting set.
		        if ( ( packageInfo.flags & ApplicationInfo.FLAG_SYSTEM ) == ApplicationInfo.FLAG_SYSTEM)
		        {
		        	essentialApps.add(packageInfo.packageName);
		        	
		        }
		    }
		    // A fixed set of preinstalled packages is removed by name. List.remove(Object) drops
		    // only the first equal entry and does nothing when the name is absent.
		    essentialApps.remove("com.google.android.youtube");
	    	essentialApps.remove("com.sec.android.gallery3d");
	    	essentialApps.remove("com.sec.android.app.samsungapps");
	    	essentialApps.remove("com.microsoft.skydrive");
	    	essentialApps.remove("com.google.android.gm");
	    	essentialApps.remove("com.google.android.apps.maps");
	    	essentialApps.remove("com.samsung.android.arzone");
	    	essentialApps.remove("com.sec.android.app.camera");
	    	essentialApps.remove("com.sec.android.app.myfiles");
	    	essentialApps.remove("com.facebook.katana");
	    	essentialApps.remove("com.google.android.apps.docs");
	    	essentialApps.remove("com.google.android.videos");
	    	essentialApps.remove("com.google.android.music");
	    	essentialApps.remove("");
	    	essentialApps.remove("");
	    	essentialApps.remove("");
	    	essentialApps.remove("");
	    	
	    	// This secure setting holds the current input method as a component name: the package,
	    	// then '/', then the class.
	    	String defaultKeyboard=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
	    	
	    	// Keeps the package part: "com.example.ime/.ImeService" becomes "com.example.ime". If
	    	// the setting has no '/' (indexOf gives -1) or is null, the exception ends the whole
	    	// load.
	    	defaultKeyboard=defaultKeyboard.substring(0, defaultKeyboard.indexOf('/'));
	    	essentialApps.add(defaultKeyboard);
	    	
	    	String smsPackage=null;
	    	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)// getDefaultSmsPackage is available from API 19 on
  		  	{
    			smsPackage=Telephony.Sms.getDefaultSmsPackage(context);
	    		essentialApps.add(smsPackage);
  		  	}
	    	else
	    	{
		    	Intent smsIntent=new Intent();
		    	smsIntent.setAction("android.provider.Telephony.SMS_DELIVER");
		    	List<ResolveInfo> smsReceivers=pm.queryBroadcastReceivers(smsIntent, PackageManager.GET_INTENT_FILTERS);
		    	// Before API 19, each package with an SMS_DELIVER receiver is added once per
		    	// receiver, so the same package can appear more than once.
		    	for(int i=0;i<smsReceivers.size();i++)
		    	{
		    		smsPackage=smsReceivers.get(i).activityInfo.packageName;
		    		essentialApps.add(smsPackage);
		    	}
	    		
	    	}
	    	

	    	TelecomManager tm=(TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
	    	// If reflection fails for any reason, or there is no telecom service (below API 21),
	    	// the dialer package is just left out.
	    	try
	    	{
	    		Class<? extends TelecomManager> cls=tm.getClass();
	    		Method m=cls.getDeclaredMethod("getDefaultDialerPackage");
	    		m.setAccessible(true);
	    		String dialerPackage=(String) m.invoke(tm);
	    		essentialApps.add(dialerPackage);
	    		
	    	}
	    	catch(Exception ex)
	    	{}
	    	
	    	
	    	String defaultHome=getHomePackage(context);
	    	// With no default launcher, every home-capable package except Settings counts as a
	    	// home package and is kept out of essentialApps.
	    	if(defaultHome==null)
	    	{
	    		Intent intent = new Intent(Intent.ACTION_MAIN);
	    		 intent.addCategory(Intent.CATEGORY_HOME);
	    		List<ResolveInfo> homeActivities=pm.queryIntentActivities(intent, 0);
	    		
	    	    
	    		for (ResolveInfo resolveInfo : homeActivities)
	    		{
	    			if(!resolveInfo.activityInfo.packageName.equals("com.android.settings"))
	    			{
	    				System.out.println("||||"+resolveInfo.activityInfo.packageName);
	    				homePackages.add(resolveInfo.activityInfo.packageName);
	    				essentialApps.remove(resolveInfo.activityInfo.packageName);
	    			}
	    		}
		    		
	    	}
	    	else
	    	{
	    		// When a default launcher is set, it is the only home package.
	    		homePackages.add(defaultHome);
	    		essentialApps.remove(defaultHome);
	    	}
			
			
			// Queries receivers for the widget update broadcast, including disabled ones, and
			// gives each package found a display label.
			Intent  intent=new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        
	        final List<ResolveInfo> widgetReceivers=pm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
	    
			for(ResolveInfo ri:widgetReceivers)
			{
				// Entries with no activity info or package name are skipped instead of failing the
				// load.
				if(ri!=null&&ri.activityInfo!=null&&ri.activityInfo.packageName!=null)
				{
					
				    String label="Unkown";
				    
				    try
				    {
				    	// If loading the label throws, the placeholder set above is kept.
				    	label=ri.activityInfo.loadLabel(pm).toString();
				    }
				    catch(Exception ex)
				    {
				    	
				    }
				    

				    // The map is keyed by package, so a package with several widget receivers
				    // keeps the label of the last one listed.
				    labelsByPackage.put(ri.activityInfo.packageName,label);
				}
				
			}
			
			widgetReceivers.clear();
			
			
			
			intent=new Intent(Intent.ACTION_TIME_CHANGED);
	    
			// Packages with receivers for the time-changed broadcast, disabled ones included; a
			// package with several such receivers appears once per receiver.
			final List<ResolveInfo> timeReceivers=pm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
	    
			for(ResolveInfo ri:timeReceivers)
			{
				if(ri!=null&&ri.activityInfo!=null&&ri.activityInfo.packageName!=null)
				{
					timeSetReceivers.add(ri.activityInfo.packageName);
					
				}
			}
			
			timeReceivers.clear();
		}
		catch(Exception ex)
		{
			
		}
	}
	
}
