/*
 * Builds and sets up the activity com.Test under Robolectric and checks that the app's string
 * resources resolve, with app_name reading "Toolbox".
 */
package com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pelsaza.paid.R;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void resourcesLoad() {
        com.Test a = Robolectric.buildActivity(com.Test.class).setup().get();
        assertEquals("Toolbox", a.getString(R.string.app_name));
    }
}
