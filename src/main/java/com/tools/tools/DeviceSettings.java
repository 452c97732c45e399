/*
 * Static helpers that read and change device settings such as airplane mode, Bluetooth, Wi-Fi,
 * GPS, sync, haptics and auto-rotate, open system settings screens, find storage roots, and apply
 * the saved theme and language. Theme and language choices live in a SharedPreferences file named
 * after the package. applyTheme reads "themeIndex" into a static field, and getThemeColor then
 * loads the matching palette into static color fields on its first call, so applyTheme must run
 * before the first color lookup for the index to take effect. Several toggles first try a direct
 * or reflective call and open a settings screen when that throws.
 */
package com.tools.tools;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelsaza.paid.R;
import com.mopub.ad.AdControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceSettings {

    /**
     * Opaque white doubles as the "palette not loaded" marker: getThemeColor reloads every palette
     * field while backgroundColor still holds this value, so a theme whose background resource is
     * also opaque white is reloaded on each call.
     */
    public static int backgroundColor = 0xFFFFFFFF;
    /**
     * Palette values filled by getThemeColor. Each holds a resolved ARGB color, except
     * selectorRes, which keeps a drawable resource id.
     */
    public static int tipColor;
    public static int itemBackgroundColor;
    public static int buttonBarColor;
    public static int imageTintColor;
    public static int imageTintSelectedColor;
    public static int imageTintUnselectedColor;
    public static int highlightColor;
    public static int cpuColor;
    public static int batteryColor;
    public static int launcherColor;
    public static int widgetColor;
    public static int otherColor;
    public static int selectorRes;
    public static int primaryColor;

    /**
     * Set by applyTheme from preferences. getThemeColor picks the second palette only for 1; every
     * other value, including -1 on first run, gives the first palette.
     */
    static int themeIndex;
    /**
     * Cached on the first dpToPx call and never refreshed, so later density or configuration
     * changes are not seen.
     */
    static DisplayMetrics displayMetrics;

    /**
     * Opens the application's info screen in the system's application settings.
     */
    public static void openAppDetails(Context context, String packageName) {
        Intent intent;
        // Above API 8 the public details action is used. On 8 and below the settings app's own
        // activity is targeted directly, and its extra key differs between 8 ("pkg") and earlier
        // versions.
        if (Build.VERSION.SDK_INT > 8) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName));
            // NEW_TASK lets callers pass an application or service context, not only an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        } else if(Build.VERSION.SDK_INT == 8) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", packageName);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(ComponentName.unflattenFromString("com.android.settings/.InstalledAppDetails"));
            intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the system uninstall prompt for a "package:" URI. The user confirms the removal in
     * that screen, and this returns without waiting for it.
     */
    public static void uninstallPackage(Context context, String pkgName) {
        System.out.println("uninstallPackage");
        Uri uri = Uri.fromParts("package", pkgName, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        context.startActivity(intent);
    }

    /**
     * Registers a receiver that only this app and the system may send to. From API 33 the
     * registration must say so; an app targeting 34 throws without it.
     */
    public static void registerReceiverNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    /**
     * commit writes synchronously, so the value is on disk before the next applyTheme reads it.
     * The palette already cached in the static fields is not reset here.
     */
    public static void saveThemeIndex(Context context, int index) {
        System.out.println("themeIndex: "+index);
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putInt("themeIndex", index).commit();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // The Global key is read through Settings.System. A missing value gives -1 and so reports
        // false.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1) == 1;
    }

    /**
     * isMasterSyncEnabled only queries sync when this returns true.
     */
    public static boolean isBackgroundDataEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getBackgroundDataSetting();
    }

    /**
     * Returns the adapter state modulo 10, so the BluetoothAdapter STATE_* constants 10 to 13
     * (off, turning on, on, turning off) become 0 to 3. For example, STATE_ON 12 gives 2. The
     * result is -1 when no state could be read.
     */
    public static int getBluetoothState(Context context) {
        int bluetoothState = -1;
        try {
            // The object is driven through reflection, so any type with a public getState works. A
            // missing method or a failed call lands in the catch.
            Object bluetoothAdapter = context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothAdapter == null) bluetoothAdapter = Class.forName("android.bluetooth.BluetoothAdapter").getMethod("getDefaultAdapter").invoke(null);
            bluetoothState = (Integer)bluetoothAdapter.getClass().getMethod("getState").invoke(bluetoothAdapter);
        } catch (Exception e) {
            try {
                // The BLUETOOTH_ON setting stores 1 for on. It is mapped to 2 so it agrees with
                // STATE_ON % 10, and 0 stays 0.
                bluetoothState = Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON);
                if (bluetoothState == 1) bluetoothState = 2;
            } catch (Settings.SettingNotFoundException ex) {
                return BluetoothAdapter.getDefaultAdapter().isEnabled() ? 2 : 0; // Only on or off can be told apart here
            }
        }
        return bluetoothState % 10;
    }

    /**
     * Returns the palette value for a theme attribute id. An unknown id returns backgroundColor,
     * and reference_selector returns a drawable resource id rather than a color.
     */
    public static int getThemeColor(Context context, int attrType){
        if(backgroundColor == 0xFFFFFFFF) {
            Resources res = context.getResources();
            int[] colors;
            // The array order is a contract with the assignments below: index 0 is background, 1
            // is item background, and so on through 14. Both arrays must keep the same order.
            if(themeIndex!=1) {
                colors = new int[]{
                    R.color.color_background_0,
                    R.drawable.color_item_background_0,
                    R.color.color_tip_0,
                    R.color.color_imagetint_0,
                    R.color.color_imagetint_selected_0,
                    R.color.color_imagetint_unselected_0,
                    R.color.color_highlightColor_0,
                    R.color.color_cpu_0,
                    R.color.color_battery_0,
                    R.color.color_laugcher_0,
                    R.color.color_widget_0,
                    R.color.color_other_0,
                    R.color.color_buttonbar_0,
                    R.drawable.selector_1,
                    R.color.colorPrimary_0
            };
            } else {
                colors = new int[]{
                    R.color.color_background_1,
                    R.drawable.color_item_background_1,
                    R.color.color_tip_1,
                    R.color.color_imagetint_1,
                    R.color.color_imagetint_selected_1,
                    R.color.color_imagetint_unselected_1,
                    R.color.color_highlightColor_1,
                    R.color.color_cpu_1,
                    R.color.color_battery_1,
                    R.color.color_laugcher_1,
                    R.color.color_widget_1,
                    R.color.color_other_1,
                    R.color.color_buttonbar_1,
                    R.drawable.selector_2,
                    R.color.colorPrimary_1,
                };
            }
            backgroundColor = res.getColor(colors[0]);
            itemBackgroundColor = res.getColor(colors[1]);
            tipColor = res.getColor(colors[2]);
            imageTintColor = res.getColor(colors[3]);
            imageTintSelectedColor = res.getColor(colors[4]);
            imageTintUnselectedColor = res.getColor(colors[5]);
            highlightColor = res.getColor(colors[6]);
            cpuColor = res.getColor(colors[7]);
            batteryColor = res.getColor(colors[8]);
            launcherColor = res.getColor(colors[9]);
            widgetColor = res.getColor(colors[10]);
            otherColor = res.getColor(colors[11]);
            buttonBarColor = res.getColor(colors[12]);
            // The selector id is stored as is, because callers use it as a drawable reference, not
            // a color.
            selectorRes = colors[13];
            primaryColor = res.getColor(colors[14]);
        }
        switch(attrType){
            case R.attr.color_item_background:
                return itemBackgroundColor;
            case R.attr.color_tip:
                return tipColor;
            case R.attr.color_imagetint:
                return imageTintColor;
            case R.attr.color_imagetint_selected:
                return imageTintSelectedColor;
            case R.attr.color_imagetint_unselected:
                return imageTintUnselectedColor;
            case R.attr.color_highlightColor:
                return highlightColor;
            case R.attr.color_cpu:
                return cpuColor;
            case R.attr.color_battery:
                return batteryColor;
            case R.attr.color_laugcher:
                return launcherColor;
            case R.attr.color_widget:
                return widgetColor;
            case R.attr.color_other:
                return otherColor;
            case R.attr.color_buttonbar:
                return buttonBarColor;
            case R.attr.reference_selector:
                return selectorRes;
            case R.attr.colorPrimary:
                return primaryColor;
        }
        return backgroundColor;
    }

    public static float dpToPx(Context context, int dp) {
        if(displayMetrics==null) displayMetrics = context.getResources().getDisplayMetrics();
        // The value is scaled by the cached density. For example, at density 2.0, 16 dp gives 32.0
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static boolean isGpsEnabled(Context context) {
        try {
            // The setting holds comma-separated provider names. A null value makes contains throw,
            // and the catch reports that as false.
            String locationProviders = Settings.System.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return locationProviders.contains("gps");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isHapticFeedbackEnabled(Context context) {
        // An unset value defaults to 0 and reads as disabled.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
    }

    public static Drawable tintDrawable(Resources res, int resId, int color) {
        Drawable d = res.getDrawable(resId);
        // SRC_ATOP keeps the drawable's alpha and paints the color over its visible pixels, so the
        // icon's shape survives the tint.
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    public static boolean isAutoRotateEnabled(Context context) {
        // An unset value defaults to 0 and reads as disabled.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * Takes the first path segment of the external storage directory, e.g. "/storage/emulated/0"
     * gives "/storage", and scans it for readable entries whose lower-cased names contain "sd" or
     * "card", skipping "emulated". With exactly one match it returns the external path minus its
     * last segment ("/storage/emulated"); with zero or several matches it returns the first
     * segment.
     */
    public static String getSdCardPath() {
        List<File> available = new ArrayList<>();
        String allPath= Environment.getExternalStorageDirectory().getAbsolutePath();
        // A path with no second slash makes indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        String preferredPath= allPath.substring(0, allPath.indexOf("/", 1));

        File root = new File(preferredPath);
        File[] externalList = root.listFiles();

        if (externalList != null) {
            for (File f : externalList) {
                if (f != null && f.canRead()) {
                    String name=f.getName().toLowerCase();
                    if(name.equals("emulated")) continue;
                    if(name.contains("sd")||name.contains("card")) {
                        try {
                            available.add(f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if(available.size()==1) return allPath.substring(0, allPath.lastIndexOf("/"));
        return preferredPath;
    }

    /**
     * Returns storage roots with the primary volume first when it can be identified. It first
     * derives the roots from the per-volume app cache directories and returns them if there are
     * exactly two. Otherwise it rebuilds the list by scanning the first segment of the external
     * storage path, as getSdCardPath does.
     */
    public static List<File> getStorageVolumes(Context context) {
        List<File> available = new ArrayList<>();
        try {
            // This path needs API 19 or later.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2) {
                File[] externalList = context.getExternalCacheDirs();
                File primaryVolume = Environment.getExternalStorageDirectory();
                String primaryPath = primaryVolume.getAbsolutePath();
                System.out.println("ddddd: "+externalList.length);
                // A single cache directory means only one volume exists, so the primary external
                // directory is returned alone.
                if(externalList.length==1) {
                    available.add(primaryVolume);
                    return available;
                } else for(int i = 0; i < externalList.length; i++) {
                    if(externalList[i]==null) continue;
                    String currentPath = externalList[i].getAbsolutePath();
                    // For the primary volume the cut at "Android/" keeps the trailing slash, e.g.
                    // "/storage/emulated/0/Android/data/pkg/cache" gives "/storage/emulated/0/".
                    // Other volumes are cut before "/Android/", e.g. "/storage/<id>". The primary
                    // root is inserted at index 0.
                    if(currentPath.startsWith(primaryPath)) {
                        available.add(0, new File(currentPath.substring(0, currentPath.indexOf("Android/"))));
                    } else available.add(new File(currentPath.substring(0, currentPath.indexOf("/Android/"))));
                }
            }
        } catch (Exception e) {
            // Any failure lands here and falls through to the scan below. This includes a cache
            // path without "Android/", which makes substring throw.
            System.out.print("Catch It: " + e.getMessage());
        }

        // Only a two-root result is kept. Three or more roots, or none, are discarded and rebuilt
        // by the directory scan.
        if(available.size()==2) return available;
        available.clear();
        String allPath= Environment.getExternalStorageDirectory().getAbsolutePath();
        int sep=allPath.indexOf("/", 1);
        if(sep!=-1) {
            String preferredPath = allPath.substring(0, sep);
            File root = new File(preferredPath);
            File[] externalList = root.listFiles();
            if (externalList != null) {
                for (File f : externalList) {
                    if (f != null && f.canRead()) {
                        String name=f.getName().toLowerCase();
                        if(name.equals("emulated")) continue;
                        if(name.contains("sd")||name.contains("card")) {
                            try {
                                available.add(f);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        File internalVolume = Environment.getExternalStorageDirectory();
        // With no scan match, the primary directory is returned alone. With several matches, the
        // entry that sameVolume pairs with the primary directory is replaced by that directory and
        // moved to the front.
        if(available.size()==0) available.add(internalVolume);
        else if(available.size()>1) for(File f:available) {
            if(sameVolume(internalVolume, f)) {
                // The loop breaks right after changing the list, so the for-each iterator is never
                // advanced over a modified list, which would throw
                // ConcurrentModificationException.
                available.remove(f);
                available.add(0, internalVolume);
                break;
            }
        }
        return available;
    }

    /**
     * Returns true only when background data is on, the API is at least ECLAIR, and the reflective
     * getMasterSyncAutomatically call returns true. Any reflection failure reads as false.
     */
    public static boolean isMasterSyncEnabled(Context context) {
        boolean state = isBackgroundDataEnabled(context);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR) return false;
        if (state) {
            try {
                return (Boolean) Class.forName("android.content.ContentResolver").getMethod("getMasterSyncAutomatically").invoke(null);
            } catch (Exception e) {
                // Ignore
            }
        }
        return false;
    }

    public static int getWifiState(Context context) {
        int state = -1;
        try {
            // Yields a WifiManager WIFI_STATE_* value from 0 (disabling) to 4 (unknown), or -1
            // when the service call throws.
            state = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getWifiState();
        } catch (Exception e) {}
        return state;
    }

    public static boolean sameVolume(File f1, File f2) {
        // Two paths count as one volume when both usable and total space match. Usable space can
        // change between the two calls, which can make the match fail.
        return f1.getUsableSpace() == f2.getUsableSpace() && f1.getTotalSpace() == f2.getTotalSpace();
    }

    public static boolean isGooglePlayAvailable(Context context) {
        // Returns false unless the package name equals a fixed value and the AdControl flag is
        // off. Past that check, the answer is whether the store app's package is installed.
        if(!(context.getPackageName().equals("com.brarilor"))||AdControl.isHuawei) return false;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openPlayStoreListing(Context context) {
        // Without an activity that handles this link, startActivity throws
        // ActivityNotFoundException to the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelsaza.paid")));
    }

    public static void setAirplaneMode(Context context, boolean enabling) {
        try {
            // If writing the setting or sending the broadcast throws, the airplane-mode settings
            // screen opens instead, and the general settings screen opens if that also fails.
            Settings.System.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, (enabling ? 1 : 0));
            // The "state" extra tells receivers the new value without making them reread the
            // setting.
            context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", enabling));
        } catch(Exception e) {
             System.out.println("Exception");
             try {
                 context.startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
             } catch (Exception ex) {
                 context.startActivity(new Intent(Settings.ACTION_SETTINGS));
             }
        }
    }

    /**
     * Tries enable or disable through reflection first. When that throws on API 31 and above
     * without BLUETOOTH_CONNECT, it only requests the permission and does not toggle, so the
     * caller has to invoke it again after the grant. From API 33, enabling goes through the system
     * enable prompt, while disabling still calls disable directly.
     */
    public static void setBluetoothEnabled(final Activity context, boolean enabled) {
        try {
            Object bluetoothAdapter = context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothAdapter == null) bluetoothAdapter = Class.forName("android.bluetooth.BluetoothAdapter").getMethod("getDefaultAdapter").invoke(null);
            if (enabled) bluetoothAdapter.getClass().getMethod("enable").invoke(bluetoothAdapter);
            else bluetoothAdapter.getClass().getMethod("disable").invoke(bluetoothAdapter);
        } catch (Exception e) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk>30&&ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // The permission result arrives in the activity's onRequestPermissionsResult with
                // request code 0.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0x0);
            } else {
                BluetoothAdapter btAdapter=BluetoothAdapter.getDefaultAdapter();
                if(btAdapter!=null) {
                    System.out.println(btAdapter.isEnabled());
                    System.out.println(enabled);
                    System.out.println(sdk);
                    if(sdk>32) {
                        if(enabled) {
                            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        }
                        else btAdapter.disable();
                    } else {
                        if(enabled) System.out.println(btAdapter.enable());
                        else btAdapter.disable();
                    }
                }
            }
        }
    }

    /**
     * Returns false in every case. The general settings screen opens when the location screen
     * cannot be started.
     */
    public static boolean openLocationSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
        return false;
    }

    public static void setHapticFeedback(Context context, boolean enabling) {
        // Writing system settings needs the WRITE_SETTINGS grant. Without it putInt throws, and
        // nothing here catches the exception.
        Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, (enabling ? 1 : 0));
    }

    /**
     * Reads the index stored under the key spelled "lauguage"; -1 leaves the configuration
     * untouched. Indices 0 to 22 map to the locales below, and any other value keeps the current
     * locale. Only this context's Resources are updated, so it has to run before views are
     * inflated from them.
     */
    public static void applyLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int language = prefs.getInt("lauguage", -1);
        if(language==-1) return;
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        final Locale loc;
        switch(language) {
            case 0:
                loc=new Locale("de");
                break;
            case 1:
                loc=new Locale("en");
                break;
            case 2:
                loc=new Locale("es");
                break;
            case 3:
                loc=new Locale("fr");
                break;
            case 4:
                loc=new Locale("it");
                break;
            case 5:
                loc=new Locale("nl");
                break;
            case 6:
                loc=new Locale("no");
                break;
            case 7:
                loc=new Locale("pl");
                break;
            case 8:
                loc=new Locale("pt");
                break;
            case 9:
                loc=new Locale("sl");
                break;
            case 10:
                loc=new Locale("sv");
                break;
            case 11:
                loc=new Locale("vi");
                break;
            case 12:
                loc=new Locale("tr");
                break;
            case 13:
                loc=new Locale("ru");
                break;
            case 14:
                // "iw" is the legacy code that Java uses for Hebrew.
                loc=new Locale("iw");
                break;
            case 15:
                loc=new Locale("ar");
                break;
            case 16:
                loc=new Locale("hi");
                break;
            case 17:
                loc=new Locale("th");
                break;
            case 18:
                loc=new Locale("ko");
                break;
            case 19:
                loc=Locale.SIMPLIFIED_CHINESE;
                break;
            case 20:
                loc=Locale.TRADITIONAL_CHINESE;
                break;
            case 21:
                loc=new Locale("ja");
                break;
            case 22:
                loc=new Locale("el");
                break;
            default:
                loc=configuration.locale;
        }
        configuration.locale = loc;
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }

    public static void setAutoRotate(Context context, boolean enabling) {
        // Like setHapticFeedback, this needs the WRITE_SETTINGS grant and lets any exception
        // propagate.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, (enabling ? 1 : 0));
    }

    /**
     * Returns the state it tried to set, whether or not the reflective call succeeded. Because
     * isMasterSyncEnabled also requires background data, this always tries to turn sync on while
     * background data is off. Below ECLAIR it opens the sync settings screen and returns false.
     */
    public static boolean toggleMasterSync(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        if(sdk<Build.VERSION_CODES.ECLAIR) {
            context.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
            return false;
        }
        if (isMasterSyncEnabled(context)) {
            try {
                Class.forName("android.content.ContentResolver").getMethod("setMasterSyncAutomatically", boolean.class).invoke(null, false);
            } catch (Exception e) {
                // Ignore
            }
            return false;
        } else {
            try {
                Class.forName("android.content.ContentResolver").getMethod("setMasterSyncAutomatically", boolean.class).invoke(null, true);
            } catch (Exception e) {
                // Ignore
            }
            return true;
        }
    }

    /**
     * Must run before the activity inflates its layout, since setTheme only affects views created
     * afterwards. A missing or unknown index takes the default branch, which stores 0, grants one
     * ad-free day through AdControl, and applies theme 0. Because 0 is then stored, later launches
     * go through case 0 and do not repeat the grant.
     */
    public static void applyTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        themeIndex = prefs.getInt("themeIndex", -1);
        switch(themeIndex) {
            case 0:
                context.setTheme(R.style.AppTheme_0);
                break;
            case 1:
                context.setTheme(R.style.AppTheme_1);
                break;
            default:
                prefs.edit().putInt("themeIndex", 0).commit();
                AdControl.setAdfreeDays(context, 1);
                context.setTheme(R.style.AppTheme_0);
        }
    }

    public static void setWifiEnabled(Context context, boolean enabling) {
        // Above API 28, apps can no longer switch Wi-Fi directly, so the connectivity panel opens
        // and enabling is ignored. Below that, WifiManager toggles Wi-Fi without a prompt.
        if(Build.VERSION.SDK_INT>28) context.startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
        else ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabling);
    }
}
