/*
 * Lists media files found by a storage scan in a two-column grid of thumbnails, lets the user tick
 * entries and delete the ticked files, and plays an entry full size with a zoom animation from its
 * thumbnail. onCreateView inflates the layout; onStart then builds a fresh ClearAdapter, asks for
 * storage access and, only when access is already present, starts a ScanTask. The scan callbacks
 * reach the main thread through ScanHandler and posted runnables, which show a progress dialog,
 * add one FileEntry per found file and dismiss the dialog at the end. The nested classes share the
 * fragment's progressBar, progressDialog, adapter, deleteButton and animatorSet fields, and each
 * scan or delete dialog replaces progressBar and progressDialog.
 */
package app.imageclear;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.pelsaza.paid.R;
import com.tools.tools.BitmapUtils;
import com.tools.tools.DeviceSettings;
import com.tools.tools.StoragePermissionHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ImageClearFragment3 extends Fragment{	
	
	/**
	 * Set in onCreateView, which the lifecycle runs before onStart reads it; the adapter also
	 * measures its width and height for the video animation.
	 */
	public View rootView;
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {    
		try{
			// Any exception from the helper is swallowed, so a failure here leaves the fragment
			// unchanged.
			StoragePermissionHelper.handleTreeResult(getActivity(), requestCode, resultCode, data);
		} catch (Exception e) {}	    
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.imageclear_main, container, false);			
		// Background colors come from theme attributes, and the button bar gets its own color.
		rootView.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(), R.attr.color_background));		
		rootView.findViewById(R.id.linearLayout).setBackgroundColor(DeviceSettings.getThemeColor(getActivity(),R.attr.color_buttonbar));		
		videoContainer = rootView.findViewById(R.id.linearLayout1);
		videoView = rootView.findViewById(R.id.videoView);
		// Tapping the open video starts whatever animatorSet holds, which after an expand is the
		// shrink back to the thumbnail.
		videoContainer.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					playAnimation();
				}						
			});
		deleteButton = rootView.findViewById(R.id.button1);
		deleteButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					// setCancelable(false) means only OK or Cancel closes the confirmation, and
					// only OK deletes the ticked files; the window is moved to the bottom after
					// show.
					new AlertDialog.Builder(activity)
					.setTitle(R.string.confirm_del_file)					
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which)
							{								
								adapter.deleteSelected();
							}
						})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which)
							{								
							}
						})
					.setCancelable(false)
					.show()
					.getWindow().setGravity(Gravity.BOTTOM);
				}
			});
		return rootView;
	}	

	
	/**
	 * Stops at the first permission not granted, and an empty list gives false.
	 * checkSelfPermission needs API 23, and the callers only reach it on API 23 or higher.
	 */
	public boolean lacksPermissions(Activity activity, List<String> permissions) {
        boolean lacks = false;
        for (int i = 0; i < permissions.size(); i++) {
            if (activity.checkSelfPermission(permissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
                lacks = true;
                break;
            }
        }

        return lacks;
    }

	public void startScan()
	{		
		// Must run on the main thread, because ScanTask builds its ScanHandler in its constructor
		// and a no-argument Handler binds to the calling thread's looper.
		new ScanTask(ImageClearFragment3.this, getActivity(), 1).start();
	}
	

	public boolean hideVideo()
	{
		// Returns true only when the video container was showing. In that case the collapse
		// animation is started, and the end listener hides the container later, not this method.
		boolean result = videoContainer.getVisibility() != View.GONE;
		if (result)
		{
			playAnimation();
		}
		return result;
	}

	

	// Returns true when storage access is already available, otherwise asks for it
	public boolean requestStoragePermission(Activity activity, int requestCode){		
		// On API 30 and up, all-files access is asked for through the system settings screen with
		// the given request code, and false is returned meanwhile.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
				if (!Environment.isExternalStorageManager())
			{
				try {					
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);					
					intent.setData(Uri.parse("package:" + activity.getPackageName()));					
					startActivityForResult(intent,requestCode);
					return false;					
				} catch (Exception e) {
					// When the settings screen can't be started, this falls back to the runtime
					// read and write permissions.
					if (! lacksPermissions(activity, Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))){
						return true;
					} else {
						activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
						return false;
					}					
				}					
			} else {
				return true;
			}			
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	
			if (! lacksPermissions(activity, Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))){
				return true;
			} else {
				activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
				return false;
			}		
			} else {				
			// Below API 23, permissions are granted at install, so access is assumed.
			return true;
		}
	}
	/**
	 * getView's tap listener writes this field, the expand animation's end listener replaces it,
	 * and playAnimation starts it.
	 */
	AnimatorSet animatorSet;
	/**
	 * animatorSet is null until the first thumbnail tap. After the expand animation ends, its
	 * listener replaces it with the shrink-back animation, so a call here collapses the
	 * video.
	 */
	public void playAnimation()
	{
		System.out.println(animatorSet != null);
		if (animatorSet != null)
			animatorSet.start();
	}

	

	
	
	Button deleteButton;
	GridView gridView;
	/**
	 * A scan (in ScanHandler) and a delete (in deleteSelected's handler) each rebuild these two
	 * fields, so they refer to whichever dialog was built last.
	 */
	NumberProgressBar progressBar;
	AlertDialog progressDialog;
	VideoView videoView;
	LinearLayout videoContainer;
	/**
	 * Replaced on each onStart; AddFileRunnable checks it for null before adding.
	 */
	public ClearAdapter adapter;
	/**
	 * Set in onStart; onFileFound posts nothing while it is null.
	 */
	public Activity activity;
	/**
	 * checkedCount is the number of checked entries and feeds the delete button label. gridTop,
	 * width and height stay -1 until the first thumbnail tap measures them.
	 */
	class ClearAdapter extends ArrayAdapter<FileEntry>
	{
		/**
		 * Number of selected entries when deleteSelected began, used as the progress maximum.
		 */
		int deleteCount;
		int gridTop = -1;
		float width = -1;
		float height = -1;
		int checkedCount = 0;
		Activity activity;
		/**
		 * Created with the adapter on the main thread, so the controller runnable it posts runs
		 * there.
		 */
		android.os.Handler handler = new android.os.Handler();
		public ClearAdapter(Activity  activity)
		{
			super(activity, android.R.layout.simple_list_item_1);
			this.activity = activity;
			spacing = activity.getResources().getDimensionPixelSize(R.dimen.size_6);
			// Thumbnail side for two columns with three gaps. For example, a 1080 px screen and 12
			// px spacing give (1080 - 36) / 2 = 522 px.
			size = (BitmapUtils.getScreenWidth(this.activity) - spacing * 3) / 2;
		}

		public void deleteSelected()
		{
			deleteCount = 0;
			for (int i = getCount() - 1; i >= 0;  --i)
			{
				if (getItem(i).selected)
					deleteCount += 1;
			}

			// Created on the main thread from the confirm click. Code -1 shows the progress
			// dialog, -2 closes it and resets the counter and label, and any other value is the
			// adapter index of a deleted file.
			final Handler deleteHandler = new Handler(){						

				int deleted = 0;

				@Override
				public void handleMessage(Message message)
				{
					switch (message.what)
					{
						case -2:
							progressDialog.dismiss();
							ClearAdapter.this.checkedCount = 0;
							fragment().deleteButton.setText(getString(R.string.delete) + "(" + ClearAdapter.this.checkedCount + "/" + adapter.getCount() + ")");
							break;
						case -1:						    
							final View view = LayoutInflater.from(getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
							progressBar = view.findViewById(R.id.numberbar1);					  				 
							fragment().progressBar.setMax(deleteCount);
							progressBar.setPrefix(getString(R.string.tools_imageclear_deleting));							
							progressDialog = new AlertDialog.Builder(getActivity()).create();
							progressDialog.setView(view);
							progressDialog.setCanceledOnTouchOutside(false);
							// Cancelling the progress dialog, for example with back, closes it and
							// finishes the hosting activity.
							progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

									@Override
									public void onCancel(DialogInterface dialog)
									{
										try
										{
											if (progressDialog !=null && progressDialog.isShowing())
												progressDialog.dismiss();
											getActivity().finish();
										}	
										catch (Exception e)
										{}
									}
								});
							progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							progressDialog.show();							
							break;
						default:
							deleted += 1;
							// Indexes arrive in descending order, so removing a higher index never
							// shifts a lower one still queued. With entries 5 and 2 selected, 5
							// goes first and 2 still names the same entry.
							fragment().adapter.remove(getItem(message.what));
							progressBar.setSuffix(deleted + " / " + deleteCount);
							progressBar.setProgress(deleted);
							break;
					}
				}

			};

			new Thread(){									
					@Override
					public void run()
					{

						super.run();

						deleteHandler.sendEmptyMessage(-1);
						// Walks from the last index down to match the descending removals in
						// handleMessage.
						for (int i = getCount() - 1; i >= 0;  --i)
						{
							if (getItem(i).selected)
							{
								File file = new File(getItem(i).path);
								// The result of delete is not checked, so the entry is removed
								// from the list in either case.
								file.delete();
								deleteHandler.sendEmptyMessage(i);							
							}					    						    
						}									    						  						   						  

						// Sent after every index message, so the queue closes the dialog only
						// after all removals.
						deleteHandler.sendEmptyMessage(-2);
					}							
				}.start();
		}

		public int size;
		public int spacing;
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{            

			// Each call inflates a new row without reusing convertView, so every row's listeners
			// capture their own position.
			View v = View.inflate(getContext(), R.layout.item_videoclear, null);					
			v.setBackgroundColor(DeviceSettings.getThemeColor(activity,R.attr.color_buttonbar));
			final ImageView imageView = v.findViewById(R.id.imageView);					
			final TextView textView = v.findViewById(R.id.textView);					
			textView.setText(getItem(position).path);
			final CheckBox checkBox = v.findViewById(R.id.checkbox);
			// The state is set before the listener is attached, so restoring it leaves
			// checkedCount unchanged.
			checkBox.setChecked(getItem(position).selected);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{						
						getItem(position).selected = isChecked;
						if (isChecked)
						{
							checkedCount += 1;
						}
						else
						{
							checkedCount -= 1;
						}
						deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/" + adapter.getCount() + ")");						
					}					
				});
			imageView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(final View view)
					{		
						// Shows the video container, plays the tapped file and shows its
						// controller 100 ms later with no timeout.
						videoContainer.setVisibility(View.VISIBLE);
						videoView.setVideoPath(getItem(position).path);						
						final MediaController controller = new MediaController(activity);
						controller.setVisibility(View.VISIBLE);
						videoView.setMediaController(controller);
						videoView.requestFocus();
						videoView.start();
						handler.postDelayed(new Runnable(){

								@Override
								public void run()
								{
									controller.show(0);
								}
								}, 100);

						// Measured on the first tap only and reused for later taps.
						if (gridTop == -1)
						{
							int[] location = new int[2];
							fragment().gridView.getLocationOnScreen(location);								
							gridTop = location[1];								

							width = fragment().rootView.getWidth();
							height = fragment().rootView.getHeight();						
						}							

						// Start scale that makes the full-size video match the thumbnail. For
						// example, size 522 and a root width of 1080 give about 0.483.
						final float scaleX = size / width;
						final float scaleY = size / height;

						ObjectAnimator videoViewWidth = ObjectAnimator.ofFloat(fragment().videoView , "scaleX", scaleX, 1);
						ObjectAnimator videoViewHeight = ObjectAnimator.ofFloat(videoView , "scaleY", scaleY, 1);

						System.out.println("" + scaleX + "    " + scaleY);

						// Offset of the tapped thumbnail from the centered full-size video
						final int[] location = new int[2];
						view.getLocationOnScreen(location);

						// Vertical offset of the thumbnail from the video's centered position,
						// measured below the grid top. With the thumbnail at y 900, gridTop 300,
						// height 1800 and size 522, this is 900 - (300 + 639) = -39. The compound
						// assignment truncates the float result to int.
						location[1] -= gridTop + (height - size) / 2;

						// Horizontal offset, worked the same way. With the thumbnail at x 546 and
						// width 1080, this is 546 - 279 = 267.
						location[0] -= (width - size) / 2;

						ObjectAnimator videoViewX = ObjectAnimator.ofFloat(fragment().videoView, "translationX", location[0], 0);
						ObjectAnimator videoViewY = ObjectAnimator.ofFloat(videoView, "translationY", location[1], 0);						

						// A new tap replaces animatorSet, so it overrides any collapse animation
						// prepared earlier.
						animatorSet = new AnimatorSet();

						animatorSet.play(videoViewX).with(videoViewY).with(videoViewWidth).with(videoViewHeight);	

						animatorSet.addListener(new AnimatorSet.AnimatorListener(){

								@Override
								public void onAnimationStart(Animator animator)
								{											
								}

								@Override
								public void onAnimationEnd(Animator animator)
								{
									// Prepare the reverse animation that shrinks the video back to its thumbnail
									ObjectAnimator videoViewWidth = ObjectAnimator.ofFloat(videoView , "scaleX", 1, scaleX);
									ObjectAnimator videoViewHeight = ObjectAnimator.ofFloat(videoView, "scaleY", 1, scaleY);			    						  			    						  
									ObjectAnimator videoViewX = ObjectAnimator.ofFloat(videoView , "translationX", 0f, location[0]);
									ObjectAnimator videoViewY = ObjectAnimator.ofFloat(videoView, "translationY", 0f, location[1]);	
									// playAnimation starts this set. It reuses the scale and
									// offset captured at the tap, so the video shrinks back to the
									// thumbnail it came from.
									animatorSet = new AnimatorSet();
									animatorSet.play(videoViewX).with(videoViewY).with(videoViewWidth).with(videoViewHeight);																												
									animatorSet.setDuration(200);
									animatorSet.removeAllListeners();
									animatorSet.addListener(new AnimatorSet.AnimatorListener(){

											@Override
											public void onAnimationStart(Animator animator)
											{
											}

											@Override
											public void onAnimationEnd(Animator animator)
											{
												// Hides the container once it has shrunk, and stops
												// playback and hides the controller only if the
												// video is still playing.
												videoContainer.setVisibility(View.GONE);
												if (videoView.isPlaying())
												{
													videoView.stopPlayback();
													controller.hide();												
												}
											}

											@Override
											public void onAnimationCancel(Animator animator)
											{
											}

											@Override
											public void onAnimationRepeat(Animator animator)
											{
											}								    						    
										});
								}

								@Override
								public void onAnimationCancel(Animator animator)
								{}

								@Override
								public void onAnimationRepeat(Animator animator)
								{						
									System.out.println(videoView.getX() + "   " + videoView.getY());
								}						
							});												
						// Expand and collapse both last 200 ms.
						animatorSet.setDuration(200);

						animatorSet.start();	
					}						
				});
			// Square thumbnail of the computed side.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
			imageView.setLayoutParams(params);
			BitmapUtils.loadImage(getContext(), "file:///" + getItem(position).path, imageView);

			return v;
		}

		/**
		 * Gives the anonymous inner classes explicit access to the enclosing fragment.
		 */
		final ImageClearFragment3 fragment()
		{
			return ImageClearFragment3.this;
		}

	}

	/**
	 * The row checkbox sets selected and deleteSelected reads it. The absolute path serves as
	 * label, thumbnail source, playback source and delete target.
	 */
	class FileEntry
	{
		boolean selected = false;
		String path;		

		FileEntry(File sourceFile)
		{	    
			this.path = sourceFile.getAbsolutePath();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		activity = getActivity();
		gridView = rootView.findViewById(R.id.gridView);
				
		// A new adapter on each start drops the entries from any earlier scan.
		adapter = new ClearAdapter(activity);
		gridView.setAdapter(adapter);
		gridView.setScrollingCacheEnabled(false);			
		// 150 is passed on as the request code; the scan starts here only when access is already
		// present.
		if (requestStoragePermission(getActivity(),150)){
			startScan();
		}
		
	}

/**
 * Connects the scanner callbacks to the UI. Dialog creation and progress go through ScanHandler,
 * while found files and the final dismiss go through runnables on the activity's UI thread.
 */
static class ScanTask extends MediaScanner{

	final ImageClearFragment3 fragment;
	
		
	
    String prefix = "";
	
	Handler handler;
	/**
	 * Media records per percent, set in onScanStarted. It is zero when there are fewer than 100
	 * records, which turns off progress updates.
	 */
	int step;
	
	
	ScanTask(ImageClearFragment3 fragment, Context context, int mediaType){
		super(context, mediaType);
		this.fragment = fragment;
		handler = new ScanHandler(this);
	}
			
	@Override
	public void onScanFinished()
	{
		// Exceptions, such as a null activity, are swallowed.
		try{
			fragment.getActivity().runOnUiThread(new DismissRunnable(this));		
		} catch (Exception e) {}		
	}	
	
	@Override
	public void onScanStarted()
	{
		final String VOLUME_NAME = "external";
		// Counts every row of the external files table to size the progress scale.
		Cursor cursor = fragment.getActivity().getContentResolver().query(MediaStore.Files.getContentUri(VOLUME_NAME), new String[]{"_id"}, null, null, null);
		int recordsCount = cursor.getCount();
		cursor.close();
		// For example, 2500 records give a step of 25.
		step = recordsCount / 100;
		handler.sendEmptyMessage(-1);
	}

	@Override
	public void onFileFound(File file)
	{
		// Additions are posted so the adapter changes only on the UI thread.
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
				// For example, step 25 and progress 1000 give 40. The cap at 99 keeps the bar from
				// showing full before the dismiss.
				int percent = progress / step;						
				if (percent>=100) percent=99;						
				handler.sendEmptyMessage(percent);
			}			
		} catch (Exception e) {}		
	}
	
}

/**
 * Runs on the thread that built the ScanTask. Code -1 builds and shows the scan dialog and swaps
 * in its progress bar; any other code is a percent for that bar.
 */
static class ScanHandler extends Handler{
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
				final View view = LayoutInflater.from(scanTask.fragment.getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
				scanTask.fragment.progressBar = view.findViewById(R.id.numberbar1);
				scanTask.fragment.progressBar.setSuffix(null);
				scanTask.prefix = scanTask.fragment.getString(R.string.trash_scaning);
				scanTask.fragment.progressBar.setPrefix(scanTask.prefix);
				scanTask.fragment.progressDialog = new AlertDialog.Builder(scanTask.fragment.getActivity()).create();
				scanTask.fragment.progressDialog.setView(view);
				scanTask.fragment.progressDialog.setCanceledOnTouchOutside(false);				
				scanTask.fragment.progressDialog.setOnCancelListener(new CancelListener(this));
				scanTask.fragment.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				scanTask.fragment.progressDialog.show();								
				break;						
			default:
				scanTask.fragment.progressBar.setProgress(message.what);
				break;
		}		
	}
}

static class CancelListener
implements DialogInterface.OnCancelListener
{
	final ScanHandler scanHandler;

	CancelListener(ScanHandler scanHandler)
	{
		this.scanHandler = scanHandler;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		try
		{
			// Clears running so AddFileRunnable stops adding, then finishes the activity; failures
			// are ignored.
			if (scanHandler.scanTask.fragment.progressDialog != null && scanHandler.scanTask.fragment.progressDialog.isShowing())
				scanHandler.scanTask.fragment.progressDialog.dismiss();
			scanHandler.scanTask.running = false;
			scanHandler.scanTask.fragment.getActivity().finish();
		}
		catch (Exception e)
		{}
	}

}

static class DismissRunnable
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
		// Dismisses only a dialog that exists and is showing.
		if (scanTask.fragment.progressDialog != null && scanTask.fragment.progressDialog.isShowing())
			scanTask.fragment.progressDialog.dismiss();
	}

}

static class AddFileRunnable implements Runnable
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
		// Drops the file when the scan was cancelled or the views are not set yet. The label shows
		// zero checked with the new total.
		if (scanTask.running && scanTask.fragment.adapter!=null && scanTask.fragment.deleteButton!=null){
			scanTask.fragment.adapter.add(scanTask.fragment.new FileEntry(file));
			scanTask.fragment.deleteButton.setText(scanTask.fragment.getString(R.string.delete) + "(0/" + scanTask.fragment.adapter.getCount() + ")");
		}
	}

}
}
