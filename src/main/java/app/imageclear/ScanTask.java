/*
 * Connects MediaScanner callbacks to the fragment. On start it counts external media entries to
 * size the progress steps and asks ScanHandler to show the dialog. Each found file is posted to
 * the UI thread as a FileFoundRunnable, progress counts become percentages for the handler, and on
 * finish the dialog is dismissed. The running flag read by FileFoundRunnable and cleared by
 * CancelListener comes from MediaScanner.
 */
package app.imageclear;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;

class ScanTask extends MediaScanner {

	final ImageClearFragment fragment;

	Handler handler;
	String statusText = "";

	ScanTask(ImageClearFragment fragment, Context context, int mediaType) {
		super(context, mediaType);
		this.fragment = fragment;
		handler = new ScanHandler(this);

	}

	// number of media entries per percent of progress
	int stepSize;

	@Override
	public void onScanFinished() {
		try {
			if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
				fragment.progressDialog.dismiss();
			}

			// A dismissal is also posted to the UI thread; any exception here, such as a null
			// activity, is ignored.
			fragment.getActivity().runOnUiThread(new DismissDialogRunnable(this));
		} catch (Exception e) {

		}
	}

	@Override
	public void onScanStarted() {
		Uri uri = MediaStore.Files.getContentUri("external");
		Cursor cursor = fragment.getActivity().getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns._ID}, null, null, null);
		// Integer division: 250 entries give a step of 2, so a count of 150 maps to 75 percent.
		// Fewer than 100 entries give 0, and onProgress then sends nothing.
		stepSize = cursor.getCount() / 100;
		cursor.close();

		handler.sendEmptyMessage(-1);

	}

	@Override
	public void onFileFound(File file) {
		if (fragment.activity != null)
			fragment.activity.runOnUiThread(new FileFoundRunnable(this, file));
	}

	@Override
	public void onProgress(int count) {
		try {
			if (handler != null && stepSize > 0) {
				fragment.progressBar.setSuffix("" + count);
				// Capped at 99: with a step of 2, a count of 300 gives 150 but is sent as 99.
				int percent = count / stepSize;
				if (percent >= 100) percent = 99;
				handler.sendEmptyMessage(percent);
			}
		} catch (Exception e) {

		}
	}

}
