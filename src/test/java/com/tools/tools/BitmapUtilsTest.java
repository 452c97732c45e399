package com.tools.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void sizesAndPercentsAreFormattedInTheirUnits() {
        assertEquals("1023B", BitmapUtils.formatSize(1023));
        assertEquals("1.50KB", BitmapUtils.formatFileSize(1536));
        assertEquals("2.00 GB", BitmapUtils.formatMemory(2L * 1024 * 1024 * 1024));
        assertEquals("1.5MB", BitmapUtils.convertFileSize(1500000L));
        assertEquals("999B", BitmapUtils.convertFileSize(999L));
        assertEquals("0.50%", BitmapUtils.formatProportion(0.5f));
    }

    @Test
    public void bitmapsAreDrawnToSizeAndFilledByLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap icon = BitmapUtils.drawableToBitmap(new ColorDrawable(Color.RED), 40);
        assertEquals(40, icon.getWidth());
        assertEquals(Color.RED, icon.getPixel(20, 20));

        Bitmap full = BitmapUtils.createBatteryBitmap(activity, 200f, 100);
        Bitmap empty = BitmapUtils.createBatteryBitmap(activity, 200f, 50);
        assertEquals(200, full.getWidth());
        // A point three quarters along the body is filled only at the higher level.
        assertNotEquals(full.getPixel(140, 20), empty.getPixel(140, 20));

        Bitmap storage = BitmapUtils.createStorageBitmap(activity, "", 200f, 95);
        assertEquals(Color.RED, storage.getPixel(150, 2));
        assertEquals(Color.LTGRAY, storage.getPixel(198, 2));
    }
}
