/*
 * Lets the user browse directories and pick one, reporting the chosen path to the subclass through
 * onPathSelected. navigateTo shows a progress view, lists a directory on a background thread into
 * the shared files and directories lists, and posts message 1 so the handler rebuilds the list on
 * the thread that created the dialog. Tapping a row descends into that directory, and tapping the
 * path label climbs one level or switches to the storage volumes near the root. The buttons create
 * a folder, cancel or confirm, and the path label text serves as the current directory.
 */
package app.filebrowser2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsaza.paid.R;
import com.tools.tools.DeviceSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class FileChooserDialog extends Dialog implements View.OnClickListener {
    Activity activity;
    TextView pathView, emptyTipView;
    ListView fileListView;
    LinearLayout progressView;
    List<File> files = new ArrayList<File>();
    List<File> directories = new ArrayList<File>();
    List<Hashtable<String, Object>> listData = new ArrayList<Hashtable<String, Object>>();
    /**
     * Created with no Looper argument, so it runs on the thread that constructs the dialog;
     * message 0 shows the progress view and message 1 rebuilds the rows.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: {
                progressView.setVisibility(View.VISIBLE);
                fileListView.setVisibility(View.GONE);
                emptyTipView.setVisibility(View.GONE);
                break;
            }
            case 1: {
                try {
                    // Only directories become rows, so row positions match indexes into
                    // directories, which the item click listener relies on.
                    listData.clear();
                    for (int i = 0; i < directories.size(); i++) {
                        Hashtable<String, Object> row = new Hashtable<String, Object>();
                        row.put("key1", R.drawable.pop_file);
                        row.put("key2", directories.get(i).getName());
                        listData.add(row);
                    }
                    // With no subdirectories the adapter is left as it was and the list stays
                    // hidden from message 0.
                    if (listData.size() > 0) {
                        fileAdapter = new SimpleAdapter(activity, listData, R.layout.filemanager_dialog_longclick, new String[] {
                                "key1", "key2" }, new int[] { R.id.imageView1, R.id.textView1 });
                        fileListView.setAdapter(fileAdapter);
                        fileListView.setVisibility(View.VISIBLE);
                    }
                    progressView.setVisibility(View.GONE);
                } catch (Exception ex) {
                    //
                }
                break;
            }
            }
        }
    };
    SimpleAdapter fileAdapter;
    LayoutInflater inflater;
    String rootPath;
    Button newFolderButton, cancelButton, confirmButton;

    public FileChooserDialog(Activity activity, File initPath, int titleStringId) {
        super(activity);

        setContentView(R.layout.backupto_main);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        pathView = findViewById(R.id.file_textview01);
        emptyTipView = findViewById(R.id.file_nosd_tip);
        fileListView = findViewById(R.id.gridView1);
        progressView = findViewById(R.id.progressBar);
        newFolderButton = findViewById(R.id.button1);
        newFolderButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button2);
        cancelButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.button3);
        confirmButton.setOnClickListener(this);
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentPath = pathView.getText().toString();
                // Climbs by cutting at the last slash, e.g. /sdcard/Music/Rock becomes
                // /sdcard/Music, while a top-level path such as /mnt yields an empty parent.
                String parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                if (currentPath.equals(rootPath)) {
                    return;
                } else if (parentPath.equals(rootPath)) {
                    // One level below the root, going up fills directories with whatever
                    // DeviceSettings.getStorageVolumes returns instead of listing a folder, and
                    // hides the new folder and confirm buttons.
                    files.clear();
                    directories.clear();
                    directories = DeviceSettings.getStorageVolumes(activity);
                    System.out.println(directories);
                    pathView.setText(rootPath);
                    handler.sendEmptyMessage(1);
                    newFolderButton.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.GONE);
                } else if (parentPath.length() > 0) {
                    navigateTo(new File(parentPath));
                    // A parent whose last slash is at index 0 or 1, such as /storage, hides new
                    // folder and confirm, with /sdcard as the exception; deeper paths like
                    // /sdcard/Music (last slash at 7) show them.
                    if (parentPath.lastIndexOf("/") <= 1 && !parentPath.equals("/sdcard")) {
                        newFolderButton.setVisibility(View.GONE);
                        confirmButton.setVisibility(View.GONE);
                    } else {
                        newFolderButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty parent falls back to the root path.
                    navigateTo(new File(rootPath));
                    newFolderButton.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.GONE);
                }
            }
        });

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int idx, long arg3) {
                navigateTo(directories.get(idx));
                // The buttons follow the new path label: /storage has its last slash at index 0
                // and hides them, while /storage/emulated has it at 8 and shows them.
                if (pathView.getText().toString().lastIndexOf("/") <= 1) {
                    newFolderButton.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.GONE);
                } else {
                    newFolderButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Must be set before any tap on the path label, whose listener compares against it.
        rootPath = DeviceSettings.getSdCardPath();
        // Construction both lists initPath and shows the dialog, so a subclass only needs to
        // instantiate it.
        navigateTo(initPath);
        setTitle(titleStringId);
        show();
    }

    public void showCreateDialog(final boolean isFile) {
        final Dialog dialog = new Dialog(activity);
        View view = inflater.inflate(R.layout.filemanager_dialog_newfile, null);
        final EditText nameView = view.findViewById(R.id.create_filename);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button2 view confirms; any other click, including button1, just closes
                // the dialog.
                if (v.getId() == R.id.button2) {
                    String folderName = pathView.getText().toString() + "/";
                    String fileName = folderName + nameView.getText().toString();
                    // An existing name shows a toast and creates nothing, and the dialog still
                    // closes.
                    if (new File(fileName).exists()) {
                        Toast.makeText(activity, isFile ? R.string.filename_is_exists_toast : R.string.foldername_is_exists, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        File currentFile = new File(fileName);
                        if (isFile) {
                            try {
                                currentFile.createNewFile();
                            } catch (IOException ex) {
                                //
                            }
                        } else {
                            currentFile.mkdirs();
                        }
                        // Relists the current directory so a new folder appears, since only
                        // folders become rows.
                        navigateTo(new File(folderName));
                    }
                }
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.button1).setOnClickListener(clickListener);
        view.findViewById(R.id.button2).setOnClickListener(clickListener);
        nameView.setText(isFile ? R.string.create_new_file : R.string.create_new_foler);
        Editable editable = nameView.getText();
        // Selecting the whole prefilled default name lets typing replace it directly.
        Selection.setSelection(editable, 0, editable.length());
        dialog.setTitle(isFile ? R.string.create_new_file : R.string.create_new_foler);
        dialog.setContentView(view);
        dialog.show();
        // Show the soft keyboard for the name field
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void navigateTo(final File directory) {
        final String path = directory.getAbsolutePath();
        // The progress view and path label update right away, before the listing starts.
        handler.sendEmptyMessage(0);
        pathView.setText(path);

        // An unreadable directory gets a warning and no listing, although the path label already
        // shows it.
        if (!directory.canRead()) {
            new AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage(R.string.file_is_cannot_read)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            return;
        }

        // List the directory on a background thread, then refresh the list
        new Thread() {
            @Override
            public void run() {
                files.clear();
                directories.clear();
                // This local array shadows the files field, hence the qualified
                // FileChooserDialog.this.files below.
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            directories.add(file);
                        } else {
                            FileChooserDialog.this.files.add(file);
                        }
                    }
                }
                // The views may only be touched on the handler's thread, so the refresh is posted
                // rather than done here.
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.button1: {
            showCreateDialog(false);
            break;
        }
        case R.id.button2: {
            dismiss();
            break;
        }
        case R.id.button3: {
            // The confirmed path is whatever the label shows, which navigateTo sets to the
            // absolute path.
            onPathSelected(pathView.getText().toString());
            dismiss();
            break;
        }
        }
    }

    /**
     * Called with the label path when confirm is pressed, just before the dialog dismisses.
     */
    public abstract void onPathSelected(String selectedPath);

}
