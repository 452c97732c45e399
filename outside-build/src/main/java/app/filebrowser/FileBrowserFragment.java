/*
 * Shows a grid of files, one row per file with its icon, path and size. Tapping a regular file
 * passes it to ApkInstaller.install, and the delete icon removes it after a confirmation dialog.
 * onCreateView builds the view, and the adapter turns the files list into FileItem rows. Display
 * changes go through the handler: message 0 shows the progress view, 1 shows the grid or finishes
 * the activity when no files remain, and 2 deletes one item on a worker thread. The static
 * deleteRecursively is also used by the image fragments in this package.
 */
package app.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaza.paid.R;
import com.tools.tools.DeviceSettings;
import com.tools.tools.StoragePermissionHelper;
import com.tools.tools.ApkInstaller;
import com.tools.tools.BitmapUtils;

import documents.FileDeleteOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.app2sd.FileIconHelper;

public class FileBrowserFragment extends androidx.fragment.app.b_2 {

    /**
     * Works depth first: a directory's entries are handled before the directory itself, so its
     * contents are processed before its own delete operation runs. StoragePermissionHelper turns
     * each path into a FileDeleteOperation, and a null result means that path is skipped without
     * notice. A path that does not exist takes the else branch and is still handed to the helper.
     */
    static public void deleteRecursively(Activity context, File file) {

        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, so that case counts as
            // zero entries and only the directory itself is attempted.
            int count = files == null ? 0 : files.length;
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    deleteRecursively(context, files[i]);
                }
            }
            FileDeleteOperation fileOp = StoragePermissionHelper
                    .getStorageFile(context, file.getAbsolutePath());
            if (fileOp != null)
                fileOp.execute();
        } else {
            FileDeleteOperation fileOp = StoragePermissionHelper
                    .getStorageFile(context, file.getAbsolutePath());
            if (fileOp != null)
                fileOp.execute();
        }
    }

    /**
     * Files shown by this fragment. Message 1 copies them into the adapter and the delete thread
     * removes entries, so the list is touched from both the UI thread and worker threads.
     */
    List<File> files = new ArrayList<File>();
    LayoutInflater inflater;
    LinearLayout rootView;
    GridView gridView;
    FileAdapter adapter;
    Resources resources;

    /**
     * Optional shared list from FileListManager; when it is non-null, deleted files are removed
     * from it as well.
     */
    FileListManager.FileList fileList;
    PackageManager packageManager;
    LinearLayout progressView;

    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    progressView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    break;
                case 1: {
                    // An empty list finishes the host activity instead of showing an empty grid;
                    // otherwise the grid replaces the spinner and the adapter is rebuilt from
                    // files.
                    if (files.size() == 0) {
                        getActivity().finish();
                    } else {
                        progressView.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                        adapter.setFiles(files);
                    }
                }
                break;
                case 2: {
                    // The dialog cannot be cancelled, so the user cannot leave while the delete
                    // thread is running; the thread closes it when done.
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(getString(R.string.wait));
                    dialog.setIndeterminate(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            // msg.obj carries the FileItem set by the confirm button's click
                            // handler.
                            File file = ((FileItem) msg.obj).file;

                            // Removed from the shared list, when there is one, before the files
                            // are deleted from storage.
                            if (fileList != null) fileList.removeFile(file);
                            // The storage delete runs here, off the UI thread, because a large
                            // directory tree can take a while.
                            deleteRecursively(getActivity(), file);
                                // Removing the entry before message 1 is sent means the rebuild
                                // leaves this row out, or finishes the activity if it was the last
                                // one.
                                files.remove(file);
                            handler.sendEmptyMessage(1);

                            dialog.cancel();
                        }
                    }).start();
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FileAdapter(getActivity());
        gridView.setAdapter(adapter);

        FileListManager fm = FileListManager.instance;
        throw new NullPointerException();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        resources = getResources();
        int size180 = resources.getDimensionPixelSize(R.dimen.size_180);
        packageManager = getActivity().getPackageManager();

        rootView = (LinearLayout) inflater.inflate(
                R.layout.systemcleaner_filebrowser_dialog, container, false);
        rootView.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(),
                R.attr.color_background));

        progressView = rootView
                .findViewById(R.id.progressBar);

        gridView = rootView.findViewById(R.id.gridView1);

        // The column count assumes about 350 px per column: a 1080 px screen gives 1080 / 350 = 3
        // columns, and a width under 350 px would give 0, which is raised to 1.
        int width = BitmapUtils.getScreenWidth(getActivity());
        int cols = width / 350;
        if (cols < 1) {
            cols = 1;
        }
        gridView.setNumColumns(cols);

        return rootView;
    }

    /**
     * One grid row for a single file. It uses the fragment's inflater, resources and
     * packageManager, so createView can only work after onCreateView has set them.
     */
    public class FileItem {

        File file;

        String label;

        public FileItem(File file) {
            super();
            this.file = file;

            // The label is HTML: the absolute path followed by the formatted size in a coloured
            // font tag, for example /sdcard/app.apk followed by (2 MB). createView renders it with
            // Html.fromHtml. The size is read once here and does not update if the file changes
            // later.
            label = file.getAbsolutePath()
                    + String.format("<font color=\"#32acd5\">(%s)</font>",
                    BitmapUtils.formatSize(file.length()));
        }

        public View createView() {
            // A new row view is inflated on every call; the adapter's convertView is not reused.
            View view = inflater.inflate(R.layout.item_111, null);
            ImageView ico = view.findViewById(R.id.imageView1);

            view.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(),
                    R.attr.color_item_background));

            FileIconHelper.INSTANCE.setFileIcon(getActivity(), packageManager,
                    resources, file, ico);

            ((TextView) view.findViewById(R.id.textView1)).setText(Html
                    .fromHtml(label));

            view.findViewById(R.id.linearLayout1)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Only regular files go to ApkInstaller; tapping a directory row does
                            // nothing.
                            if (file.isFile()) {
                                ApkInstaller.INSTANCE.install(
                                        getActivity(), file.getPath());
                            }
                        }
                    });

            view.findViewById(R.id.imageView2)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.filemanager_delecttip)
                                    .setMessage(file.getAbsolutePath())
                                    .setPositiveButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // The delete starts by calling handleMessage
                                                    // directly, so the progress dialog is created
                                                    // synchronously inside this click callback on the UI
                                                    // thread.
                                                    Message msg = new Message();
                                                    msg.obj = FileItem.this;
                                                    msg.what = 2;
                                                    handler.handleMessage(msg);
                                                }
                                            })
                                    .setNegativeButton(android.R.string.no,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).show();
                        }
                    });

            return view;
        }
    }

    class FileAdapter extends ArrayAdapter<FileItem> {

        protected FileAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        /**
         * Rebuilds from scratch in reverse order, so the last file in the list shows first: [a, b,
         * c] becomes rows c, b, a.
         */
        public void setFiles(List<File> list) {
            clear();
            for (int i = list.size() - 1; i >= 0; --i) {
                add(new FileItem(list.get(i)));
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItem item = getItem(position);
            return item.createView();
        }
    }
}
