/*
 * Follows the RAM-clean flow from the status page's RAM gauge into ClearTask. With usage access
 * off it asks for that access; once it is on, it asks for the accessibility service. With both it
 * opens the details of a recently used app and, after two aa_finish broadcasts, updates MyWidget
 * and shows the result. Permissions change through the AppOps shadow between pause and resume, and
 * each return re-checks them.
 */
package com.tools.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brarilor.MainActivity;
import com.pelsaza.paid.R;

import assistant.cleanassistant.TestApps;

@RunWith(RobolectricTestRunner.class)
public class ClearTaskTest {
    private ActivityController<MainActivity> main;

    @After
    public void stopUpdates() {
        // finish() would end the whole process
        if (main != null) main.pause();
    }

    @Test
    public void asksForUsageAccessThenAccessibilityThenCleans() throws Exception {
        // A tap on the status page's RAM gauge starts it
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("index", 0)).setup();
        View ram = main.get().findViewById(R.id.linearLayout2);
        // The gauge's click listener is set after setup, so this waits up to 100 rounds of 50 ms
        // for it.
        for (int i = 0; i < 100 && !ram.hasOnClickListeners(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ram.performClick();
        Intent tap = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ClearTask.class.getName(), tap.getComponent().getClassName());
        // Built but not yet set up, so AppOps and the test app are in place before onCreate runs.
        ActivityController<ClearTask> controller = Robolectric.buildActivity(ClearTask.class, tap);
        ClearTask activity = controller.get();
        AppOpsManager appOps = activity.getApplicationContext().getSystemService(AppOpsManager.class);
        // MODE_IGNORED denies usage access, so the first dialog asks for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        TestApps.install(activity, "com.a", "Alpha", true, 2048);
        // Marked as used 500 ms ago so it counts as recent.
        TestApps.used(activity, "com.a", 9000, System.currentTimeMillis() - 500);

        controller.setup();
        assertTrue(activity.getDialog().isShowing());
        assertEquals(activity.getString(R.string.permisson_dialogmessage, activity.getString(R.string.usagestate_p), activity.getString(R.string.app_name)),
                ((TextView) activity.getDialog().findViewById(R.id.textView)).getText().toString());
        activity.getDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Back with usage access: the accessibility service is asked for
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Pause then resume stands for the return from the settings screen.
        controller.pause().resume();
        AlertDialog accessibility = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(accessibility == activity.getDialog() && accessibility.isShowing());
        accessibility.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Back with the service on: the recent apps are cleaned and the result is shown
        TestApps.enableAccessibility(activity);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleaning opens com.a's details screen as a package: URI.
        assertEquals("package:com.a", shadowOf(activity).getNextStartedActivity().getDataString());
        // aa_finish is sent twice, idling after each, before the result is read.
        activity.sendBroadcast(new Intent("aa_finish"));
        shadowOf(Looper.getMainLooper()).idle();
        activity.sendBroadcast(new Intent("aa_finish"));
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the update broadcast addressed to MyWidget among all the app sent.
        Intent widgetUpdate = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MyWidget.Companion.getUpdateAction().equals(i.getAction())).findFirst().get();
        assertEquals(MyWidget.class.getName(), widgetUpdate.getComponent().getClassName());
        // The message carries the count 1 and formatSize of the 2048 given at install, each
        // followed by a newline.
        assertTrue(shadowOf(activity.getDialog()).getMessage().toString().contains(
                activity.getString(R.string.status_clear_ram, "1\n", com.tools.tools.BitmapUtils.formatSize(2048) + "\n")));
        activity.getDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the result dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
