/*
 * Posted to the UI thread when a scan ends, it passes the scan's categories to showScanResult.
 */
package app.cache.ui;

class ScanFinisher implements Runnable{
        final ScanTask scanTask;

        ScanFinisher(ScanTask scanTask){
                this.scanTask=scanTask;
        }
        @Override
        public void run() {
                scanTask.fragment.showScanResult(scanTask.categories);
        }
}
