/*
 * Shows on the UI thread how many files the delete pass has removed and the percentage of
 * totalCount; 3 of 4 gives 75.
 */
package app.cache.ui;

class ProgressUpdater implements Runnable{
  final CleanThread cleanThread;
  ProgressUpdater(CleanThread cleanThread){
      this.cleanThread=cleanThread;
  }
    @Override
    public void run() {

        if (cleanThread.fragment.progressBar != null) {
            cleanThread.fragment.progressBar.setSuffix(cleanThread.count + "");
            cleanThread.fragment.progressBar.setProgress(cleanThread.count * 100 / cleanThread.fragment.totalCount);
        }
    }
}
