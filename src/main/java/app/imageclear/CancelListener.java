/*
 * Cancel handler for the scan progress dialog: it dismisses the dialog if it is still showing,
 * clears the scan's running flag so later found files are ignored, and finishes the hosting
 * activity.
 */
package app.imageclear;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final ScanHandler handler;

	CancelListener(ScanHandler scanHandler) {
		handler = scanHandler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		try {
			if (handler.scanTask.fragment.progressDialog != null && handler.scanTask.fragment.progressDialog.isShowing()) {
				handler.scanTask.fragment.progressDialog.dismiss();
			}
			handler.scanTask.running = false;
			// Any exception here, such as a null activity after detaching, is swallowed.
			handler.scanTask.fragment.getActivity().finish();
		} catch (Exception e) {
		}
	}
}
