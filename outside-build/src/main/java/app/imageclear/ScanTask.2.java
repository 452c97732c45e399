package app.imageclear;

import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

/**
 * Scanner callbacks hand all UI work to the main thread, through runOnUiThread or the handler.
 */
class ScanTask extends MediaScanner{

	final ImageClearFragment3 fragment;
	
		
	
    String prefix = "";
	
	Handler handler;
	int step;
	
	
	ScanTask(ImageClearFragment3 fragment, Context context, int step){
		super(context, step);
		this.fragment = fragment;
		new ArrayList<String>();
		// Built in startScan on the UI thread, so ScanHandler processes messages there.
		handler = new ScanHandler(this);
	}
			
	@Override
	public void onScanFinished()
	{
		try{
			fragment.g().runOnUiThread(new DismissRunnable(this));		
		} catch (Exception e) {}		
	}	
	
	@Override
	public void onScanStarted()
	{
		final String VOLUME_NAME = "external";
		int recordsCount = fragment.g().getContentResolver().query(MediaStore.Files.getContentUri(VOLUME_NAME), new String[]{"_id"}, null, null, null).getCount();
		// Maps scan progress onto 0-99. For example, 2500 records give step 25, and progress 1000
		// sends 40. Below 100 records step is 0, and onProgress sends nothing.
		step = recordsCount / 100;
		handler.sendEmptyMessage(-1);
	}

	@Override
	public void onFileFound(File file)
	{
		if (fragment.activity!=null){
			fragment.activity.runOnUiThread(new AddFileRunnable(this,file));
		}					
	}
	
	
	
	@Override
	public void onProgress(int progress)
	{		
		try{
			if (handler!=null && step>0){						
				fragment.progressBar.setSuffix(progress+"");
				int message = progress / step;						
				// Capped at 99 so the bar never runs past its end before onScanFinished dismisses
				// the dialog.
				if (message>=100) message=99;						
				handler.sendEmptyMessage(message);
			}			
		} catch (Exception e) {}		
	}
	
}
