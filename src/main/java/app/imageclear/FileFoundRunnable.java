/*
 * Runs on the UI thread for each file the scan reports, appending it to the fragment's list and
 * resetting the delete button label to zero selected out of the new item count.
 */
package app.imageclear;

import com.pelsaza.paid.R;

import java.io.File;

class FileFoundRunnable implements Runnable {
    final ScanTask scanTask;
    final File file;

    FileFoundRunnable(ScanTask scanTask, File file) {
        this.scanTask = scanTask;
        this.file = file;
    }


    @Override
    public void run() {
        // Skipped once the scan has been cancelled (running cleared by CancelListener) or while
        // the adapter or button is not yet set.
        if (scanTask.running && scanTask.fragment.adapter != null && scanTask.fragment.deleteButton != null
                && file != null) {
            scanTask.fragment.adapter.add(scanTask.fragment.new FileEntry(file));
            scanTask.fragment.deleteButton.setText(scanTask.fragment.getString(R.string.delete) + "(" + "0/"
                    + scanTask.fragment.adapter.getCount() + ")");
        }
    }
}
