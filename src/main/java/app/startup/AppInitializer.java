package app.startup;

import android.app.Activity;

import com.tools.tools.DeviceSettings;

/**
 * Start-up work that must run before an activity of the app creates its views: the saved
 * language is applied first, so the strings read while building the screen are in it.
 */
public class AppInitializer {
    public static void initialize(Activity activity) {
        DeviceSettings.applyLanguage(activity);
    }
}
