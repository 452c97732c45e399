/*
 * Lists files reported by a media scan and lets the user select and delete them. onStart builds
 * the list adapter and, when storage access is already available, starts a ScanTask; its callbacks
 * add FileEntry rows on the UI thread and drive a progress dialog through ScanHandler. Tapping a
 * row toggles its checkbox, which keeps the selected count on the delete button, and a long press
 * opens the file. Confirming deletion removes the selected files on a worker thread, which reports
 * each removal to a Handler that advances a second progress dialog and shrinks the adapter.
 */
package app.imageclear;

import android.Manifest;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.pelsaza.paid.R;
import com.tools.tools.DeviceSettings;
import com.tools.tools.StoragePermissionHelper;
import com.tools.tools.ApkInstaller;
import com.tools.tools.BitmapUtils;

import app.app2sd.FileIconHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ImageClearFragment extends Fragment {

	GridView gridView;
	Button deleteButton;
	ImageView previewImage;
	public FileAdapter adapter;
	public Activity activity;

	NumberProgressBar progressBar;
	AlertDialog progressDialog;
	public View rootView;
	AnimatorSet animatorSet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// Every activity result goes to the storage helper, including the return from the
			// all-files-access settings page opened in requestStoragePermission; failures are
			// ignored.
			StoragePermissionHelper.handleTreeResult(getActivity(), requestCode, resultCode, intent);
		} catch (Exception ignored) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.imageclear_main, container, false);
		rootView.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(), R.attr.color_background));
		rootView.findViewById(R.id.linearLayout).setBackgroundColor(
				DeviceSettings.getThemeColor(getActivity(), R.attr.color_buttonbar));

		previewImage = rootView.findViewById(R.id.imageView);
		previewImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageClearFragment.this.startAnimation();
			}
		});
		deleteButton = rootView.findViewById(R.id.button1);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only OK deletes. The dialog is not cancelable, so back or outside taps cannot
				// dismiss it, and its window is pinned to the bottom of the screen.
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.confirm_del_file)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								adapter.deleteSelected();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setCancelable(false).show();

				dialog.getWindow().setGravity(Gravity.BOTTOM);

			}
		});

		return rootView;
	}

	/**
	 * Stops at the first permission that is not granted and returns true; an empty list returns
	 * false. checkSelfPermission needs API 23, and both callers only reach it on that level or
	 * higher.
	 */
	public boolean hasMissingPermissions(Activity context, List<String> permissions) {
		boolean missing = false;
		for (int i = 0; i < permissions.size(); i++) {
			if (context.checkSelfPermission(permissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
				missing = true;
				break;
			}
		}
		return missing;
	}

	/**
	 * Each call builds a new ScanTask bound to this fragment and starts it; results arrive through
	 * the task's callbacks.
	 */
	public void startScan() {
		ScanTask task = new ScanTask(this, getActivity(), 2);
		task.start();
	}

	/**
	 * Returns true after starting the animation when the preview is not GONE, so the caller treats
	 * the event as handled; otherwise returns false.
	 */
	public boolean dismissPreviewIfShown() {
		if (previewImage.getVisibility() != View.GONE) {
			ImageClearFragment.this.startAnimation();
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the scan may start now. On Android 11 and up without all-files access
	 * it opens the system settings page for this package, falling back to the runtime read and
	 * write request if that intent cannot be launched. On 6 to 10 it requests the runtime
	 * permissions when any is missing. Below 6 it returns true. A false return means a request is
	 * pending and its answer arrives later in onActivityResult or the activity's permission
	 * callback.
	 */
	public boolean requestStoragePermission(final Activity context, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!Environment.isExternalStorageManager()) {
				try {
					Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
					intent.setData(Uri.parse("package:" + context.getPackageName()));
					startActivityForResult(intent, requestCode);
				} catch (Exception e) {
					String[] permissions = new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE
					};
					if (hasMissingPermissions(context, Arrays.asList(permissions))) {
						context.requestPermissions(permissions, requestCode);
					} else {
						// Fallback path with the runtime permissions already granted, so the scan
						// may proceed.
						return true;
					}
				}
				return false;
			}
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// M
			String[] permissions = new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE
			};
			if (hasMissingPermissions(context, Arrays.asList(permissions))) {
				context.requestPermissions(permissions, requestCode);
			} else {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Prints whether an animator is set, then starts it; with none set this does nothing.
	 */
	public void startAnimation() {
		System.out.println(animatorSet != null);
		if (animatorSet != null)
			animatorSet.start();
	}

	/**
	 * One row of the list. Path and size are read once at construction, so later changes to the
	 * file on disk are not shown; selected mirrors the row checkbox.
	 */
	class FileEntry {

		FileEntry(File f) {
			file = f;
			path = f.getAbsolutePath();
			size = f.length();

		}

		File file;
		String path;
		long size;
		boolean selected = false;
	}

	/**
	 * Adapter for the single-column grid. checkedCount counts selected entries and feeds the
	 * delete button label.
	 */
	class FileAdapter extends ArrayAdapter<FileEntry> {

		int thumbSize;
		Activity activity;

		public FileAdapter(Activity activity) {
			super(activity, android.R.layout.simple_list_item_1);

			this.activity = activity;
			thumbSize = activity.getResources().getDimensionPixelSize(R.dimen.size_6);
		}

		int checkedCount = 0;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, so each row gets
			// fresh listeners.
			View v = View.inflate(getContext(), R.layout.item_bigfiles, null);
			v.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_item_background));
			ImageView thumb = v.findViewById(R.id.imageView1);
			TextView path = v.findViewById(R.id.textView1);
			path.setText(getItem(position).path);
			((TextView) v.findViewById(R.id.textView2)).setText(getString(R.string.size) + ": "
					+ BitmapUtils.formatSize(getItem(position).size));
			final CheckBox checkBox = v.findViewById(R.id.checkBox1);
			// The saved state is applied before the change listener is attached, so restoring it
			// does not alter checkedCount.
			checkBox.setChecked(getItem(position).selected);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap anywhere on the row flips the checkbox, which fires the change
					// listener below.
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					ApkInstaller.INSTANCE.openFile(activity, getItem(position).path);

					return true;
				}
			});
			// Keeps the entry's flag and checkedCount in step; for example, checking two of five
			// rows and then unchecking one labels the button with (1/5).
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					getItem(position).selected = isChecked;
					if (isChecked)
						checkedCount++;
					else
						checkedCount--;
					deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/" + adapter.getCount()
							+ ")");
				}
			});
			FileIconHelper.INSTANCE.setFileIcon(
                    /* context */ activity,
                    /* pm */ activity.getPackageManager(),
                    /* resources */ activity.getResources(),
                    /* file */ getItem(position).file,
                    /* targetView */ thumb
            );
			return v;
		}

		int selectedTotal;

		/**
		 * First counts the selected entries so the progress bar's maximum is known, then deletes
		 * on a background thread that reports to a Handler created on the calling thread.
		 */
		public void deleteSelected() {
			selectedTotal = 0;
			for (int i = getCount() - 1; i >= 0; i--) {
				if (getItem(i).selected) {
					selectedTotal++;
				}
			}

			// -1 opens the progress dialog, -2 closes it, other values are indexes of deleted items
			final Handler handler = new Handler() {

				// A new handler is built for each call, so this count starts at zero for every
				// deletion run.
				int deletedCount = 0;

				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {
					case -1:

						View v = LayoutInflater.from(getActivity()).inflate(R.layout.zzz_trash_progressbar, null);

						progressBar = v.findViewById(R.id.numberbar1);
						progressBar.setMax(selectedTotal);
						progressBar.setPrefix(getString(R.string.tools_imageclear_deleting));
						progressDialog = new AlertDialog.Builder(getActivity()).create();

						progressDialog.setView(v);
						progressDialog.setCanceledOnTouchOutside(false);
						// Cancelling this dialog dismisses it and finishes the hosting activity;
						// exceptions such as a null activity are ignored.
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								try {
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									getActivity().finish();
								} catch (Exception e) {
								}
							}
						});
						// The window background is transparent, so only the inflated layout is
						// drawn.
						progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						progressDialog.show();

						break;
					case -2:
						// Every index sent before -2 has already been removed from the adapter, so
						// the selection count returns to zero.
						progressDialog.dismiss();
						checkedCount = 0;
						deleteButton.setText(getString(R.string.delete) + "(" + checkedCount + "/"
								+ adapter.getCount() + ")");
						break;
					default:
						// msg.what is an index sent by the worker. Indexes arrive from highest to
						// lowest, so removing one never shifts those still pending; with items 0
						// to 4 and 1 and 3 selected, 3 is removed first and then 1.
						deletedCount++;
						adapter.remove(getItem(msg.what));

						progressBar.setSuffix(deletedCount + " / " + selectedTotal);
						progressBar.setProgress(deletedCount);
					}

				}
			};
			// Walks the list backwards, deleting each selected file and posting its index. The
			// result of File.delete is not checked, so the entry leaves the list either way.
			new Thread() {

				@Override
				public void run() {
					super.run();
					handler.sendEmptyMessage(-1);
					for (int i = getCount() - 1; i >= 0; i--) {
						if (getItem(i).selected) {

							new File(getItem(i).path).delete();
							handler.sendEmptyMessage(i);

						}
					}
					// Sent after the loop, so the dialog closes only after every index has been
					// queued.
					handler.sendEmptyMessage(-2);
				}
			}.start();
		}
	}

	/**
	 * Runs on every start, so each return to the screen builds a new adapter and scans again when
	 * access is already granted; 160 is the request code for the permission request.
	 */
	@Override
	public void onStart() {
		super.onStart();

		activity = getActivity();
		gridView = rootView.findViewById(R.id.gridView);
		gridView.setNumColumns(1);
		gridView.setVerticalSpacing(3);
		adapter = new FileAdapter(activity);
		gridView.setAdapter(adapter);
		gridView.setScrollingCacheEnabled(false);
		if (requestStoragePermission(getActivity(), 160)) {
			startScan();
		}

	}
}
