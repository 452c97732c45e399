/*
 * Lists junk files in seven groups of an expandable list and lets the user inspect, select and
 * delete them. onStart calls loadTrash, which waits for storage access, creates the adapter and
 * runs TaskRunner behind a spinner; results land in showScanResult, which fills the groups one by
 * one through scanGroup. The rescan button runs ScanTask and the delete button runs CleanThread,
 * and these helper classes read and write this fragment's adapter, progressDialog, progressBar,
 * cancelled and totalCount directly.
 */
package app.cache.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.app2sd.FileIconHelper;
import app.scan.TaskRunner;
import com.daimajia.numberprogressbar.NumberProgressBar;

import com.pelsaza.paid.R;
import com.tools.tools.ApkInstaller;
import com.tools.tools.BitmapUtils;
import imageloader.FormatUtils;
import imageloader.ImageLoaderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrashFragment extends Fragment 
{

	RelativeLayout rootView;
	ExpandableListView expandableList;
	TrashAdapter adapter;
	/**
	 * Taken from the activity in onCreateView; the adapter and every TrashItem view inflate their
	 * rows with it, so rows can only be built after onCreateView.
	 */
	LayoutInflater inflater;
	PackageManager packageManager;
	NumberProgressBar  progressBar;
	Resources resources;
	/**
	 * Set by the delete dialog's cancel listener and read by CleanThread before each item;
	 * deleteSelected clears it for each new run.
	 */
	boolean cancelled;
	/**
	 * Number of selected items when deleteSelected starts; ProgressUpdater divides by it, and it
	 * is never zero then because deleteSelected returns early on zero.
	 */
	int totalCount=0;
	/**
	 * One field for three dialogs: the load spinner, the scan dialog and the delete dialog.
	 * Whichever was assigned last is the one that showScanResult and CleanFinisher dismiss.
	 */
	public AlertDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView=(RelativeLayout)inflater.inflate(R.layout.zzz_trash_main,container,false);
		this.inflater=LayoutInflater.from(getActivity());
		packageManager=getActivity().getPackageManager();
		resources=getResources();
		expandableList=rootView.findViewById(R.id.expandableListView);
		Button button=rootView.findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) {
				startScan();
			}
		});
		button=rootView.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				deleteSelected();
			}
		});
		
		// Tapping a file opens an info dialog with its name, path, detail and size, with buttons
		// to open or delete that single file.
		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(final ExpandableListView parent, View v, final int groupPosition, final int childPosition,
					long id) 
			{
				final TrashItem item=adapter.getChild(groupPosition, childPosition);
				View view=TrashFragment.this.inflater.inflate(R.layout.zzz_trash_dialog_info,null);
				TextView textView=view.findViewById(R.id.textView1);
				textView.setText(getString(R.string.trash_dialog_path,item.name,item.path,item.detail,FormatUtils.formatFileSize(item.size)));
				new AlertDialog.Builder(getActivity()).setView(view).setNegativeButton(R.string.trash_dialog_view, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						ApkInstaller.INSTANCE.openFile(getActivity(),item.path);
						
					}
				}).setPositiveButton(R.string.trash_dialog_delete, new DialogInterface.OnClickListener() {


					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal, the size update and the collapse-expand refresh run only when
						// deleteFile returns true; a failed delete leaves the row in place.
						if(deleteFile(item.path)){
							 adapter.groupItems[groupPosition].remove(childPosition);
							 adapter.updateGroupSize(groupPosition);
							 parent.collapseGroup(groupPosition);
							 parent.expandGroup(groupPosition);
						}
					}
				}).show();
				return true;
			}
		});
		return rootView;
	}
	/**
	 * Checks each permission in turn and stops at the first one not granted; an empty array counts
	 * as all granted.
	 */
	protected boolean hasPermissions(Activity context,   String[] permissions) {
		boolean denied=false;
		for(int i=0;i<permissions.length;i++){
			denied=context.checkSelfPermission(permissions[i])!= PackageManager.PERMISSION_GRANTED;
			if(denied)break;
		}
		System.out.println(denied);
		return !denied;
	}
	 public void deleteRecursively(File directory) {
	        // Children go first because File.delete removes only an empty directory. A null
	        // listing, which listFiles returns on an I/O error, is skipped, so the later delete of
	        // that directory fails quietly.
	        if (directory.exists()) {
	            if (directory.isDirectory()) {
	                File[] files = directory.listFiles();
	                if(files!=null){
	                    int len = files.length;
	                    if (len > 0) {
	                        for (int i = 0; i < len; i++) {
	                            deleteRecursively(files[i]);
	                        }
	                    }
	                }
	            }
	            // The delete call sits inside this print statement; removing the print would also
	            // remove the deletion.
	            System.out.println(directory.getAbsolutePath()+"   "+ directory.canWrite() +"   "+ directory.canExecute() + "   "+ directory.delete());
	        }

	    }
	 /**
	  * Returns true when a file was deleted or a directory is gone after recursive deletion, and
	  * false when nothing exists at the path. CleanThread calls it off the UI thread for each
	  * selected item.
	  */
	 public boolean deleteFile(String filePath) 
	 {
		 File file=new File(filePath);
		 if(file.exists())
		 {
			 if(file.isFile())
			 {
				 return file.delete();
			 }
			 else
			 {
				 deleteRecursively(file);
				 return !file.exists();
			 }
		 }
		 else return false;
	 }
	 
	 public void deleteSelected()
	{
		 // Counts selected items across all groups; this total is the base of the percentage that
		 // ProgressUpdater shows.
		 totalCount=0;
		 for(int i=0;i<adapter.groupItems.length;i++)
		 {
			 for(int j=adapter.groupItems[i].size()-1;j>=0;j--)
			 {
		 		if (adapter.groupItems[i].get(j).selected)
		 		{
		 			totalCount++;
		 		}
			 }
		 }
		 if (totalCount==0) return;
		 // Cleared so that a cancel from an earlier run does not stop this one at once.
		 cancelled=false;
		 View v=LayoutInflater.from(getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
			progressBar=v.findViewById(R.id.numberbar1);
			progressBar.setSuffix(null);
			String message=getString(R.string.delete)+": ";
			progressBar.setPrefix(message);
			progressDialog = new AlertDialog.Builder(getActivity()).create();
			progressDialog.setView(v);
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling stops CleanThread before its next item and finishes the activity;
			// CleanFinisher then does not run.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try{
					if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
					}
					cancelled=true;
				    getActivity().finish();
					}
					catch(Exception ex){}
				}
			});
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.show();
		 // The thread starts after the dialog and progressBar exist, because ProgressUpdater
		 // writes to progressBar from the first item on.
		 CleanThread cleanThread=new CleanThread(this);
		 cleanThread.start();
	}
	 public void startScan(){
		 // The task is built here on the UI thread, so the ScanHandler its constructor creates
		 // delivers its messages on the UI thread.
		 ScanTask task=new ScanTask(this,getActivity());
		 task.start();
	 }
	 /**
	  * The adapter is created only once storage access is granted. While it stays null, the check
	  * in onStart calls this again.
	  */
	 public void loadTrash(){
		 // While access is missing, this returns false after sending the user to grant it, and
		 // nothing is built.
		 if(checkStoragePermission(getActivity(), 120))
		{
			adapter=new TrashAdapter();
			expandableList.setAdapter(adapter);
			TaskRunner runner=new TaskRunner();
			final ProgressBar bar =new ProgressBar(getActivity());
			// A plain spinner is shown while TaskRunner loads; showScanResult dismisses it when
			// the results arrive.
			progressDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog).create();
			progressDialog.setView(bar);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try{
					if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
					}
					// Cancelling clears the runner's running flag and finishes the activity.
					runner.running=false;
				    getActivity().finish();
					}
					catch(Exception ex){}
				}
			});
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.show();
			runner.execute(this);
	    }
	 }
	 public boolean checkStoragePermission(Activity context,   int requestCode) {
		  boolean ret=true;
		 
		    // From Android 11 on, the app needs all-files access. Without it, this opens the
		    // matching settings page and returns false; onStart calls loadTrash again when the
		    // user comes back, because the adapter is still null.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		    	try{
		    	     if (!Environment.isExternalStorageManager()) {
			            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			            Uri uri = Uri.parse("package:" + context.getPackageName());
			            intent.setData(uri);
			            startActivityForResult(intent, requestCode);
			            return false;
			         } 
		    	     else return ret; 
		    	}
		    	catch (Exception e) {
			        // If that check or the settings screen fails, it falls back to the runtime
			        // request for read and write permission.
			        if ( (!hasPermissions(context, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" }) 
			        		&& (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && 
			        		context.checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) )) {
						context.requestPermissions(new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" }, requestCode);
			            return false;
			        }
			    }
		    	     
		    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        // On Android 6 to 10, the runtime permissions are requested only when both read
		        // and write are denied. With either one granted, or below Android 6, it returns
		        // true.
		        if (!hasPermissions(context, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" }) 
		        		&& (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && 
		        		context.checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) ) {
		        	context.requestPermissions(new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" }, requestCode);
		        	 return false;
		        	}
		        }
		    
		    return ret;
		}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Fills the groups from a finished scan, on the UI thread: both the first load (TaskRunner)
	 * and a rescan (ScanFinisher) end here. Groups are cleared before refilling because scanGroup
	 * appends. The group after the last category gets TaskRunner's file list.
	 */
	public void showScanResult(List<File>[] categories) {
		for(int i=0;i<adapter.groupItems.length;i++){
			adapter.groupItems[i].clear();
			// Group check marks are reset too, so a fresh result starts with no group checked.
			adapter.groupChecked[i]=false;
		}
		for(int i=0;i<categories.length;i++){
			updateGroup(i, categories[i]);
		}
		updateGroup(categories.length, TaskRunner.getFileList());
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	/**
	 * scanGroup appends to the group, so callers clear it first, as showScanResult does. Expanding
	 * then collapsing refreshes the header and leaves the group closed.
	 */
	public void updateGroup(final int groupPosition,List<File> files){
		adapter.scanGroup(groupPosition, files);
		// The refresh goes through runOnUiThread, which runs it at once when the caller is already
		// on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				expandableList.expandGroup(groupPosition);
				expandableList.collapseGroup(groupPosition);
				
			}
		});
		
	}
	@Override
	public void onStart() {
		super.onStart();
		if(adapter==null)loadTrash();
	}
	/**
	 * Holds per-group arrays that share one index, from 0 to 6, in the order of groupNames; the
	 * cases in scanGroup use the same index. Observers are not stored, so notifyDataSetChanged
	 * reaches no view, and rows are refreshed by collapsing and expanding groups instead.
	 */
	public class TrashAdapter extends BaseExpandableListAdapter{
		/**
		 * Items of each group; scanGroup appends to these lists, while CleanThread and the item
		 * delete dialog remove from them.
		 */
		List<TrashItem>[] groupItems;
		private String[] groupNames;
		private long[] groupSizes;
		boolean[] groupChecked;
		public TrashAdapter()
		{
			groupNames=new String[] {
					getString(R.string.trash_system),
					getString(R.string.systemcleaner_emptydirectory),
					getString(R.string.systemcleaner_emptyfile),
					getString(R.string.systemcleaner_apk),
					getString(R.string.systemcleaner_thumbnail),
					getString(R.string.systemcleaner_audio),
					getString(R.string.systemcleaner_download) };
			
			groupSizes=new long[groupNames.length];
			
			// -1 marks a group that has not been scanned yet
			for(int i=0;i<groupSizes.length;i++){
				groupSizes[i]=-1;
			}
			groupItems=new ArrayList[groupNames.length];
			for(int i=0;i<groupItems.length;i++){
				groupItems[i]=new ArrayList<>();
			}
			groupChecked=new boolean[groupNames.length];
			
			
		}
		/**
		 * Stops at the first unselected item and marks the group unchecked; a group whose items
		 * are all selected, or that has no items, ends up checked. For example, three items with
		 * the second one unselected give false after two checks.
		 */
		public void updateGroupChecked(int groupPosition) {
			for(int i=0;i<groupItems[groupPosition].size();i++){
				if(!groupItems[groupPosition].get(i).selected){
					groupChecked[groupPosition]=false;
					return;
				}
			}
			groupChecked[groupPosition]=true;
			
		}
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public TrashItem getChild(int groupPosition, int childPosition) {

			// Out-of-range positions return null; getChildView then fails on that null and falls
			// back to a hidden, empty TextView.
			try{
				return groupItems[groupPosition].get(childPosition);
			}
			catch(Exception e){return null;}

		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {

			try{
				return getChild( groupPosition, childPosition).createChildView(groupPosition);
			}

			catch(Exception e){ TextView nullView = new TextView(getContext());
				nullView.setVisibility(View.GONE); return nullView;}
		}


		@Override
		public int getChildrenCount(int groupPosition) {

			return groupItems[groupPosition]==null?0: groupItems[groupPosition].size();
		}

		@Override
		public String getGroup(int groupPosition) {
			return groupNames[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return groupNames.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
								 ViewGroup parent) {
			// A new row is inflated on every call, so no listener from an earlier row is reused.
			convertView=inflater.inflate(R.layout.zzz_trash_item, null);
			TextView textView=convertView.findViewById(R.id.textView1);
			textView.setText(getGroup(groupPosition));
			CheckBox checkBox=convertView.findViewById(R.id.checkBox1);
			// Count and size appear only once the group has been scanned, and the check state is
			// restored only for groups that have items.
			if(groupSizes[groupPosition]!=-1)
			{
				textView=convertView.findViewById(R.id.textView2);
				textView.setText(getChildrenCount(groupPosition)+"/"+FormatUtils.formatFileSize(groupSizes[groupPosition]));
				if(getChildrenCount(groupPosition)>0)
				{
					checkBox.setChecked(groupChecked[groupPosition]);
				}
			}
			checkBox.setFocusable(false);
			// The listener is attached after setChecked, so restoring the saved state does not
			// fire it and reselect every item.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					groupChecked[groupPosition]=isChecked;
					for(int i=0;i<groupItems[groupPosition].size();i++){
						groupItems[groupPosition].get(i).selected=isChecked;
					}
					// Both branches return the group to its current state while forcing its rows
					// to redraw with the new check marks.
					if(isExpanded)
					{
						expandableList.collapseGroup(groupPosition);
				    	expandableList.expandGroup(groupPosition);
					}
					else
					{
						expandableList.expandGroup(groupPosition);
						expandableList.collapseGroup(groupPosition);
					}

				}
			});

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {

		}

		@Override
		public void onGroupExpanded(int groupPosition) {

		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {


		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		/**
		 * Appends one TrashItem per accepted file and adds its size to the group total, which
		 * first resets to 0 and so marks the group as scanned. Group 0 takes only files that are
		 * writable but not executable, group 1 only directories whose listing is empty, and the
		 * other groups take every file. An exception stops the group part way and keeps what was
		 * already added.
		 */
		public void scanGroup(int groupIndex,List<File> files) {
			try {
				groupSizes[groupIndex] = 0;
				switch (groupIndex) {
					case 0:
						for (File f : files) {
							if (!f.canExecute() && f.canWrite()) {
								// The second argument is the item's kind, which loadIcon and
								// createChildView use to choose the icon and the layout.
								TrashItem item = new TrashItem(f, 4);
								groupItems[groupIndex].add(item);
								groupSizes[groupIndex] += item.size;
							}
						}
						break;
					case 1:
						for (File f : files) {
							File[] listFiles = f.listFiles();
							if (listFiles != null && listFiles.length < 1) {
								TrashItem item = new TrashItem(f, 10);
								groupItems[groupIndex].add(item);
								groupSizes[groupIndex] += item.size;
							}
						}
						break;
					case 2:
						for (File f : files) {
							TrashItem item = new TrashItem(f, 9);
							groupItems[groupIndex].add(item);
							groupSizes[groupIndex] += item.size;
						}
						break;
					case 3:
						for (File f : files) {
							// The one-argument constructor reads the file as a package archive to
							// fill in the label and the install state.
							TrashItem item = new TrashItem(f);
							groupItems[groupIndex].add(item);
							groupSizes[groupIndex] += item.size;
						}
						break;
					case 4:
						for (File f : files) {
							TrashItem item = new TrashItem(f, 6);
							groupItems[groupIndex].add(item);
							groupSizes[groupIndex] += item.size;
						}
						break;
					case 5:
						for (File f : files) {
							TrashItem item = new TrashItem(f, 2);
							groupItems[groupIndex].add(item);
							groupSizes[groupIndex] += item.size;
						}
						break;

					case 6:
						for (File f : files) {
							TrashItem item = new TrashItem(f, 8);
							groupItems[groupIndex].add(item);
							groupSizes[groupIndex] += item.size;
						}
						break;
				}
			}
			catch(Exception e){}
		
		}
		/**
		 * Recomputes a group's size from its remaining items after removals; on an exception the
		 * previous size is kept.
		 */
		public void updateGroupSize(int groupPosition){
			long size=0;
			try{
			for(int i=groupItems[groupPosition].size()-1;i>=0;i--){
				size+=groupItems[groupPosition].get(i).size;
			}
			groupSizes[groupPosition]=size;
			}
			catch(Exception ex){}
		}
	}

	/**
	 * One file row: its path, name, size and date are read once at construction, and selected
	 * holds the checkbox state that CleanThread reads when deleting.
	 */
	public class TrashItem
	{
		Bitmap icon;
		ApplicationInfo appInfo;
		String name;
		String detail;
		boolean selected=false;
		File file;
		// Decides how the item is displayed and which icon it gets
		int kind;
		String path;
		long size;

		public TrashItem(File file,int kind) {
			this.file=file;
			this.kind=kind;
			path=file.getAbsolutePath();
			name=file.getName();
			size=file.length();
			detail=FormatUtils.formatDate(file.lastModified());
		}

		/**
		 * Fixes kind at 7 and reads the archive's package info; the label and versionName become
		 * the name. detail says whether the installed version is older or not. If the package is
		 * not installed, the lookup throws and detail gets the no-install text, as it does for any
		 * other failure, such as an unreadable archive.
		 */
		public TrashItem(File file) {
			this(file,7);
			try{
				PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(path,PackageManager.GET_UNINSTALLED_PACKAGES);
				appInfo= pkgInfo.applicationInfo;
				// Pointing both source paths at the archive lets loadLabel and the icon lookup
				// read resources from it.
				appInfo.publicSourceDir = appInfo.sourceDir = path;
				name = appInfo.loadLabel(packageManager).toString()+"("+pkgInfo.versionName+")";
				if (packageManager.getPackageInfo(appInfo.packageName, 0).versionCode < pkgInfo.versionCode) {
					detail = getString(R.string.trash_apk_upgrade);

				} else {
					detail = getString(R.string.trash_apk_installed);
				}


			}
			catch(Exception e){
				detail= getString(R.string.trash_apk_no_install);
			}
			if(name==null)name="Unkown";

		}
		public View createChildView(int groupPosition)
		{
			View v = inflater.inflate(R.layout.zzz_trash_child_item,null);
			ImageView imageView=v.findViewById(R.id.imageView1);
			TextView textView=v.findViewById(R.id.textView1);
			// Kind 6 rows show a large icon and the full path on several lines, and hide the
			// detail line; other rows show the name and the detail.
			if (kind==6){
				imageView.setLayoutParams(new LinearLayout.LayoutParams(FormatUtils.getLargeIconSize(getActivity()),FormatUtils.getLargeIconSize(getActivity())));
				textView.setSingleLine(false);
				textView.setText(this.path);
				textView=v.findViewById(R.id.textView2);
				textView.setVisibility(View.GONE);
			}
			else {
				textView.setText(this.name);
				textView = v.findViewById(R.id.textView2);
				textView.setText(this.detail);

			}
			loadIcon(imageView);
			textView=v.findViewById(R.id.textView3);
			textView.setText(FormatUtils.formatFileSize(this.size));
			CheckBox checkBox=v.findViewById(R.id.checkBox1);
			checkBox.setChecked(this.selected);
			checkBox.setFocusable(false);
			// Tapping the size text toggles the checkbox, which fires the listener below.
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
			// Attached after setChecked, so the restored state does not fire it. A change updates
			// the item and its group's check mark, then collapses and expands the group to redraw
			// the header.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					TrashItem.this.selected=isChecked;
					adapter.updateGroupChecked(groupPosition);
					 expandableList.collapseGroup(groupPosition);
					 expandableList.expandGroup(groupPosition);
					 
				}
			});
			return v;
		}
		/**
		 * Computed bitmaps are cached in icon, so kinds 5 and 7 and the default icon are decoded
		 * at most once while icon is non-null. Kinds 8, 10, 4, 9 and 2 set the image and return
		 * without caching, and kind 6 hands the path to the image loader.
		 */
		public  void loadIcon(ImageView imageView)
		{
			try{


				if(icon==null)
				{
					switch (kind)
					{
						case 8:
							FileIconHelper.INSTANCE.setFileIcon(getActivity(),getActivity().getPackageManager(), getResources(),file, imageView);
							return;

						case 5:
							try{
								icon = BitmapUtils.drawableToBitmap(appInfo.loadIcon(packageManager), FormatUtils.getSmallIconSize(getActivity())); }catch (Exception ex){}
							imageView.setImageBitmap(icon);
							break;
						case 7:
							try {icon = BitmapUtils.drawableToBitmap(packageManager.getApplicationIcon(appInfo), FormatUtils.getSmallIconSize(getActivity())); }catch (Exception e){
								System.out.println(e.getMessage());}
							imageView.setImageBitmap(icon);
							break;
						case 10:
							imageView.setImageResource(R.drawable.kk);
							return ;
						case 4:
						case 9:
							imageView.setImageResource(R.drawable.filemanager_text);
							return;
						case 2:
							imageView.setImageResource(R.drawable.pop_ringtone);
							return;
						case 6:
							ImageLoaderHelper.displayImage(getActivity(), "file:///" + path, imageView);
					}
					// Any other kind, or a failed app icon lookup, falls back to the default icon.
					if (icon == null && kind != 6) {
						icon = BitmapFactory.decodeResource(resources, R.drawable.default_icon);
					}
				}
				// Kind 6 is skipped so that the image loader's result is not overwritten.
				if(kind!=6)
				{
					imageView.setImageBitmap(icon);
				}
			}
			catch(Exception ex){}
		}
	}

}
