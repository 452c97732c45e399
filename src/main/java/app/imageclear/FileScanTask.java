/*
 * Links a media scan to the fragment's UI. At the start it counts the rows of the external media
 * store to size the progress steps and asks ScanHandler to open the progress dialog. Progress
 * callbacks become percent messages for that handler, and each found file is posted to the UI
 * thread for the grid. At the end the dialog is dismissed.
 */
package app.imageclear;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import app.imageclear.ImageClearFragment2.ScanHandler;

import java.io.File;

class FileScanTask extends MediaScanner {

    final ImageClearFragment2 fragment;
    Handler handler;
    int stepSize;
    String prefixText = "";

    FileScanTask(ImageClearFragment2 fragment, Context context, int mediaType) {
        super(context, mediaType);
        this.fragment = fragment;
        // Built in startScan on the main thread, so the no-argument Handler runs its messages
        // there, where the dialog views are created.
        handler = new ScanHandler(this);
    }

    @Override
    public void onScanFinished() {
        try {
            // getActivity() is null once the fragment is detached, and the resulting exception is
            // caught and dropped.
            fragment.getActivity().runOnUiThread(new DismissRunnable(this));
        } catch (Exception e) {
        }
    }

    @Override
    public void onScanStarted() {
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = fragment.getActivity().getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns._ID}, null, null, null);
        // One step is one percent of the row count, so 12,345 rows give stepSize 123; under 100
        // rows it is 0 and onProgress sends nothing.
        stepSize = cursor.getCount() / 100;
        cursor.close();
        handler.sendEmptyMessage(-1);
    }

    @Override
    public void onFileFound(final File file) {
        if(fragment.activity != null) {
            fragment.activity.runOnUiThread(new AddFileRunnable(this, file));
        }
    }

    @Override
    public void onProgress(int current) {
        try {
            if (handler != null && stepSize > 0) {
                fragment.progressBar.setSuffix(current + "");
                // With stepSize 123, current 6,150 sends 50; any result of 100 or more is held at
                // 99.
                int value = current / stepSize;
                if (value >= 100)
                    value = 99;
                handler.sendEmptyMessage(value);
            }
        } catch (Exception e) {
        }
    }
}
