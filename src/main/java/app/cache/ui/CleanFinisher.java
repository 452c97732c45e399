/*
 * Runs on the UI thread after a finished delete pass: for each group it recomputes the total size
 * and expands then collapses the group to redraw its header, then dismisses the delete progress
 * dialog.
 */
package app.cache.ui;

class CleanFinisher  implements Runnable{
        final CleanThread cleanThread;
        CleanFinisher(CleanThread cleanThread){
            this.cleanThread=cleanThread;
        }
        @Override
        public void run() {
            for (int i = 0; i < cleanThread.fragment.adapter.groupItems.length; i++) {
                cleanThread.fragment.adapter.updateGroupSize(i);
                cleanThread.fragment.expandableList.expandGroup(i);
                cleanThread.fragment.expandableList.collapseGroup(i);
            }
            if (cleanThread.fragment.progressDialog != null && cleanThread.fragment.progressDialog.isShowing()) {
                cleanThread.fragment.progressDialog.dismiss();
            }
        }

    }
