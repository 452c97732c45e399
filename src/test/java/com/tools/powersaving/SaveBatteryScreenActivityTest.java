package com.tools.powersaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.SeekBar;

import com.pelsaza.paid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveBatteryScreenActivityTest {

    @Test
    public void brightnessDialogWritesBrightnessAndAutoMode() throws Exception {
        SaveBatteryScreenActivity activity = Robolectric.buildActivity(SaveBatteryScreenActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.autoBrigness).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertFalse(dialog.findViewById(R.id.slider1).isEnabled());
        dialog.findViewById(R.id.autoBrigness).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        ((SeekBar) dialog.findViewById(R.id.slider1)).setProgress(128);
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(128, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutWriteSettingsItPromptsOnceThenCloses() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<SaveBatteryScreenActivity> controller = Robolectric.buildActivity(SaveBatteryScreenActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().restart().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
