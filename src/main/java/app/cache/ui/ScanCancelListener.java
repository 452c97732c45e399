/*
 * Handles cancelling the scan progress dialog: it dismisses the dialog, clears the scan task's
 * running flag and finishes the activity. Any exception thrown on the way, such as from a fragment
 * no longer attached, is ignored.
 */
package app.cache.ui;

import android.content.DialogInterface;

class ScanCancelListener implements DialogInterface.OnCancelListener
        {
        final ScanHandler scanHandler;
        ScanCancelListener(ScanHandler scanHandler){
                this.scanHandler=scanHandler;
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            try{
                if (scanHandler.scanTask.fragment.progressDialog != null && scanHandler.scanTask.fragment.progressDialog.isShowing()) {
                    scanHandler.scanTask.fragment.progressDialog.dismiss();
                }
                scanHandler.scanTask.running=false;
                scanHandler.scanTask.fragment.getActivity().finish();
            }
            catch(Exception e){}
        }
        }
