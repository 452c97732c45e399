package com.tools.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {

    @Test
    public void filesGoOutThroughTheProviderWithTheirType() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File apk = new File(dir, "app.apk");
        File other = new File(dir, "notes.unknownext");
        apk.createNewFile();
        other.createNewFile();

        ApkInstaller.INSTANCE.install(activity, apk.getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.pelsaza.paid.provider", intent.getData().getAuthority());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ApkInstaller.INSTANCE.openFile(activity, other.getPath());
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("*/*", intent.getType());
        assertEquals("content", intent.getData().getScheme());
    }
}
