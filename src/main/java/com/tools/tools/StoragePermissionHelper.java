/*
 * Resolves a path to a FileDeleteOperation, using plain file access or a persisted document-tree
 * grant for paths on a secondary volume, and drives the flow that obtains that grant.
 * getStorageFile returns null when such a path has no write grant and schedules showGrantDialog on
 * the UI thread. The dialog's OK opens the system folder picker with request code 10001, and
 * handleTreeResult, called from onActivityResult, persists the chosen tree and cancels the dialog.
 * The static storageWarningDialog is what both steps share.
 */
package com.tools.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.pelsaza.paid.R;
import documents.FileDeleteOperation;

import java.io.File;
import java.util.List;

public class StoragePermissionHelper {

    /**
     * The last warning dialog shown. It keeps a second one from stacking and lets handleTreeResult
     * close it once access is granted.
     */
    private static AlertDialog storageWarningDialog;

    static void showStorageWarning(Activity activity) {
        showGrantDialog(activity);
    }

    /**
     * Get the file instance if any; else return null to let user select a folder.
     */
    @Nullable
    public static FileDeleteOperation getStorageFile(Activity context, String filePath) {
        int sdk = Build.VERSION.SDK_INT;
        // Below API 21 no tree grants are involved, so a plain File wrapper is returned.
        if (sdk < 21) return FileDeleteOperation.fromFile(new File(filePath));
        else {
            String internalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if(filePath.startsWith(internalStoragePath)) return FileDeleteOperation.fromFile(new File(filePath));
            String sdPath = null;
            File[] externalList = context.getExternalCacheDirs();
            // A single cache directory means there is no secondary volume, so the path is treated
            // as a plain file.
            if(externalList.length == 1) return FileDeleteOperation.fromFile(new File(filePath));
            for(int i = 0; i < externalList.length; i++) {
                if(externalList[i]==null) continue;
                String currentPath = externalList[i].getAbsolutePath();
                // Only the last non-primary volume's root is kept in sdPath, e.g.
                // "/storage/<id>/Android/data/pkg/cache" gives "/storage/<id>". The substring in
                // the primary branch is discarded.
                if(currentPath.startsWith(internalStoragePath)) {
                    currentPath.substring(0, currentPath.indexOf("Android/"));
                } else {
                    sdPath = currentPath.substring(0, currentPath.indexOf("/Android/"));
                }
            }
            // Above API 29, even secondary-volume paths are returned as plain files.
            if(sdk>29) return FileDeleteOperation.fromFile(new File(filePath));
            if(sdPath==null) return FileDeleteOperation.fromFile(new File(filePath));
            else if(filePath.startsWith(sdPath)) {
                // The first persisted write grant is used, whichever tree it covers.
                List<UriPermission> persistedPermissions = context.getContentResolver().getPersistedUriPermissions();
                if(persistedPermissions.size() > 0) {
                    for(UriPermission permission : persistedPermissions) {
                        if(permission.isWritePermission()) {
                            // The volume root itself maps to the tree. Otherwise the part after
                            // the root and its separator is walked, e.g.
                            // "/storage/<id>/DCIM/a.jpg" gives "DCIM/a.jpg".
                            if(sdPath.equals(filePath)) return FileDeleteOperation.fromTreeUri(context, permission.getUri());
                            return resolveChildDocument(FileDeleteOperation.fromTreeUri(context, permission.getUri()),
                                    filePath.substring(sdPath.length()+1));
                        }
                    }
                }
                // Skips a second dialog while one is visible. runOnUiThread lets callers on any
                // thread trigger it; the check runs there, after any dialog posted before is shown.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(storageWarningDialog == null || !storageWarningDialog.isShowing()) showStorageWarning(context);
                    }
                });
            }
            else return FileDeleteOperation.fromFile(new File(filePath));
        }
        // Reached only on the no-grant path, after the dialog has been scheduled.
        return null;
    }

    /**
     * Descends one path segment at a time with findFile, starting from the granted tree.
     */
    private static FileDeleteOperation resolveChildDocument(FileDeleteOperation file, String path) {
        String[] paths = path.split("/");
        FileDeleteOperation parent = file;
        // A missing folder on the way gives null, as for a path with no grant.
        for(int i = 0; i < paths.length && parent != null; i++) {
            parent = parent.findFile(paths[i]);
        }
        return parent;
    }

    private static void showGrantDialog(final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.get_p, null);
        // Cancel only dismisses. OK starts the folder picker with request code 10001, which
        // handleTreeResult checks for.
        storageWarningDialog = new AlertDialog.Builder(activity).setTitle(R.string.warning).setView(view).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startActivityForResult(intent, 10001);
            }
        }).show();
    }

    /***
     * This method must be called within the onActivityResult of the calling activity.
     */
    public static boolean handleTreeResult(Activity context, int requestCode, int resultCode, Intent intent) {
        // Acts only on a successful result carrying code 10001. It returns true after persisting
        // read and write access to a writable tree; getStorageFile later finds that persisted
        // grant.
        if(resultCode == Activity.RESULT_OK && requestCode == 10001) {
            Uri uri = intent.getData();
            FileDeleteOperation fileDeleteOperation = FileDeleteOperation.fromTreeUri(context, uri);
            if(fileDeleteOperation!=null && fileDeleteOperation.canWrite()) {
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if(storageWarningDialog != null) {
                    storageWarningDialog.cancel();
                }
                return true;
            }
        }
        return false;
    }
}
