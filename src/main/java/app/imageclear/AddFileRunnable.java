/*
 * Adds one found file to the fragment's grid and sets the delete button label to zero selected out
 * of the new item count.
 */
package app.imageclear;

import com.pelsaza.paid.R;

import java.io.File;

class AddFileRunnable implements Runnable {
    final FileScanTask task;
    final File file;

    AddFileRunnable(FileScanTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void run() {
        // Skips the add once the scan has been cancelled, or while the adapter or button is
        // missing.
        if (task.running && task.fragment.adapter != null && task.fragment.deleteButton != null) {
            task.fragment.adapter.add(task.fragment.new FileItem(file));
            task.fragment.deleteButton.setText(task.fragment.getString(R.string.delete) + "(" + 0 + "/" + task.fragment.adapter.getCount() + ")");
        }
    }
}
