/*
 * Receives the scan task's messages on the thread that built it, which is the UI thread because
 * startScan creates the task there. A -1 from reset builds and shows the scan dialog and stores
 * its bar in the fragment; later messages update that bar, so the -1 must arrive first.
 */
package app.cache.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.pelsaza.paid.R;

class ScanHandler  extends Handler{
        final ScanTask scanTask;
        ScanHandler(ScanTask scanTask){
            this.scanTask=scanTask;
        }
    @Override
    public void handleMessage(Message msg) {
        int progress=msg.what;
        // -1 opens the progress dialog, any other value is the progress, with the entry count in
        // arg1
        if(progress==-1)
        {
            View v= LayoutInflater.from(scanTask.fragment.getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
            scanTask.fragment.progressBar=v.findViewById(R.id.numberbar1);
            scanTask.fragment.progressBar.setSuffix(null);
            scanTask.message=scanTask.fragment.getString(R.string.trash_scaning);
            scanTask.fragment.progressBar.setPrefix(scanTask.message);
            scanTask.fragment.progressDialog = new AlertDialog.Builder(scanTask.fragment.getActivity()).create();
            scanTask.fragment.progressDialog.setView(v);
            scanTask.fragment.progressDialog.setCanceledOnTouchOutside(false);
            // Cancelling stops the scan and closes the activity.
            scanTask.fragment.progressDialog.setOnCancelListener(new ScanCancelListener(this));

            // A transparent window lets only the inflated bar layout show.
            scanTask.fragment.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            scanTask.fragment.progressDialog.show();

        }
        else
        {
            scanTask.fragment.progressBar.setSuffix(msg.arg1+"");
            scanTask.fragment.progressBar.setProgress(progress);
        }

    }
}
