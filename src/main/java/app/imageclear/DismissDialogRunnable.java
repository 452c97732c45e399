/*
 * Posted to the UI thread when a scan finishes, and dismisses the fragment's progress dialog if it
 * exists and is still showing.
 */
package app.imageclear;

class DismissDialogRunnable implements Runnable {
    final ScanTask scanTask;

    DismissDialogRunnable(ScanTask scanTask) {
        this.scanTask = scanTask;
    }


    @Override
    public void run() {
        if (scanTask.fragment.progressDialog != null && scanTask.fragment.progressDialog.isShowing()) {
            scanTask.fragment.progressDialog.dismiss();
        }
    }
}
