package app.cache.ui;

import app.scan.TaskRunner;

class ScanFinisher implements Runnable{
        final ScanTask scanTask;

        ScanFinisher(ScanTask scanTask){
                this.scanTask=scanTask;
        }
        @Override
        public void run() {
                // Groups are cleared before refilling because scanGroup appends. The group after
                // the last category gets TaskRunner's file list.
                for(int i=0;i<scanTask.fragment.adapter.groupItems.length;i++){
                        scanTask.fragment.adapter.groupItems[i].clear();
                        scanTask.fragment.adapter.groupChecked[i]=false;
                }
                for(int i=0;i<scanTask.categories.length;i++){
                   scanTask.fragment.updateGroup(i, scanTask.categories[i]);
                }
                scanTask.fragment.updateGroup(scanTask.categories.length, TaskRunner.getFileList());
                if (scanTask.fragment.progressDialog != null && scanTask.fragment.progressDialog.isShowing()) {
                        scanTask.fragment.progressDialog.dismiss();
                }
        }
}
