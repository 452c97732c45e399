package app.imageclear;

import android.content.DialogInterface;

class CancelListener
implements DialogInterface.OnCancelListener
{
	final ScanHandler scanHandler;

	CancelListener(ScanHandler scanHandler)
	{
		this.scanHandler = scanHandler;
	}

	@Override
	public void onCancel(DialogInterface p1)
	{
		try
		{
			if (scanHandler.scanTask.fragment.progressDialog != null && scanHandler.scanTask.fragment.progressDialog.isShowing())
				scanHandler.scanTask.fragment.progressDialog.dismiss();
			// AddFileRunnable checks this flag, so no further entries reach the adapter after
			// cancel.
			scanHandler.scanTask.running = false;
			scanHandler.scanTask.fragment.g().finish();
		}
		catch (Exception e)
		{}
	}

}
