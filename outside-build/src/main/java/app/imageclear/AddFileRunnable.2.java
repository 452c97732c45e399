package app.imageclear;

import com.pelsaza.paid.R;

import java.io.File;

class AddFileRunnable implements Runnable
{
	final ScanTask scanTask;
	final File file;

	AddFileRunnable(ScanTask scanTask, File file)
	{
		this.scanTask = scanTask;
		this.file = file;
	}

	@Override
	public void run()
	{
		// Runs on the UI thread. It skips files once the scan is cancelled or before the adapter
		// and button exist. The label shows zero selected out of the new total.
		if (scanTask.running && scanTask.fragment.adapter!=null && scanTask.fragment.deleteButton!=null){
			scanTask.fragment.adapter.add(scanTask.fragment.new FileEntry(file));
			scanTask.fragment.deleteButton.setText(scanTask.fragment.getString(R.string.delete) + "(0/" + scanTask.fragment.adapter.getCount() + ")");
		}
	}

}
