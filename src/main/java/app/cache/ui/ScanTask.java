package app.cache.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import app.scan.StorageScanner;

class ScanTask extends StorageScanner{
    Handler handler;
    String message;
    final TrashFragment fragment;
    int stepSize;
    ScanTask(TrashFragment fragment,Context context) {
        super(context);
        message="";
        // The handler binds to the constructing thread. startScan runs from a button click, so
        // dialog work happens on the UI thread.
        handler=new ScanHandler(this);
        this.fragment=fragment;
    }
    @Override
    public void  onFinished()
    {
        try{
            fragment.getActivity().runOnUiThread(new ScanFinisher(this));
        }catch(Exception e){}
    }
    @Override
    public void reset(){
        Uri queryUri = MediaStore.Files.getContentUri("external");
        // Number of media entries per percent of progress
        Cursor cursor=fragment.getActivity().getContentResolver().query(queryUri, new String[] {"_id"}, null, null, null);
        stepSize=cursor.getCount()/100;
        cursor.close();
        handler.sendEmptyMessage(-1);
    }
    @Override
    public void onProgress(int progress)
    {
        try{
            // With fewer than 100 media entries, stepSize is 0 and no progress is sent. 2500
            // entries give 25, so progress 500 sends 20; values are capped at 99. The entry count
            // goes along in arg1, and the handler shows it on the UI thread.
            if (handler!=null&&stepSize>0)
            {
                int count=progress;
                progress=progress/stepSize;
                if(progress>=100)progress=99;
                handler.obtainMessage(progress, count, 0).sendToTarget();
            }

        }catch(Exception e){}
    }
}
