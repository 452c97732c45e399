package com.tools.tools;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Intents that open the system screens for one app.
 */
public class AppIntents {

    /**
     * The app's details screen in the system settings, where it can be moved to the SD card.
     */
    public static Intent forPackage(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }
}
