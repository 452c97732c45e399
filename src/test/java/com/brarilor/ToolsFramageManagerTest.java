/*
 * Robolectric tests of ToolsFramageManager, the activity that hosts one tool fragment in
 * R.id.relativeLayout and shows its title. The "fragmentId" extra picks the fragment and title;
 * without it the file manager is shown and receives the "path" extra as its argument. One test
 * feeds permission results for request code 110 and checks that a grant opens storage analysis and
 * a denial shows the activity's alert dialog.
 */
package com.brarilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import androidx.fragment.app.Fragment;

import app.storage.StorageAnalysisFragment;

import com.pelsaza.paid.R;
import com.tools.tp.FileManagerFragment;
import com.tools.tp.SystemInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToolsFramageManagerTest {
    private ToolsFramageManager open(Intent intent) {
        // Idling after setup lets posted fragment transactions commit before shown reads the
        // container.
        ToolsFramageManager host = Robolectric.buildActivity(ToolsFramageManager.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return host;
    }

    private Fragment shown(ToolsFramageManager host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.relativeLayout);
    }

    @Test
    public void fragmentIdChoosesTheToolAndItsTitle() {
        ToolsFramageManager host = open(new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class)
                .putExtra("fragmentId", R.string.tools_systeminfo));
        assertTrue(shown(host) instanceof SystemInfoFragment);
        assertEquals(host.getString(R.string.tools_systeminfo), ((TextView) host.findViewById(R.id.title)).getText().toString());
        // A single tool keeps the tab strip hidden.
        assertEquals(View.GONE, host.findViewById(R.id.tablayout1).getVisibility());
    }

    @Test
    public void withoutAToolTheFileManagerGetsTheExtras() {
        String path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        ToolsFramageManager host = open(new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class)
                .putExtra("path", path));
        assertTrue(shown(host) instanceof FileManagerFragment);
        assertEquals(path, shown(host).getArguments().getString("path"));
        assertEquals(host.getString(R.string.tools_fileManager), ((TextView) host.findViewById(R.id.title)).getText().toString());
        // Back goes up a folder in this file manager too before it closes the screen
        File sub = new File(path, "sub");
        // A real subfolder of the app's files folder is made so the file manager can move into it
        // before back is pressed.
        sub.mkdirs();
        ((FileManagerFragment) shown(host)).navigateTo(sub.getPath());
        host.onBackPressed();
        assertFalse(host.isFinishing());
    }

    @Test
    public void permissionResultReopensTheToolOrExplains() {
        String path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        ToolsFramageManager host = open(new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class)
                .putExtra("fragmentId", R.string.tools_systeminfo).putExtra("path", path));
        // Code 110 with result 0, which is PERMISSION_GRANTED, replaces the shown system info tool
        // with storage analysis while a path extra is present.
        host.onRequestPermissionsResult(110, new String[]{"p"}, new int[]{0});
        ShadowLooper.idleMainLooper();
        assertTrue(shown(host) instanceof StorageAnalysisFragment);

        // Result -1 is PERMISSION_DENIED and must leave a showing alert dialog, the latest one
        // Robolectric recorded.
        host.onRequestPermissionsResult(110, new String[]{"p"}, new int[]{-1});
        assertNotNull(host.getDialog());
        assertTrue(host.getDialog() == ShadowAlertDialog.getLatestAlertDialog() && host.getDialog().isShowing());
    }
}
