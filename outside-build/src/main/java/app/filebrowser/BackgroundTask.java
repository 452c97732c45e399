package app.filebrowser;

public abstract class BackgroundTask extends Thread {

	public abstract void onPrepare();

	public abstract void doWork();

	public abstract void onFinish();

	/**
	 * Runs the three stages in order on this thread.
	 */
	@Override
	public void run() {
		onPrepare();
		doWork();
		onFinish();
	}
}
