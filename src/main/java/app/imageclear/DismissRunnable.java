/*
 * Closes the fragment's current progress dialog if one is showing, and is posted to the UI thread
 * when a scan finishes.
 */
package app.imageclear;

class DismissRunnable implements Runnable {
    final FileScanTask task;

    DismissRunnable(FileScanTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task.fragment.progressDialog != null && this.task.fragment.progressDialog.isShowing())
            this.task.fragment.progressDialog.dismiss();
    }
}
