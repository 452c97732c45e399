/*
 * Opens the power-saver tool in ToolsFramageManager and checks three things: the grid shows 12
 * tiles, tile 5 turns on accelerometer rotation in system settings, and tile 9 opens a
 * TimeoutDialog.
 */
package com.tools.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;

import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;
import com.tools.tools.TimeoutDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverFragmentTest {

    @Test
    public void twelveTilesToggleAndOpenDialogs() throws Exception {
        // The tools page's power-saver tile opens it in the tool host
        ToolsFramageManager host = Robolectric.buildActivity(ToolsFramageManager.class,
                new Intent().putExtra("fragmentId", R.string.tools_savebattery)).setup().get();
        // Runs pending main-thread work so the fragment is attached before getFragments is read.
        shadowOf(Looper.getMainLooper()).idle();
        PowerSaverFragment fragment = (PowerSaverFragment) host.getSupportFragmentManager().getFragments().get(0);
        GridView grid = fragment.getGridView();
        assertEquals(12, grid.getAdapter().getCount());

        // Each tile's view is built by the adapter so the click carries a real item view.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        assertEquals(1, Settings.System.getInt(host.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        grid.performItemClick(grid.getAdapter().getView(9, null, grid), 9, 9);
        // The dialog is shown by posted work, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimeoutDialog);
    }
}
