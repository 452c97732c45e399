/*
 * Robolectric test that builds an activity, makes a "work" folder under external storage and wraps
 * it with StoragePermissionHelper.getStorageFile. It then creates a subfolder and a file through
 * the wrapper, checks them on disk, looks the subfolder up by name and deletes it, checking that
 * the folder is gone.
 */
package documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.tools.tools.StoragePermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteOperationTest {

    @Test
    public void createsFindsAndDeletesUnderPrimaryStorage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File root = new File(Environment.getExternalStorageDirectory(), "work");
        // mkdirs returns false if the folder already exists, so the test needs a fresh "work"
        // folder.
        assertTrue(root.mkdirs());

        FileDeleteOperation folder = StoragePermissionHelper.getStorageFile(activity, root.getAbsolutePath());
        DocumentFile sub = folder.createDirectory("sub");
        assertTrue(new File(root, "sub").isDirectory());
        assertNotNull(sub.createFile("*/*", "a.txt"));
        assertTrue(new File(root, "sub/a.txt").isFile());

        FileDeleteOperation found = folder.findFile("sub");
        // The found entry reports its absolute path, which is the root path plus "/sub".
        assertEquals(root.getAbsolutePath() + "/sub", found.path());
        // A name with no match yields null rather than an exception.
        assertNull(folder.findFile("missing"));
        assertTrue(found.canDelete());

        // Deleting a folder takes its contents with it.
        assertTrue(found.execute());
        assertFalse(new File(root, "sub").exists());
        // A wrapper for a path that no longer exists reports that it cannot be deleted.
        assertFalse(FileDeleteOperation.fromFile(new File(root, "sub")).canDelete());
    }
}
