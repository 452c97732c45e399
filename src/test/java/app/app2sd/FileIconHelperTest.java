/*
 * Robolectric test of FileIconHelper. It sets an icon on a fresh ImageView and reads back which
 * drawable resource the icon came from, for a folder, known and unknown extensions, and APK files.
 * It also checks the codes getFileType gives for sample names.
 */
package app.app2sd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.pelsaza.paid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileIconHelperTest {

    /**
     * Returns the resource id the drawable was created from, so icons are compared by resource
     * rather than by bitmap.
     */
    private int iconOf(Activity activity, File file) {
        ImageView view = new ImageView(activity);
        FileIconHelper.INSTANCE.setFileIcon(activity, activity.getPackageManager(), activity.getResources(), file, view);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void iconsFollowFolderAndExtension() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = activity.getCacheDir();
        assertEquals(R.drawable.kk, iconOf(activity, dir));
        assertEquals(R.drawable.ic_pdf, iconOf(activity, new File(dir, "a.pdf")));
        // Only the text after the last dot counts, so "gz" decides here and gets the unknown-file
        // icon.
        assertEquals(R.drawable.ic_unknow_file, iconOf(activity, new File(dir, "a.tar.gz")));
        // An APK that cannot be read falls back to the install icon.
        File apk = new File(dir, "broken.apk");
        apk.createNewFile();
        assertEquals(R.drawable.pop_install, iconOf(activity, apk));
        // The extension follows the last dot
        File backup = new File(dir, "Notes 2.1_21.apk");
        backup.createNewFile();
        assertEquals(R.drawable.pop_install, iconOf(activity, backup));
        assertEquals(3, FileIconHelper.INSTANCE.getFileType("x.apk"));
        // The name before the last dot does not matter, and an upper-case JPG extension still gets
        // code 1.
        assertEquals(1, FileIconHelper.INSTANCE.getFileType("trip.2023.JPG"));
        assertEquals(5, FileIconHelper.INSTANCE.getFileType("readme.txt"));
    }
}
