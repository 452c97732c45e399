package app.scan;

import android.os.Environment;

import app.cache.ui.TrashFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * First load of TrashFragment's groups: one StorageScanner walk on a background thread, then the
 * fragment shows the result (with the download group) and closes its progress dialog. Clearing
 * running stops the walk and drops its result.
 */
public class TaskRunner {
    public volatile boolean running;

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
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.showScanResult(scanner.categories);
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
