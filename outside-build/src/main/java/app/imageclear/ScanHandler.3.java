package app.imageclear;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import assistant.engine.customizeprogressbar.NumberProgressBar;

import com.pelsaza.paid.R;

/**
 * Message -1 builds and shows the scan progress dialog. Any other value is the percentage to
 * display.
 */
class ScanHandler extends Handler{
	final ScanTask scanTask;
	
	ScanHandler(ScanTask scanTask){
		this.scanTask = scanTask;
	}
	
	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{						
			case -1:
				final View view = LayoutInflater.from(scanTask.fragment.g()).inflate(R.layout.zzz_trash_progressbar, null);
				scanTask.fragment.progressBar = (NumberProgressBar)view.findViewById(R.id.numberbar1);
				// Clears any suffix so the bar starts with only the scanning prefix.
				scanTask.fragment.progressBar.setSuffix(null);
				scanTask.prefix = scanTask.fragment.getString(R.string.trash_scaning);
				scanTask.fragment.progressBar.setPrefix(scanTask.prefix);
				scanTask.fragment.progressDialog = new AlertDialog.Builder(scanTask.fragment.g()).create();
				scanTask.fragment.progressDialog.setView(view);
				scanTask.fragment.progressDialog.setCanceledOnTouchOutside(false);				
				// Cancelling the dialog stops adding results and finishes the activity.
				scanTask.fragment.progressDialog.setOnCancelListener(new CancelListener(this));
				scanTask.fragment.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				scanTask.fragment.progressDialog.show();								
				break;						
			default:
				scanTask.fragment.progressBar.setProgress(message.what);
				break;
		}		
	}
}
