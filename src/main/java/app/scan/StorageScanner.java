/*
 * Walks external storage breadth-first on its own thread and sorts writable entries into cleanup
 * categories. The constructor seeds the directory queue only when storage is mounted; run() takes
 * directories from the front of the queue, appends subdirectories to the back and reports a
 * running count for each entry it lists.
 */
package app.scan;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageScanner extends Thread {
    /**
     * Volatile so that clearing it from another thread ends the walk after the current directory
     * and suppresses onFinished.
     */
    public volatile boolean running;
    int fileCount = 0;
    // 0: logs, 1: empty directories, 2: empty files, 3: APKs, 4: thumbnails, 5: audio over 100 KB
    public List<File>[] categories = new List[6];
    /**
     * Used as a FIFO queue; it stays null when storage is not mounted, so run() then scans
     * nothing.
     */
    List<File> pendingDirs;

    public StorageScanner(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pendingDirs = StorageScanner.listStorageRoots(context);
        }
    }

    public static List<File> listStorageRoots(Context context) {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        return roots;
    }

    @Override
    public void run() {
        reset();
        fileCount = 0;
        running = true;

        for (int i = 0; i < categories.length; i++) {
            categories[i] = new ArrayList<>();
        }
        // Checking the size here lets the do-while take its first item without testing for
        // emptiness.
        if (pendingDirs != null && pendingDirs.size() > 0) {
            do {
                File pendingDir = pendingDirs.get(0);
                pendingDirs.remove(0);

                File[] files = pendingDir.listFiles();
                // listFiles returns null for an unreadable or non-directory path, so that path is
                // skipped.
                if (files == null) {
                    continue;
                }

                if (files.length == 0) {
                    if (pendingDir.canWrite() && !pendingDir.getAbsolutePath().startsWith("/storage/emulated/0/DCIM/Camera/") && !pendingDir.getAbsolutePath().startsWith("/storage/emulated/0/Android/data/")) {
                        categories[1].add(pendingDir);
                    }
                    continue;
                }

                for (File file : files) {
                    if (file.isDirectory()) {
                        pendingDirs.add(file);
                    } else {
                        if (file.canWrite()) {
                            String path = file.getAbsolutePath();
                            // The first matching check wins: an empty "a.log" counts as a log, and
                            // an empty "a.apk" counts as an empty file.
                            if (path.endsWith(".log")) {
                                categories[0].add(file);
                            } else if (file.length() == 0) {
                                categories[2].add(file);
                            } else if (path.endsWith(".apk")) {
                                categories[3].add(file);
                            } else if (path.contains(".thumbnails")) {
                                categories[4].add(file);
                            } else if (102400 < file.length() && (path.endsWith(".mp3") || path.endsWith(".wav"))) {
                                categories[5].add(file);
                            }
                        }
                    }
                    // Every listed entry is counted, including directories and unwritable files.
                    fileCount++;
                    onProgress(fileCount);
                }
            } while (pendingDirs.size() > 0 && running);
        }
        if (running) {
            onFinished();
        }
    }

    public void onFinished() {
        throw null;
    }

    public void onProgress(int fileCount) {
        throw null;
    }

    public void reset() {
        throw null;
    }
}
