package app.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarilor.Move2SDReceiver;
import com.tools.tools.DeviceSettings;

/**
 * Start-up work that must run before an activity of the app creates its views: the saved
 * language is applied first, so the strings read while building the screen are in it.
 */
public class AppInitializer {
    /** The application context that Move2SDReceiver is registered on, once per process. */
    private static Context move2SdRegisteredOn;

    public static void initialize(Activity activity) {
        DeviceSettings.applyLanguage(activity);
        // From Android 8 on, PACKAGE_ADDED reaches only receivers registered at runtime; the
        // manifest entry serves Android 7 and older.
        Context app = activity.getApplicationContext();
        if (move2SdRegisteredOn != app) {
            move2SdRegisteredOn = app;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            DeviceSettings.registerReceiverNotExported(app, new Move2SDReceiver(), filter);
        }
    }
}
