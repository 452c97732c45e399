/*
 * Runs on the thread that created the ScanTask and turns scan messages into UI. Message -1 builds
 * and shows the scanning progress dialog and stores its bar and dialog on the fragment. Any other
 * value sets the bar's progress. ScanTask sends -1 when the scan starts and percentages during it,
 * and cancelling the dialog is handled by CancelListener.
 */
package app.imageclear;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.pelsaza.paid.R;

class ScanHandler extends Handler {
	final ScanTask scanTask;

	ScanHandler(ScanTask scanTask) {
		super();
		this.scanTask = scanTask;
	}

	// -1 opens the progress dialog, other values are the progress in percent
	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
			case -1:

				View v = LayoutInflater.from(scanTask.fragment.getActivity()).inflate(R.layout.zzz_trash_progressbar,
						null);
				scanTask.fragment.progressBar = v.findViewById(R.id.numberbar1);
				// Starts with no suffix; ScanTask.onProgress later writes the raw entry count
				// there.
				scanTask.fragment.progressBar.setSuffix(null);
				scanTask.statusText = scanTask.fragment.getString(R.string.trash_scaning);
				scanTask.fragment.progressBar.setPrefix(scanTask.statusText);
				scanTask.fragment.progressDialog = new AlertDialog.Builder(scanTask.fragment.getActivity()).create();

				scanTask.fragment.progressDialog.setView(v);
				scanTask.fragment.progressDialog.setCanceledOnTouchOutside(false);
				scanTask.fragment.progressDialog
						.setOnCancelListener(new CancelListener(this));
				scanTask.fragment.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				scanTask.fragment.progressDialog.show();

				break;
			default:
				// These values reach at most 99 because ScanTask.onProgress caps them.
				scanTask.fragment.progressBar.setProgress(msg.what);
		}

	}
}
