/*
 * Checks under Robolectric that a saved theme index drives two things: the values
 * DeviceSettings.getThemeColor returns, and the theme applied to an activity. It also checks that
 * a first start with nothing stored writes index 0, and that openAppDetails sends an implicit
 * intent for a package. Each test saves any index before it calls applyTheme.
 */
package com.tools.tools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;

import com.pelsaza.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    @Before
    public void forgetPalette() {
        // The palette is cached in statics that outlive a test; this makes the next read load it.
        DeviceSettings.backgroundColor = 0xFFFFFFFF;
    }

    @Test
    public void savedThemeGivesItsPaletteInCodeAndInTheTheme() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceSettings.saveThemeIndex(activity, 1);
        DeviceSettings.applyTheme(activity);

        int cpu = DeviceSettings.getThemeColor(activity, R.attr.color_cpu);
        assertEquals(activity.getResources().getColor(R.color.color_cpu_1), cpu);
        // getThemeColor also serves reference attributes: for reference_selector it returns a
        // drawable id, selector_2 for theme index 1, not a colour.
        assertEquals(R.drawable.selector_2, DeviceSettings.getThemeColor(activity, R.attr.reference_selector));
        assertEquals(activity.getResources().getColor(R.color.color_background_1),
                DeviceSettings.getThemeColor(activity, R.attr.color_background));

        // The applied theme carries the same colour for layouts that read ?attr.
        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.color_cpu});
        assertEquals(cpu, a.getColor(0, 0));
        a.recycle();
    }

    @Test
    public void appDetailsLeaveTheSettingsActivityToTheSystem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceSettings.openAppDetails(activity, "com.alpha");
        android.content.Intent details = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("package:com.alpha", details.getDataString());
        // A null component means the intent is implicit, so the system resolves which screen shows
        // the details for the package: URI.
        assertEquals(null, details.getComponent());
    }

    @Test
    public void firstStartStoresThemeZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceSettings.applyTheme(activity);
        // The default of -1 separates a missing key from a stored 0; the preferences file is named
        // after the package.
        assertEquals(0, activity.getSharedPreferences(activity.getPackageName(), 0).getInt("themeIndex", -1));
        assertEquals(activity.getResources().getColor(R.color.color_cpu_0),
                DeviceSettings.getThemeColor(activity, R.attr.color_cpu));
    }
}
