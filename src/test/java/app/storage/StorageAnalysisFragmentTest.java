/*
 * Robolectric tests of the storage analysis tool, opened through ToolHost.open on a volume folder
 * built from real files. The tests check that listings are ordered by size and that folder rows
 * carry totals. They also drive navigation with item clicks and Back, and delete through the
 * grid's multi-choice action mode. The loading thread keeps an index database whose LIST table
 * must lose the rows of deleted paths. Listings load asynchronously, so every step waits through
 * ToolHost.waitFor on shows, which compares the title path and the grid's visibility.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import app.app2sd.ToolHost;
import com.pelsaza.paid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorageAnalysisFragmentTest {

    /**
     * Writes real zeroed bytes, so the sizes on disk are exact.
     */
    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private static List<String> names(StorageAnalysisFragment f) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < f.adapter.getCount(); i++) {
            names.add(((StorageAnalysisFragment.FileItem) f.adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * A listing counts as shown only when the title holds the folder's path and the grid is
     * visible.
     */
    private static boolean shows(StorageAnalysisFragment f, File dir) {
        return f.titleView.getText().toString().equals(dir.getPath()) && f.gridView.getVisibility() == View.VISIBLE;
    }

    @Test
    public void indexesListsBySizeEntersGoesBackAndDeletes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(Environment.getExternalStorageDirectory(), "vol");
        File music = new File(root, "music");
        write(new File(music, "a.mp3"), 3000);
        write(new File(music, "b.mp3"), 1000);
        write(new File(root, "mid.bin"), 2000);
        write(new File(root, "small.txt"), 500);

        StorageAnalysisFragment f = ToolHost.open(R.string.systeminfo_interna, root.getPath());
        // Folder sizes are summed, so music at 3000 + 1000 = 4000 comes before mid.bin at 2000 and
        // small.txt at 500.
        ToolHost.waitFor("root listing", () -> shows(f, root) && f.adapter.getCount() == 3);
        assertEquals(Arrays.asList("music", "mid.bin", "small.txt"), names(f));
        assertEquals("66%", f.progressText.getText().toString());
        StorageAnalysisFragment.FileItem folder = (StorageAnalysisFragment.FileItem) f.adapter.getItem(0);
        assertEquals(4000L, folder.getSize());
        View row = f.adapter.getView(0, null, f.gridView);
        // The folder row's textView3 shows 2, the number of files in music.
        assertEquals("2", ((TextView) row.findViewById(R.id.textView3)).getText().toString());

        // enter the folder, then Back goes one level up
        f.gridView.performItemClick(null, 0, 0);
        ToolHost.waitFor("folder listing", () -> shows(f, music));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), names(f));
        f.requireActivity().onBackPressed();
        ToolHost.waitFor("root again", () -> shows(f, root));
        assertFalse(f.requireActivity().isFinishing());

        // select the folder and a file and delete them: the files and their index rows go
        f.gridView.setItemChecked(0, true);
        f.gridView.setItemChecked(2, true);
        // The action mode and its callback are private AbsListView fields, so they are read by
        // reflection to press the first menu item, which is delete.
        ActionMode mode = ReflectionHelpers.getField(f.gridView, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(f.gridView, "mMultiChoiceModeCallback");
        assertTrue(callback.onActionItemClicked(mode, mode.getMenu().getItem(0)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ToolHost.waitFor("list after delete", () -> !music.exists() && f.adapter.getCount() == 1 && shows(f, root));
        assertFalse(new File(root, "small.txt").exists());
        assertEquals(Arrays.asList("mid.bin"), names(f));
        // Reads the loading thread's index database to confirm that only mid.bin's path is left in
        // LIST.
        SQLiteDatabase db = f.loadingThread.openDatabase(f.getActivity());
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("select _data from LIST", null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        db.close();
        assertEquals(Arrays.asList(new File(root, "mid.bin").getPath()), rows);

        // a file opens in another app
        f.gridView.performItemClick(null, 0, 0);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other activities may have been started earlier, so the loop skips them until it reaches
        // the ACTION_VIEW intent.
        while (open != null && !Intent.ACTION_VIEW.equals(open.getAction())) {
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(open.getData().getPath().endsWith("mid.bin"));

        // at the volume's root Back leaves the tool
        f.requireActivity().onBackPressed();
        assertTrue(f.requireActivity().isFinishing());
    }

    @Test
    public void deleteFinishesWhenTheSelectionClosedMeanwhile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(Environment.getExternalStorageDirectory(), "vol");
        write(new File(root, "a.bin"), 2000);
        write(new File(root, "b.bin"), 1000);
        StorageAnalysisFragment f = ToolHost.open(R.string.systeminfo_interna, root.getPath());
        ToolHost.waitFor("root listing", () -> shows(f, root) && f.adapter.getCount() == 2);

        f.gridView.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(f.gridView, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(f.gridView, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mode.finish();
        ToolHost.waitFor("list after delete", () -> f.adapter.getCount() == 1 && shows(f, root));
        assertEquals(Arrays.asList("b.bin"), names(f));
    }
}
