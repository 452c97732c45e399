package app.scan;

import android.os.Environment;

import app.cache.ui.TrashFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * First load of TrashFragment's groups: one StorageScanner walk on a background thread, then the
 * download group, then the fragment's progress dialog is closed. Clearing running stops the walk
 * and drops its result.
 */
public class TaskRunner {
    public boolean running;

    public void execute(final TrashFragment fragment) {
        running = true;
        final StorageScanner scanner = new StorageScanner(fragment.getActivity()) {
            @Override
            public void reset() {
            }

            @Override
            public void onProgress(int fileCount) {
                if (!TaskRunner.this.running) running = false;
            }

            @Override
            public void onFinished() {
            }
        };
        new Thread() {
            @Override
            public void run() {
                scanner.run();
                if (!running) return;
                for (int i = 0; i < scanner.categories.length; i++) {
                    fragment.updateGroup(i, scanner.categories[i]);
                }
                fragment.updateGroup(scanner.categories.length, getFileList());
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                            fragment.progressDialog.dismiss();
                        }
                    }
                });
            }
        }.start();
    }

    /** Entries of the public Download folder; empty when it is missing or unreadable. */
    public static List<File> getFileList() {
        List<File> files = new ArrayList<>();
        File[] list = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (list != null) {
            for (File file : list) files.add(file);
        }
        return files;
    }
}
