/*
 * Robolectric tests of the tools page of MainActivity, a DynamicGridView whose adapter items are
 * the tile TextViews, each with its label string resource as id. The tests drag tiles and check
 * the "order_tools" preference, click toggles and compare Settings values with tile tints, deny
 * permissions to see the prompts, and check that tool tiles open ToolsFramageManager. They also
 * drive the brightness, timeout, volume and ringer dialogs, and check that a saved order of the
 * wrong length falls back to the default order. Each open builds a new activity, keeps its
 * controller in started so the teardown can pause it, and points activity and tab at it.
 */
package com.brarilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelsaza.paid.R;
import com.tools.grid.DynamicGridView;
import com.tools.powersaving.SaveBatteryScreenActivity;
import com.tools.tools.RingerModeDialog;
import com.tools.tools.TimeoutDialog;
import com.tools.tools.VolumeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToolsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ToolsTab tab;

    /**
     * One controller per open call; a test may open the page twice, and every one of them must be
     * paused.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void stopUpdates() {
        // finish() would end the whole process
        for (ActivityController<MainActivity> c : started) c.pause();
    }

    /** The tools page, as the launcher's start with index 2 shows it. */
    private DynamicGridView open() {
        // The "index" extra 2 starts the pager on the tools page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("index", 2)).setup();
        started.add(controller);
        activity = controller.get();
        tab = activity.toolsTab;
        // Runs the work posted while the page was built before its grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The grid is the first child of the page's tools container.
        return (DynamicGridView) ((ViewGroup) tab.getLayout().findViewById(R.id.toolsContainer)).getChildAt(0);
    }

    /** Clicks the tile with this label through the grid, as a tap does. */
    private static TextView click(DynamicGridView grid, int labelId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Adapter items are the tile views themselves, so the label id is read from the item.
            TextView v = (TextView) grid.getAdapter().getItem(i);
            if (v.getId() == labelId) {
                // Goes through the grid's item listener as a tap would; idling then runs what the
                // click posted, such as started activities or dialogs.
                grid.performItemClick(v, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return v;
            }
        }
        // Fails the test when no tile carries the label.
        throw new AssertionError("no tile " + labelId);
    }

    private static int tint(TextView v) {
        // The tint sits on the top drawable, index 1 of left, top, right and bottom, and must be a
        // PorterDuffColorFilter.
        return ((PorterDuffColorFilter) v.getCompoundDrawables()[1].getColorFilter()).getColor();
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package; the missing-permission
        // test passes MODE_ERRORED before opening the page.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static int[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Centre in window coordinates: a tile at (0, 200) that is 100 by 80 gives (50, 240).
        return new int[]{at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    @Test
    public void dragReordersTilesAndSavesOrder() {
        DynamicGridView grid = open();
        // In the default order Bluetooth is the first tile.
        assertEquals(R.string.systeminfo_bluetooth, ((View) grid.getAdapter().getItem(0)).getId());
        // A long press on the first tile, then the finger moves over the third one: the events come
        // through the window and the page swiper, as a finger's do
        View window = activity.getWindow().getDecorView();
        int[] first = centre(grid.getChildAt(0)), third = centre(grid.getChildAt(2));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, first[0], first[1], 0));
        // Advances the looper clock past twice the long-press timeout, so the long press fires and
        // the drag starts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        // A move halfway, then one onto the third tile, lets the grid follow the finger as
        // separate steps.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (first[0] + third[0]) / 2f, first[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, third[0], third[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, third[0], third[1], 0));
        // The pager must still be on the tools page; the drag must not have swiped it.
        assertEquals(2, activity.viewPager.getCurrentItem());

        String saved = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("order_tools", null);
        // The saved order lists default indexes in their new places: tile 0 dropped on the third
        // place pushes 1 and 2 forward, giving "1, 2, 0, 3, …".
        assertTrue(saved, saved.startsWith("1, 2, 0, 3, "));
        assertEquals(R.string.systeminfo_bluetooth, ((View) grid.getAdapter().getItem(2)).getId());
        // after the drop, a tap is a click again and the page built next shows the saved order
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        // A move after the drop must not reorder anything.
        assertEquals(R.string.systeminfo_bluetooth, ((View) grid.getAdapter().getItem(2)).getId());
        // A fresh page reads the saved order, so default tile 1, Wi-Fi, comes first.
        DynamicGridView again = open();
        assertEquals(R.string.systeminfo_wifi, ((View) again.getAdapter().getItem(0)).getId());
        assertEquals(R.string.systeminfo_bluetooth, ((View) again.getAdapter().getItem(2)).getId());
    }

    @Test
    public void togglesChangeTheirSettingsAndTiles() {
        DynamicGridView grid = open();
        ContentResolver cr = app.getContentResolver();
        // Tiles are tinted with these two colours for on and off.
        int on = tab.getSelectedTint(), off = tab.getUnselectedTint();

        // Haptic feedback starts off, so one click turns it on and writes 1.
        assertEquals(on, tint(click(grid, R.string.savebattery_hapticfeedback)));
        assertEquals(1, Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0));
        // Rotation is clicked twice, so both directions of the toggle are checked.
        assertEquals(on, tint(click(grid, R.string.savebattery_orientation)));
        assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0));
        assertEquals(off, tint(click(grid, R.string.savebattery_orientation)));
        assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0));
        assertEquals(on, tint(click(grid, R.string.powersaver_airplane)));
        assertEquals(1, Settings.System.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0));
        assertEquals(off, tint(click(grid, R.string.powersaver_airplane)));
        // The sync tile flips the current master sync value, and its tint follows the new value.
        boolean sync = ContentResolver.getMasterSyncAutomatically();
        assertEquals(sync ? off : on, tint(click(grid, R.string.savebattery_autosync)));
        assertNotEquals(sync, ContentResolver.getMasterSyncAutomatically());

        // The permission lets the tile switch the adapter; an enabled adapter must end disabled.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        click(grid, R.string.systeminfo_bluetooth);
        assertFalse(bt.isEnabled());
        TextView wifi = click(grid, R.string.systeminfo_wifi);
        // Wi-Fi is not switched directly; its tile opens the internet connectivity panel.
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(app).getNextStartedActivity().getAction());
        // State 3 is WIFI_STATE_ENABLED; the tile listens for the change and turns to the on tint.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(on, tint(wifi));
        click(grid, R.string.systeminfo_gps);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        TextView mobile = click(grid, R.string.powersaving_mobile);
        // The mobile data tile opens the phone settings component.
        assertEquals("com.android.phone.Settings", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Mobile data did not change, so its tile keeps the colour of its state
        assertEquals(tab.isMobileDataEnabled(activity) ? on : off, tint(mobile));
    }

    @Test
    public void missingPermissionsShowPromptsInsteadOfChanging() {
        // Set before open, so the page is built already without write-settings access.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        DynamicGridView grid = open();
        click(grid, R.string.savebattery_hapticfeedback);
        // The value stays 0 and a dialog is shown instead.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0));
        assertTrue(activity.dialog.isShowing());
        // The positive button sends the user to the write-settings screen for this package.
        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, prompt.getAction());
        assertEquals("package:" + app.getPackageName(), prompt.getDataString());

        // The brightness screen asks once, then closes when the user comes back without the permission
        click(grid, R.string.powersaving_brightness);
        // The brightness tile started SaveBatteryScreenActivity; it is built from that intent to
        // follow its own prompt.
        ActivityController<SaveBatteryScreenActivity> screen = Robolectric.buildActivity(SaveBatteryScreenActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(screen.get().isFinishing());
        // Stop and restart model the user leaving and coming back; still without access, the
        // screen finishes.
        screen.pause().stop().restart().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());

        // Without do-not-disturb access the ringer tile shows an alert prompt; resetting the
        // dialog record makes sure the found dialog is a new one.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        ShadowDialog.reset();
        click(grid, R.string.txt_volumeMode);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void toolTilesOpenToolsFramageManager() {
        DynamicGridView grid = open();
        // Eleven tool tiles, each expected to start ToolsFramageManager with its own label id as
        // "fragmentId".
        int[] tools = {R.string.tools_uninstall, R.string.tools_installer, R.string.tools_appbackup, R.string.tools_app2sd,
                R.string.tools_startup, R.string.tools_batteryuse, R.string.tools_fileManager, R.string.tools_cache,
                R.string.tools_clean, R.string.tools_systeminfo, R.string.tools_permission};
        for (int id : tools) {
            click(grid, id);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ToolsFramageManager.class.getName(), intent.getComponent().getClassName());
            assertEquals(id, intent.getIntExtra("fragmentId", 0));
        }
        // Each click started exactly one activity, so nothing is left.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void pick(ListView list, int position) {
        // The view comes from the adapter, so the list's item listener runs without a real touch.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void brightnessTimeoutVolumeAndRingerTilesChangeTheirSettings() {
        DynamicGridView grid = open();
        ContentResolver cr = app.getContentResolver();
        click(grid, R.string.powersaving_brightness);
        Intent brightness = shadowOf(activity).getNextStartedActivity();
        SaveBatteryScreenActivity screen = Robolectric.buildActivity(SaveBatteryScreenActivity.class, brightness).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first click turns on automatic brightness and disables the slider; the second
        // returns to manual.
        dialog.findViewById(R.id.autoBrigness).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertFalse(dialog.findViewById(R.id.slider1).isEnabled());
        dialog.findViewById(R.id.autoBrigness).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        ((SeekBar) dialog.findViewById(R.id.slider1)).setProgress(128);
        // Confirming writes the slider's 128 as the brightness and closes the brightness screen.
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(128, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertTrue(screen.isFinishing());

        click(grid, R.string.txt_outTime);
        TimeoutDialog timeout = (TimeoutDialog) ShadowDialog.getLatestDialog();
        // Position 4 of the timeout list writes 120000 ms, shown as "2 min ", and closes the
        // dialog.
        pick(timeout.findViewById(R.id.list), 4);
        assertEquals(120000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertEquals("2 min ", ((TextView) timeout.findViewById(R.id.text1)).getText().toString());
        assertFalse(timeout.isShowing());

        click(grid, R.string.txt_volume);
        VolumeDialog volume = (VolumeDialog) ShadowDialog.getLatestDialog();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ((SeekBar) volume.findViewById(R.id.slider3)).setProgress(max);
        ((SeekBar) volume.findViewById(R.id.slider4)).setProgress(1);
        assertEquals(" 100%", ((TextView) volume.findViewById(R.id.text3)).getText().toString());
        // Confirming applies both volumes, saves the music level under "volume2" and closes the
        // dialog.
        volume.findViewById(R.id.button1).performClick();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(max, app.getSharedPreferences(app.getPackageName(), 0).getInt("volume2", -1));
        assertFalse(volume.isShowing());

        // With access granted the ringer tile opens its list: position 1 sets vibrate and position
        // 0 silent.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        click(grid, R.string.txt_volumeMode);
        pick(((RingerModeDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list), 1);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        click(grid, R.string.txt_volumeMode);
        pick(((RingerModeDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list), 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void brightnessDialogShownOnceAcrossAReturnAndClosedWithTheScreen() {
        // Built without an intent; after a return the latest dialog is still the first, so no
        // second one was shown, and destroy dismisses it.
        ActivityController<SaveBatteryScreenActivity> screen = Robolectric.buildActivity(SaveBatteryScreenActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.pause().stop().restart().start().resume();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        screen.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savedOrderOfAnotherLengthFallsBackToDefaultOrder() {
        StringBuilder order = new StringBuilder("23");
        // "23" followed by 22 down to 0 makes 24 entries against 23 tiles, so the saved order is
        // ignored.
        for (int i = 22; i >= 0; i--) order.append(", ").append(i);
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("order_tools", order.toString()).commit();
        DynamicGridView grid = open();
        assertEquals(23, grid.getAdapter().getCount());
        assertEquals(R.string.systeminfo_bluetooth, ((View) grid.getAdapter().getItem(0)).getId());
        // Default order: Bluetooth first and the permission tool last, at index 22.
        assertEquals(R.string.tools_permission, ((View) grid.getAdapter().getItem(22)).getId());
    }
}
