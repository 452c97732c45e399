/*
 * Static helpers that keep an ad-free expiry time as epoch milliseconds under the key "timemillis"
 * in the package-named shared preferences. getAdfreeDays reads that time, and setAdfreeDays
 * extends it and clears the cached isDisplayAds flag. A second stored flag, "isGetAdFromFacebook",
 * sets the odds used by isGetAdFromFacebook, which clears the flag when it returns true.
 */
package com.mopub.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

public class AdControl {
	public static final int TYPE_HEIGHT_100=0;
	public static final int TYPE_HEIGHT_300=1;
	public static boolean is;
	public static boolean isHuawei;
	public static synchronized void addNativeAd(final Context context,final LinearLayout adsContainer){
	}
	public static synchronized void getAdForHome(final Activity home, final LinearLayout adOne, final boolean isInterstitial){
	}
	public static void displayInterstitialAdForMenu(final Activity home, View menuContainer, final View lastItem){
	}
	public static boolean isDisplayAds(Context context){
		if (isDisplayAds ==-1) {
				String packName=context.getPackageName();
				SharedPreferences sharedPreferences=context.getSharedPreferences(packName, Context.MODE_PRIVATE);
				long timesAdsfreeExpires=sharedPreferences.getLong("timemillis", -1);
				if(timesAdsfreeExpires==-1){
					// On the first call with no stored expiry, the expiry is set one day
					// (86,400,000 ms) from now.
					sharedPreferences.edit().putLong("timemillis", System.currentTimeMillis()+1000*24*60*60).commit();
				}
				//show ads once the ad-free time has passed
				isDisplayAds = System.currentTimeMillis()>timesAdsfreeExpires?1:0;
				System.out.println(isDisplayAds +"      "+(timesAdsfreeExpires-System.currentTimeMillis())/(1000f*24*60*60)+"        "+timesAdsfreeExpires);
		}
		
		return true;
	}
	public static int getAdfreeDays(Context context){
		String packName=context.getPackageName();
		SharedPreferences sharedPreferences=context.getSharedPreferences(packName, Context.MODE_PRIVATE);
		long timemillis=sharedPreferences.getLong("timemillis", -1);
		// Remaining milliseconds; an expired or unset (-1) expiry is negative and yields 0.
		final long ms=timemillis-System.currentTimeMillis();
		if(ms<0)return 0;
		// Rounds to the nearest whole day: 138,240,000 ms is 1.6 days, which gives 2.
		return (int)Math.rint(ms/(1000*24*3600f));
	}
	public static void setAdfreeDays(Context context,int days){
		String packName=context.getPackageName();
		SharedPreferences sharedPreferences=context.getSharedPreferences(packName, Context.MODE_PRIVATE);
		long timesAdsfreeExpires=sharedPreferences.getLong("timemillis", -1);
		// An unset or past expiry counts from now, while a future one is extended, so 2 days left
		// plus 3 gives 5.
		if(timesAdsfreeExpires==-1||timesAdsfreeExpires<System.currentTimeMillis())timesAdsfreeExpires=System.currentTimeMillis();
		// The 1000L keeps the product in long arithmetic; with int, 25 days (2,160,000,000 ms)
		// would overflow.
		timesAdsfreeExpires+=1000L*24*60*60*days;
		sharedPreferences.edit().putLong("timemillis", timesAdsfreeExpires).commit();
		//set display ads is false
		isDisplayAds=0;
	}
	public static void sendMessage(Activity activity,String action){
	}
	public static boolean isFacebookAvailable(Context context)  {
        try {
            // getApplicationInfo throws NameNotFoundException when the named package is not
            // installed, which is caught to return false.
            context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
	public static boolean isGetAdFromFacebook(Context context){
		if (!isFacebookAvailable(context)) {
			return false;
		}
		boolean result=false;
		String packName=context.getPackageName();
		SharedPreferences sharedPreferences=context.getSharedPreferences(packName, Context.MODE_PRIVATE);
		// The stored flag defaults to true when it has never been written.
		boolean isLastGetAdFromFacebook=sharedPreferences.getBoolean("isGetAdFromFacebook", true);
		if(isLastGetAdFromFacebook){
			// An odd current millisecond gives true, so about half of calls succeed while the flag
			// is set.
			result=System.currentTimeMillis()%2!=0;
		}else{
			// Only a remainder of 1 out of 5 gives true, so about one call in five succeeds.
			result=System.currentTimeMillis()%5==1;
		}
		// A true result stores false, so later calls switch to the one-in-five rule.
		if(result)saveFromFacebookState(context,false);
		return result;
	}
	public static boolean displayAdsForO(Activity activity){
		return true;
	}
	public static void printlnAdMessage(String message){
		System.out.println(message);
	}
	/**
	 * Cached result: -1 means not yet computed, 1 means the expiry has passed, and 0 means it has
	 * not; only -1 triggers the preference read in isDisplayAds.
	 */
	public static int isDisplayAds=-1;
	
	public static void saveFromFacebookState(Context context,boolean isGetAdFromFacebook){
		String packName=context.getPackageName();
		SharedPreferences sharedPreferences=context.getSharedPreferences(packName, Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean("isGetAdFromFacebook", isGetAdFromFacebook).commit();
	}
}
