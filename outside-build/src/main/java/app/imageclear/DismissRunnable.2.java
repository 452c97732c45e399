package app.imageclear;

class DismissRunnable
implements Runnable
{
	final ScanTask scanTask;

	DismissRunnable(ScanTask scanTask)
	{
		this.scanTask = scanTask;
	}

	@Override
	public void run()
	{
		// The dialog exists only after message -1 is handled. Otherwise this does nothing.
		if (scanTask.fragment.progressDialog != null && scanTask.fragment.progressDialog.isShowing())
			scanTask.fragment.progressDialog.dismiss();
	}

}
