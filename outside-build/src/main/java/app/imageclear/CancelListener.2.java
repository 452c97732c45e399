package app.imageclear;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    final ScanHandler scanHandler;

    CancelListener(ScanHandler scanHandler) {
        this.scanHandler = scanHandler;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        try {
            if (scanHandler.task.fragment.progressDialog != null && scanHandler.task.fragment.progressDialog.isShowing())
                scanHandler.task.fragment.progressDialog.dismiss();
            // AddFileRunnable checks this flag, so files posted after a cancel are not added.
            this.scanHandler.task.running = false;
            // Exceptions are dropped, for example when the fragment is no longer attached to an
            // activity.
            scanHandler.task.fragment.getActivity().finish();
        } catch (Exception e) {
        }
    }
}
