package app.imageclear;

class DismissDialogRunnable implements Runnable {
    final ScanTask scanTask;

    DismissDialogRunnable(ScanTask s) {
        scanTask = s;
    }


    /**
     * Checks again, since onScanFinished may already have dismissed the dialog.
     */
    @Override
    public void run() {
        if (scanTask.fragment.progressDialog != null && scanTask.fragment.progressDialog.isShowing()) {
            scanTask.fragment.progressDialog.dismiss();
        }
    }
}
