package app.imageclear;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.pelsaza.paid.R;

/**
 * Message -1 builds and shows the scan dialog. Any other value is a percent for the bar.
 */
class ScanHandler extends Handler {
    final FileScanTask task;

    ScanHandler(FileScanTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == -1) {
            View dialogView = LayoutInflater.from(task.fragment.getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
            task.fragment.progressBar = dialogView.findViewById(R.id.numberbar1);
            // The new bar starts without suffix text; onProgress later fills it with the current
            // count.
            task.fragment.progressBar.setSuffix(null);
            task.prefixText = task.fragment.getString(R.string.trash_scaning);
            task.fragment.progressBar.setPrefix(task.prefixText);
            task.fragment.progressDialog = new AlertDialog.Builder(task.fragment.getActivity()).create();
            task.fragment.progressDialog.setView(dialogView);
            task.fragment.progressDialog.setCanceledOnTouchOutside(false);
            // Cancelling the dialog with back stops the scan and closes the activity.
            task.fragment.progressDialog.setOnCancelListener(new CancelListener(this));
            task.fragment.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            task.fragment.progressDialog.show();
        } else {
            task.fragment.progressBar.setProgress(message.what);
        }
    }
}
