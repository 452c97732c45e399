/*
 * Walks external storage breadth-first on its own thread, sorting files into three static lists:
 * images, videos, and other files over 10 MiB. The first run fills these lists, and it fires
 * onFileFound only for files of the chosen mediaType. Later runs on any instance replay the cached
 * list for their type instead of rescanning. Clearing running stops the walk, skips onScanFinished
 * and drops the cache, so the next run scans again.
 */
package app.imageclear;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner extends Thread {
    /**
     * Count of entries seen in the current run, passed to onProgress after each one.
     */
    int scannedCount = 0;
    public boolean running;
    /**
     * Index into categorizedPaths: 0 images, 1 videos, 2 large other files.
     */
    int mediaType;
    /**
     * Static, so every instance shares one cache.
     */
    static List<String>[] categorizedPaths;
    /**
     * FIFO queue of entries still to list; stays null when storage is not mounted, leaving only
     * the replay branch possible.
     */
    List<File> pendingDirs;

    public MediaScanner(Context context, int mediaType) {
        this.mediaType = mediaType;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            pendingDirs = getStorageDirs(context);
    }

    public static List<File> getStorageDirs(Context context) {
        List<File> storageDirs = new ArrayList<File>();
        storageDirs.add(Environment.getExternalStorageDirectory());
        return storageDirs;
    }

    @Override
    public void run() {
        onScanStarted();

        scannedCount = 0;
        running = true;

        if (categorizedPaths == null && pendingDirs != null && pendingDirs.size() > 0) {
            categorizedPaths = new List[3];
            for (int i = 0; i < categorizedPaths.length; i++) {
                categorizedPaths[i] = new ArrayList<String>();
            }
            // Queue the storage root's entries whose names have fewer than three dot-separated parts
            File[] rootFiles = pendingDirs.get(0).listFiles();
            // For example "Music" splits into one part and is queued, while "a.b.c" splits into
            // three and is skipped.
            if (rootFiles != null) for (File sub : rootFiles) {
                if (sub.getName().split("\\.").length < 3) pendingDirs.add(sub);
            }
            // Removing the root leaves only its entries. Queued plain files give null from
            // listFiles and are skipped below, so root-level files are never classified.
            pendingDirs.remove(0);

            while (pendingDirs.size() > 0 && running) {
                File scanningDir = pendingDirs.get(0);
                pendingDirs.remove(0);

                File[] scanning = scanningDir.listFiles();
                if (scanning == null || scanning.length == 0) continue;

                for (File f : scanning) {
                    if (f.isDirectory()) {
                        pendingDirs.add(f);
                    } else if (f.canRead() && !f.getName().startsWith(".") && f.length() > 20 * 1024) {
                        String path = f.getAbsolutePath();
                        // The suffix match is case-sensitive, so "photo.JPG" is not treated as an
                        // image.
                        if (path.endsWith(".png") ||
                                path.endsWith(".jpeg") ||
                                path.endsWith(".gif") ||
                                path.endsWith(".jpg") ||
                                path.endsWith(".webp") ||
                                path.endsWith(".bmp")) {
                            // Every match is cached whatever mediaType is, so a later run for
                            // another type can replay it.
                            categorizedPaths[0].add(path);
                            if (mediaType == 0) {
                                onFileFound(f);
                            }
                        } else if (path.endsWith(".3gp") ||
                                path.endsWith(".mp4") ||
                                path.endsWith(".webm") ||
                                path.endsWith(".mkv") ||
                                path.endsWith(".ts") ||
                                path.endsWith(".mov")
                                ) {
                            categorizedPaths[1].add(path);
                            if (mediaType == 1) {
                                onFileFound(f);
                            }
                        } else {
                            // Unmatched files count only above 10485760 bytes.
                            if (f.length() > 10 * 1024 * 1024) {
                                categorizedPaths[2].add(path);
                                if (mediaType == 2) {
                                    onFileFound(f);
                                }
                            }
                        }
                    }
                    // Counts every entry, including directories and skipped files.
                    onProgress(++scannedCount);
                }
            }
        } else if (categorizedPaths != null) {

            // Paths whose files have since vanished are not reported but still advance the
            // progress count.
            for (int i = 0; i < categorizedPaths[mediaType].size(); i++) {
                File file = new File(categorizedPaths[mediaType].get(i));
                if (file.exists()) onFileFound(file);
                onProgress(++scannedCount);
            }
        }

        // A stopped run drops the cache, so partial results are never replayed.
        if (running) onScanFinished();
        else categorizedPaths = null;
    }

    public void onScanStarted() {
        throw null;
    }

    public void onFileFound(File file) {
        throw null;
    }

    public void onProgress(int progress) {
        throw null;
    }

    public void onScanFinished() {
        throw null;
    }
}
