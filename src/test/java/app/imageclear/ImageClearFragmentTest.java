/*
 * Robolectric tests of the three grid tools for big files, images and videos: listing thresholds,
 * the size label, previews, opening files, deleting checked rows, and scans of missing or
 * unmounted storage. Each test mounts fresh storage, clears MediaScanner's categorized paths,
 * opens a tool through TestStorage.open and waits for its progress dialog to close. The row,
 * animate and deleteChecked helpers drive the main looper and the confirm dialog that every delete
 * goes through.
 */
package app.imageclear;

import static app.scan.TestStorage.file;
import static app.scan.TestStorage.open;
import static app.scan.TestStorage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import app.scan.TestStorage;

import com.pelsaza.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageClearFragmentTest {

    @Before
    public void setUp() {
        TestStorage.mount();
        // Cleared before each test, so no test starts with paths left over from an earlier scan.
        MediaScanner.categorizedPaths = null;
    }

    @Test
    public void bigFilesOverTenMibListedOpenedAndDeleted() throws Exception {
        // The big-file cut is strict: 10 MiB + 1 is listed and exactly 10 MiB is not. The 11 MiB
        // jpg is not listed by this tool either, so the adapter ends with one row.
        File big = file("movies/big.zip", 10 * 1024 * 1024 + 1);
        file("movies/exact.zip", 10 * 1024 * 1024);
        file("pics/huge.jpg", 11 * 1024 * 1024);
        ImageClearFragment f = open(R.string.tools_bigfileclear);
        waitFor(() -> f.progressDialog != null && !f.progressDialog.isShowing());
        assertEquals(1, f.adapter.getCount());

        View row = row(f.gridView, 0);
        assertEquals(big.getAbsolutePath(), ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        // 10485761 bytes / 1048576 = 10.000001, which shows with two decimals as "10.00MB".
        assertEquals(f.getString(R.string.size) + ": 10.00MB", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        // A long press opens the file, while a plain click toggles its check.
        row.performLongClick();
        Intent open = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());

        row.performClick();
        deleteChecked(f.deleteButton);
        waitFor(() -> f.adapter.getCount() == 0);
        assertFalse(big.exists());
        // The label reads checked/total, and both drop to 0 once the only row is gone.
        assertEquals(f.getString(R.string.delete) + "(0/0)", f.deleteButton.getText().toString());
    }

    @Test
    public void imagesOver20KibListedPreviewedAndDeleted() throws Exception {
        // 20481 bytes is listed, including from a subfolder and as webp. tiny.jpg at exactly 20
        // KiB and the mp4 are not listed.
        File a = file("pics/a.jpg", 20 * 1024 + 1);
        File b = file("pics/sub/b.webp", 30000);
        file("pics/tiny.jpg", 20 * 1024);
        file("movies/v.mp4", 30000);
        ImageClearFragment2 f = open(R.string.tools_imageclear);
        waitFor(() -> f.adapter.getCount() == 2 && f.progressDialog != null && !f.progressDialog.isShowing());

        row(f.gridView, 0).findViewById(R.id.imageView).performClick();
        animate();
        assertEquals(View.VISIBLE, f.imageView.getVisibility());
        assertEquals(4, f.animatorSet.getChildAnimations().size()); // only the closing animators
        // Back closes the preview instead of leaving the activity.
        f.getActivity().onBackPressed();
        animate();
        assertEquals(View.GONE, f.imageView.getVisibility());
        assertFalse(f.getActivity().isFinishing());

        // Row order is not asserted, so the path of whichever image sits first is captured before
        // it is checked.
        File checked = new File(f.adapter.getItem(0).path);
        ((CheckBox) row(f.gridView, 0).findViewById(R.id.checkbox)).performClick();
        // One of two rows is checked.
        assertEquals(f.getString(R.string.delete) + "(1/2)", f.deleteButton.getText().toString());
        deleteChecked(f.deleteButton);
        waitFor(() -> f.adapter.getCount() == 1);
        assertFalse(checked.exists());
        // Exactly one of the two images remains.
        assertTrue(a.exists() != b.exists());
    }

    @Test
    public void videosListedPlayedAndDeleted() throws Exception {
        // Both mp4 and mkv count as videos, and the jpg is ignored.
        File v = file("movies/v.mp4", 30000);
        File w = file("movies/w.mkv", 30000);
        file("pics/a.jpg", 30000);
        ImageClearFragment3 f = open(R.string.tools_videoclear);
        waitFor(() -> f.adapter.getCount() == 2 && f.progressDialog != null && !f.progressDialog.isShowing());

        String played = f.adapter.getItem(1).path;
        row(f.gridView, 1).findViewById(R.id.imageView).performClick();
        animate();
        assertEquals(View.VISIBLE, f.videoContainer.getVisibility());
        assertEquals(4, f.animatorSet.getChildAnimations().size()); // only the closing animators
        // Tapping a thumbnail hands that item's path to the VideoView.
        assertEquals(played, shadowOf(f.videoView).getVideoPath());
        f.getActivity().onBackPressed();
        animate();
        assertEquals(View.GONE, f.videoContainer.getVisibility());

        ((CheckBox) row(f.gridView, 1).findViewById(R.id.checkbox)).performClick();
        deleteChecked(f.deleteButton);
        waitFor(() -> f.adapter.getCount() == 1);
        assertFalse(new File(played).exists());
        assertTrue(v.exists() || w.exists());
    }

    @Test
    public void scanWithoutMountedStorageEndsEmpty() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ImageClearFragment3 f = open(R.string.tools_videoclear);
        // With storage unmounted the scan still ends and closes its dialog, leaving the grid
        // empty.
        waitFor(() -> f.progressDialog != null && !f.progressDialog.isShowing());
        assertEquals(0, f.adapter.getCount());
    }

    @Test
    public void scanOfUnlistableStorageEndsEmpty() throws Exception {
        // Points external storage at a folder that was never created, so listing it fails.
        ShadowEnvironment.setExternalStorageDirectory(new File(TestStorage.root, "gone").toPath());
        ImageClearFragment2 f = open(R.string.tools_imageclear);
        waitFor(() -> f.progressDialog != null && !f.progressDialog.isShowing());
        assertEquals(0, f.adapter.getCount());
    }

    @Test
    public void videosListedBelowAndroid6() throws Exception {
        file("movies/v.mp4", 30000);
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 22. The finally block restores the static field because it is
        // shared with later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            ImageClearFragment3 f = open(R.string.tools_videoclear);
            waitFor(() -> f.adapter.getCount() == 1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Idling lets the grid lay out its children. getChildAt counts from the first visible row,
     * hence the offset.
     */
    private static View row(GridView grid, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static void animate() {
        // Advances the clock 500 ms so the preview's open and close animations complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void deleteChecked(Button button) {
        // Every delete asks for confirmation, and the positive button starts it.
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
