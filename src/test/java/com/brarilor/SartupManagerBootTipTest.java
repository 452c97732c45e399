/*
 * Tests the dialog activity fed a "packageNameList" extra. Names that are not installed are
 * dropped, and each row shows the app's label. Tapping a row opens that package's details screen,
 * and the neutral button opens details for every listed app and then finishes the activity.
 */
package com.brarilor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SartupManagerBootTipTest {

    /**
     * Installs with a label only: no APK file and no components.
     */
    void install(Application app, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void listsInstalledPackagesAndOpensTheirDetails() {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.example.one", "One");
        install(app, "com.example.two", "Two");
        // The middle name is not installed, so the adapter holds 2 rows and row 1 is "Two".
        Intent start = new Intent(app, SartupManagerBootTip.class).putStringArrayListExtra("packageNameList",
                new ArrayList<>(Arrays.asList("com.example.one", "com.example.gone", "com.example.two")));
        SartupManagerBootTip tip = Robolectric.buildActivity(SartupManagerBootTip.class, start).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(com.pelsaza.paid.R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, whose child 1 holds the label.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("Two", ((TextView) row.getChildAt(1)).getText().toString());

        // Row 0 is "com.example.one".
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(tip).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("com.example.one", details.getData().getSchemeSpecificPart());

        // The neutral button starts a details screen for each listed app before finishing, and
        // idling lets that run.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric hands the started activities back newest first.
        assertEquals("com.example.two", shadowOf(tip).getNextStartedActivity().getData().getSchemeSpecificPart());
        assertEquals("com.example.one", shadowOf(tip).getNextStartedActivity().getData().getSchemeSpecificPart());
        assertTrue(tip.isFinishing());
    }
}
