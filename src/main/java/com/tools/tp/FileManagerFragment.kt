/*
 * Browses device storage in a grid, one directory at a time, and lets the user create, search,
 * sort, rename, share, delete, copy and move entries. Creating, deleting and copying go through
 * StoragePermissionHelper storage files, while renaming uses plain File calls. navigateTo hands
 * directory loading to FileListThread. Copy, move, delete and search run on plain threads and
 * report back through the handler's numbered messages, which switch between the loading, empty and
 * list views, update progress and ask about name conflicts. The path label holds the current
 * location, and navigation, refreshes, creation and search all read it back.
 */
package com.tools.tp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.Selection
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import app.backup.AppBackupController
import com.pelsaza.paid.R
import com.tools.tools.ApkInstaller
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.StoragePermissionHelper
import app.filebrowser2.FileChooserDialog
import app.filebrowser2.FileNameFilter
import app.app2sd.FileIconHelper
import java.io.File
import java.text.Collator
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Locale

/**
 * The fragment is the click listener for the search, add and sort buttons. These buttons live in
 * the host activity's layout, not in the fragment's view, so onStart finds them through
 * activityLayout.
 */
class FileManagerFragment : Fragment(), View.OnClickListener {
    lateinit var searchButton: ImageView

    lateinit var addButton: ImageView

    lateinit var sortButton: ImageView

    /**
     * Progress dialog for a running search. A new one is created for each search, and its maximum
     * grows as the file count is taken.
     */
    private var searchDialog: ProgressDialog? = null

    private var pathView: TextView? = null
    private var gridView: GridView? = null

    private var initialNavigation = false
    lateinit var inflater: LayoutInflater

    lateinit var fileAdapter: FileAdapter

    lateinit var prefs: SharedPreferences

    /**
     * Cached entries of the shown directory or of the last search. Sorting reorders this list, not
     * the adapter, and reloadItems copies it into the adapter, so a sort only shows after a
     * reload.
     */
    val items: MutableList<FileItem> = ArrayList()
    /**
     * Grid positions checked in the action mode, in the order they were checked. Every bulk
     * operation resolves its items with fileAdapter.getItem on these positions, so they only point
     * at the right entries while the adapter holds the same list.
     */
    val selected: MutableList<Int> = ArrayList()

    /**
     * frameLayout, progressLayout and emptyView come from the fragment layout in onStart. Handler
     * messages 0 to 2 switch between them: progressLayout while loading, and frameLayout with or
     * without the empty text afterwards.
     */
    lateinit var frameLayout: FrameLayout

    lateinit var progressLayout: LinearLayout

    lateinit var emptyView: TextView

    /**
     * Pixel size of R.dimen.size_6, read in onStart and used as the inner padding of the rename
     * dialog.
     */
    var padding = 0
        private set

    /**
     * Shared by copy, move and delete. Messages 3 and 8 replace it with a new dialog, message 4
     * and the worker threads cancel it, and message 7 writes the running count into it.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Counts entries handled by the current copy, move or delete. Messages 3 and 8 reset it,
     * deleteWithProgress and copyOrMoveFile raise it, and message 7 shows it.
     */
    private var processedCount = 0

    /**
     * rootLayout is this fragment's own view. activityLayout is the host activity's layout, which
     * holds the toolbar and its buttons.
     */
    lateinit var rootLayout: LinearLayout

    lateinit var activityLayout: LinearLayout
    /**
     * The last AlertDialog shown, kept so onDestroyView can dismiss it.
     */
    private var dialog: AlertDialog? = null

    /**
     * Upper limit for navigateUp. onStart replaces this default with the external storage
     * directory or with the "path" argument.
     */
    private var rootPath = "/storage"

    /**
     * Bound to the looper of the thread that creates the fragment, so its messages run there. The
     * codes are: 0 reload the list, 1 no-storage text, 2 loading state for the path in obj, 3
     * start copy or move, 4 close progress, 5 clear checks and refresh, 6 name-conflict dialog, 7
     * progress count, 8 start delete.
     */
    val handler: Handler = object : Handler() {
        @SuppressLint("NewApi")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Copies the cached items into the adapter, then shows either the grid or the
                // empty-directory text depending on the adapter count.
                0 -> {
                    fileAdapter.reloadItems()
                    if (fileAdapter.count > 0) {
                        frameLayout.visibility = View.VISIBLE
                        progressLayout.visibility = View.GONE
                        emptyView.visibility = View.GONE
                    } else {
                        emptyView.setText(R.string.filemanager_emptydirectory)
                        emptyView.visibility = View.VISIBLE
                        frameLayout.visibility = View.VISIBLE
                        progressLayout.visibility = View.GONE
                    }
                }

                // Shows the no-storage tip in place of the list and hides the loading indicator.
                1 -> {
                    emptyView.setText(R.string.file_nosd_tip)
                    emptyView.visibility = View.VISIBLE
                    frameLayout.visibility = View.VISIBLE
                    progressLayout.visibility = View.GONE
                }

                // Sets the path label from obj first, because refreshes, navigateUp and file
                // creation all read the current folder back from this label.
                2 -> {
                    pathView!!.text = msg.obj as String
                    frameLayout.visibility = View.GONE
                    progressLayout.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                }

                // Entry point for copy or move. The bundle carries isCopy and the destination
                // folder under "moveto". The work runs on a new thread, which calls back through
                // this same handler for progress and conflicts.
                3 -> {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setMessage(getString(R.string.wait))
                    progressDialog!!.isIndeterminate = false
                    progressDialog!!.show()
                    val data = msg.data
                    processedCount = 0
                    val isCopy = data.getBoolean("isCopy")
                    val moveTo = data.getString("moveto")
                    val handler = this
                    val r = Runnable { copyFiles(moveTo, isCopy, handler) }
                    val t = Thread(r)
                    t.start()
                }

                4 -> progressDialog?.cancel()
                5 -> {
                    // In the action mode, unchecking a position calls onItemCheckedStateChanged,
                    // which removes that position from selected, so the loop ends once every check
                    // is gone. The current directory is then reloaded so the finished changes
                    // appear.
                    if (Build.VERSION.SDK_INT > 10) {
                        while (selected.size > 0) {
                            gridView!!.setItemChecked(selected[0], false)
                        }
                    }
                    navigateTo(pathView!!.text.toString())
                }

                // Sent by copyOrMoveFile when the target file already exists. targFile is the
                // existing target, file is the source file, source is the top-level selected entry
                // it came from, and moveto is the full target path.
                6 -> {
                    val data = msg.data
                    val isCopy = data.getBoolean("isCopy")
                    val targFile = File(data.getString("targFile")!!)
                    val currentFile = File(data.getString("file")!!)
                    val parent = File(data.getString("source")!!)
                    val moveTo = data.getString("moveto")
                    // Skip does nothing: the source file stays, even on a move, and no refresh
                    // follows.
                    dialog = AlertDialog.Builder(activity)
                            .setTitle(currentFile.name)
                            .setMessage(R.string.filename_is_exists)
                            .setPositiveButton(R.string.filemanager_skip
                            ) { _, _ ->

                            }
                            .setNegativeButton(R.string.filemanager_overwrite
                            ) { _, _ ->
                                val target = StoragePermissionHelper.getStorageFile(activity, targFile.absolutePath)
                                // Overwrite copies the source into the existing target's document.
                                // On a move, the source file is removed only if the copy reported
                                // success, followed by any folders it emptied under the selected
                                // entry.
                                if (target != null) {
                                    val copied = AppBackupController.copyFile(activity!!, DocumentFile.fromFile(currentFile), target.document)
                                    if (!isCopy && copied) {
                                        deleteWithProgress(currentFile)
                                        deleteRecursively(parent)
                                    }
                                    navigateTo(pathView!!.text.toString())
                                }
                            }
                            .setNeutralButton(R.string.rename) { _, _ ->
                                val targetName: String // Target file name.
                                val targetPath: String // Target path

                                // Splits the full target path at its last slash. For
                                // "/b/docs/x.txt" the name is "x.txt" and the folder is "/b/docs".
                                val targetNameStartsAt = moveTo!!.lastIndexOf('/') + 1
                                targetName = moveTo.substring(targetNameStartsAt)
                                targetPath = moveTo.substring(0, moveTo.lastIndexOf('/'))
                                val destStorage = StoragePermissionHelper.getStorageFile(activity, targetPath)
                                if (destStorage != null) {
                                    // Appends a counter after the whole name, extension included,
                                    // and takes the first free one: "x.txt(1)", then "x.txt(2)"
                                    // and so on. Existence is checked with a plain File, while the
                                    // new file is created through the storage helper.
                                    var n = 1
                                    while (true) {
                                        val newFileName = "$targetName($n)"
                                        if (!File("$targetPath/$newFileName").exists()) {
                                            val target = destStorage.createFile("*/*", newFileName)
                                            val copied = AppBackupController.copyFile(activity!!,
                                                    DocumentFile.fromFile(currentFile),
                                                    target)
                                            if (!isCopy && copied) {
                                                // Move. We need to delete everything from source.
                                                deleteWithProgress(currentFile)
                                                // After the file itself is removed, the folders of
                                                // the original selection that it emptied go as well.
                                                deleteRecursively(parent)
                                            }
                                            navigateTo(pathView!!.text.toString())
                                            return@setNeutralButton
                                        }
                                        ++n
                                    }
                                }
                            }
                            .show()
                }

                // Only updates a dialog that is showing. The text becomes the count in parentheses
                // followed by the wait string, for example "(12)" and then that string.
                7 -> if (progressDialog!!.isShowing) {
                    progressDialog!!.setMessage("(" + processedCount + ")" + getString(R.string.wait))
                }

                // Entry point for delete, reached after the user confirms the delete dialog. It
                // resets the count and runs deleteFiles on a new thread.
                8 -> {
                    progressDialog = ProgressDialog(activity)
                    progressDialog!!.setMessage(getString(R.string.wait))
                    progressDialog!!.isIndeterminate = false
                    progressDialog!!.show()
                    processedCount = 0
                    val handler = this
                    val r = Runnable { deleteFiles(handler) }
                    val t = Thread(r)
                    t.start()
                }
            }
        }

        // Runs on the worker thread started by message 3. If the destination folder does not
        // resolve to a storage file, no item is copied and only the refresh follows.
        private fun copyFiles(path: String?, isCopy: Boolean, h: Handler) {
            val storageFile = StoragePermissionHelper.getStorageFile(activity, path)
            if (storageFile != null) {
                for (i in selected.indices) {
                    val item = fileAdapter.getItem(selected[i])
                    // The selected entry is passed both as the top-level source and as the file to
                    // copy, so a later conflict knows which folder tree to clean up after a move.
                    copyOrMoveFile(item!!.file, isCopy, item.file, path)
                    // Each selected item is copied first. On a move, the folders it emptied are then
                    // deleted. File conflicts are resolved later on the UI thread and keep their
                    // source until then.
                    if (!isCopy) { // Move. We need to delete everything from source.
                        deleteRecursively(item.file)
                    }
                }
            }
            progressDialog!!.cancel()
            // Message 5 then clears the checks and reloads the directory on the handler's thread.
            h.sendEmptyMessage(5)
        }

        // Runs on the worker thread started by message 8. Items are deleted in selection order.
        // The loop stops at the first item whose path the storage helper cannot resolve, so that
        // item and all later ones stay in place.
        private fun deleteFiles(h: Handler) {
            for (i in selected.indices) {
                val item = fileAdapter.getItem(selected[i])
                if (StoragePermissionHelper.getStorageFile(activity, item!!.file.absolutePath) != null) {
                    deleteWithProgress(item.file)
                } else break
            }
            progressDialog!!.cancel()
            h.sendEmptyMessage(5)
        }
    }

    /**
     * Represents a File, either a directory or a file. Contains name, type, size and the
     * details string to show. Call #createView() to get a view.
     */
    inner class FileItem(val file: File) {
        val name: String
        var details: String
            private set
        val lastModified: Long
        /**
         * Directories keep 100, and files take FileIconHelper's type for their name. All three
         * sorts place the higher type first.
         */
        var fileType: Int
            private set
        /**
         * Child count for a directory, byte length for a file, or -1 when it could not be read.
         * The size sort and the details line both use it.
         */
        var size: Long
            private set

        /**
         * Inflates a new row on each call and fills in the name, the details and an icon chosen by
         * FileIconHelper. It reads the companion's pm and res, so onStart must have set them
         * first.
         */
        fun createView(): View {
            val view = inflater.inflate(R.layout.item_icon_text2v, null)
            val textView1 = view.findViewById<TextView>(R.id.textView1)
            textView1.text = name
            val textView2 = view.findViewById<TextView>(R.id.textView2)
            textView2.text = details

            // icon
            val icon = view.findViewById<ImageView>(R.id.imageView1)
            FileIconHelper.setFileIcon(activity!!, pm, res, file, icon)
            view.setBackgroundResource(DeviceSettings.getThemeColor(activity, R.attr.reference_selector))
            return view
        }

        /**
         * Reads the file's metadata once, at construction, and never refreshes it, so a changed
         * file needs a new FileItem to show current values.
         */
        init {
            name = file.name
            lastModified = file.lastModified()
            fileType = 100
            size = -1
            if (file.isDirectory) {
                // get count of items.
                if (file.canRead()) {
                    // Readable directories only. listFiles() can still return null for some
                    // readable paths, and then the size stays -1.
                    file.listFiles()?.let { size = it.size.toLong() }
                }
            } else {
                fileType = FileIconHelper.getFileType(name)
                // get size.
                if (file.canRead()) {
                    size = file.length()
                }
            }

            // details line based on state of file/folder
            if (file.isDirectory) {
                // For a directory, the child count fills the child_items_info format, for example
                // 5 children. For a file, BitmapUtils formats the byte size.
                details = String.format(res.getString(R.string.child_items_info), size)
            } else {
                fileType = FileIconHelper.getFileType(name)
                details = res.getString(R.string.size) + ": " + BitmapUtils.formatSize(size)
            }
            // Any entry that could not be read, file or folder, gets the cannot-read text. This
            // replaces the line built above.
            if (size == -1L) {
                details = res.getString(R.string.file_is_cannot_read)
            }
        }
    }

    /**
     * Adapter showing the cached items.
     */
    inner class FileAdapter(context: Context) : ArrayAdapter<FileItem>(context, android.R.layout.simple_list_item_1) {
        /**
         * Sorts the cached items by file type first, then by the chosen sort mode.
         *
         * @param sortMode: 0 == name; 1 == date; 2 == size;
         */
        fun sortItems(sortMode: Int) {
            // A mode outside 0 to 2 leaves comp null. Any exception thrown while sorting is
            // printed and not passed on.
            try {
                var comp: Comparator<FileItem>? = null
                when (sortMode) {
                    0 -> {
                        // The larger fileType comes first, so directories at 100 precede files of
                        // any lower type. Within a type, names are lowercased and compared with
                        // the default Collator, so "apple" sorts before "Banana".
                        comp = Comparator { first, second -> // sort by type then name.
                            if (first.fileType > second.fileType) {
                                -1
                            } else if (first.fileType < second.fileType) {
                                +1
                            } else {
                                val collator = Collator.getInstance()
                                collator.compare(first.name.lowercase(Locale.getDefault()), second.name.lowercase(Locale.getDefault()))
                            }
                        }
                    }

                    1 -> {
                        // Within a type, the newer lastModified comes first. Equal times keep the
                        // order the stable sort found.
                        comp = Comparator { first, second -> // sort by type then date
                            if (first.fileType > second.fileType) {
                                -1
                            } else if (first.fileType < second.fileType) {
                                +1
                            } else if (first.lastModified > second.lastModified) {
                                -1
                            } else if (first.lastModified < second.lastModified) {
                                +1
                            } else {
                                0
                            }
                        }
                    }

                    2 -> {
                        // Within a type, larger sizes come first, and unreadable entries at -1
                        // fall to the end of their type.
                        comp = Comparator { first, second -> // sort by type then size
                            if (first.fileType > second.fileType) {
                                -1
                            } else if (first.fileType < second.fileType) {
                                +1
                            } else if (first.size > second.size) {
                                -1
                            } else if (first.size < second.size) {
                                +1
                            } else {
                                0
                            }
                        }
                    }
                }
                // Sorts the fragment's items list in place, so callers follow it with reloadItems
                // to show the new order.
                Collections.sort(items, comp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Builds a fresh row for every call and never reuses convertView.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            return item!!.createView()
        }

        /**
         * Load cached items into the adapter.
         */
        fun reloadItems() {
            // Replaces the adapter contents with the current items in their present order, then
            // notifies the grid.
            clear()
            for (itm in items) {
                add(itm)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Asks for a name and creates an empty file when file is true, or a folder otherwise, in the
     * folder shown in the path label. Only button2 creates anything, but both buttons close the
     * dialog.
     */
    fun showNewFileDialog(file: Boolean) {
        val dialog = Dialog(activity!!)
        val view = inflater.inflate(R.layout.filemanager_dialog_newfile, null)
        val fileName = view.findViewById<EditText>(R.id.create_filename)
        val onClickListener = View.OnClickListener { v ->
            if (v.id == R.id.button2) {
                // If the name already exists, as a file or as a folder, a toast refuses it before
                // the storage helper is touched.
                val target = pathView!!.text.toString() + "/" + fileName.text
                if (File(target).exists()) {
                    val str = if (file) R.string.filename_is_exists_toast else R.string.foldername_is_exists
                    Toast.makeText(activity, str, Toast.LENGTH_LONG).show()
                } else {
                    if (file) {
                        // Any error while creating the file is ignored, and the refresh below
                        // still runs.
                        try {
                            val targetStorageFile = StoragePermissionHelper.getStorageFile(activity, pathView!!.text.toString())
                            targetStorageFile?.createFile("*/*", fileName.text.toString())
                        } catch (e: Exception) {
                        }
                    } else {
                        val targetStorageFile = StoragePermissionHelper.getStorageFile(activity, pathView!!.text.toString())
                        targetStorageFile?.createDirectory(fileName.text.toString())
                    }
                    navigateTo(pathView!!.text.toString())
                }
            }
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.button1).setOnClickListener(onClickListener)
        view.findViewById<Button>(R.id.button2).setOnClickListener(onClickListener)
        // The default text is the dialog title, selected in full so typing replaces it. The
        // keyboard is forced open once the dialog shows.
        fileName.setText(if (file) R.string.create_new_file
        else R.string.create_new_foler)
        Selection.setSelection(fileName.text, 0, fileName.text.length)
        dialog.setTitle(if (file) R.string.create_new_file
        else R.string.create_new_foler)
        dialog.setContentView(view)
        dialog.show()
        val window = dialog.window
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Deletes depth-first: every child first, then the folder itself, each through the storage
     * helper. Every visited entry, file or folder, raises processedCount and posts message 7, so a
     * folder holding two files counts 3. A folder that cannot be listed stays in place but is
     * still counted.
     */
    fun deleteWithProgress(file: File) {
        if (file.exists() && file.isDirectory) {
            val children = file.listFiles()
            if (children != null) {
                for (f in children) deleteWithProgress(f)
                val storageFile = StoragePermissionHelper.getStorageFile(activity, file.absolutePath)
                storageFile?.delete()
            }
        } else {
            val storageFile = StoragePermissionHelper.getStorageFile(activity, file.absolutePath)
            storageFile?.delete()
        }
        processedCount++
        handler.sendEmptyMessage(7)
    }

    /**
     * Plain files are never touched here. Only directories are walked, and those left empty are
     * deleted through the storage helper. Unlike deleteWithProgress, this does not report progress.
     */
    fun deleteRecursively(file: File) {
        if (file.exists() && file.isDirectory) {
            val children = file.listFiles()
            // listFiles() returns null for a directory that cannot be listed, which is skipped.
            if (children != null) for (f in children) deleteRecursively(f)
            // list() is checked again after the walk, so a folder counts as empty only once its
            // subfolders are gone. A folder that still holds any file stays.
            if (file.list()?.isEmpty() == true) {
                StoragePermissionHelper.getStorageFile(activity, file.absolutePath)?.delete()
            }
        }
    }

    /**
     * Shows the specified directory as the current path and loads its contents on a
     * background thread.
     *
     * @param path
     */
    fun navigateTo(path: String) {
        val file = File(path)
        // When called on the UI thread, runOnUiThread runs the block at once, so message 2 sets
        // the path label and the loading view before the list thread starts. When called from
        // another thread, the block is posted and may run later.
        activity!!.runOnUiThread { val m = Message()
            m.what = 2
            m.obj = path
            handler.handleMessage(m) }
        System.out.println(path == rootPath && !initialNavigation)
        // Loading the directory itself is handed to FileListThread together with this fragment.
        FileListThread(file, this).start()
    }

    /**
     * Go up one level from current path.
     *
     * @return false if the current path is already the root path
     */
    fun navigateUp(): Boolean {
        println(pathView!!.text.toString() + " / " + rootPath)
        // The label is compared as text, so rootPath stops the climb only when the label equals it
        // exactly.
        if (pathView!!.text.toString() == rootPath) {
            return false
        }
        val path = pathView!!.text.toString()
        // Drops the last segment: "/storage/emulated/0/Download" gives "/storage/emulated/0", and
        // a label ending in the search suffix goes back to the searched folder. A one-segment path
        // such as "/data" gives an empty parent, which sends the grid to rootPath.
        val last = path.lastIndexOf("/")
        val parent = path.substring(0, last)
        navigateTo(if (parent.length == 0) rootPath else parent)
        return true
    }

    /**
     * Passes the result to StoragePermissionHelper.handleTreeResult and ignores any exception it
     * throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            StoragePermissionHelper.handleTreeResult(activity, requestCode, resultCode, data)
        } catch (e: Exception) {
        }
    }

    /**
     * Only inflates the layout and keeps the inflater. The child views are looked up later, in
     * onStart. activityLayout is found by id in the host activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        rootLayout = inflater.inflate(R.layout.filemanager_main, container, false) as LinearLayout
        rootLayout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background))
        activityLayout = activity!!.findViewById(R.id.activityLinearLayout)
        return rootLayout
    }

    @SuppressLint("NewApi")
    override fun onDestroyView() {
        // Closes the last dialog and the progress dialog. The selection is unchecked only when no
        // progress dialog was showing.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        } else if (Build.VERSION.SDK_INT > 10) {
            if (selected.size > 0) {
                while (selected.size > 0) gridView!!.setItemChecked(selected[0], false)
            }
        }

        super.onDestroyView()
    }

    /**
     * Opens the file, or navigates into it if it is a directory.
     *
     * @param file
     */
    fun openFile(file: File) {
        // Any unreadable entry, file or folder, only gets a warning. Readable files are passed to
        // ApkInstaller.openFile by path.
        if (!file.canRead()) {
            dialog = AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage(R.string.file_is_cannot_read).setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> }).show()
            return
        }
        if (file.isDirectory) {
            navigateTo(file.path)
        } else {
            ApkInstaller.openFile(activity!!, file.path)
        }
    }

    /**
     * Hides the toolbar in the host layout. onStart shows it again.
     */
    override fun onPause() {
        val linearLayoutToolBar = activityLayout.findViewById<LinearLayout>(R.id.filemanager_toolsbar)
        linearLayoutToolBar.visibility = View.GONE
        super.onPause()
    }

    /**
     * Requests all-files access on Android 11 and above, or the storage permissions on
     * Android 6 to 10.
     */
    fun requestStoragePermission(activity: Activity, requestCode: Int) {
        // On Android 11 and above, missing all-files access opens the system settings page for
        // this package, and the result arrives in onActivityResult with the same requestCode. If
        // starting that page throws, the runtime storage permissions are requested instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 (R) and above
            try {
                if (!Environment.isExternalStorageManager()) {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:" + activity.packageName)
                    startActivityForResult(intent, requestCode)
                }
            } catch (e: Exception) {
                val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                if (!hasStoragePermissions(activity, storagePermissions)) {
                    // Asks only when neither write nor read access is granted. If one of them is
                    // already granted, nothing is requested.
                    if (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(storagePermissions, requestCode)
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            // Android 6 to 10 go straight to the runtime request, using the same rule. Below
            // Android 6 nothing is requested.
            val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (!hasStoragePermissions(activity, storagePermissions)) {
                if (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(storagePermissions, requestCode)
                }
            }
        }
    }

    /**
     * Searches the current folder tree for names matching the entered text. When anything matches,
     * the matches replace the shown items and the path label gets the search suffix.
     */
    fun showSearchDialog() {
        val view = LayoutInflater.from(activity).inflate(R.layout.filemanager_search, null)
        val fileName = view.findViewById<EditText>(R.id.file_search_text)
        var path = pathView!!.text.toString()
        // A search started from a results view searches the folder the results came from:
        // "/a/b/search_results" becomes "/a/b".
        if (path.endsWith(SEARCH_RESULTS_SUFFIX)) {
            path = path.substring(0, path.lastIndexOf("/"))
        }
        view.findViewById<TextView>(R.id.file_search_path).text = path
        val startPath = path
        dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.search)
                .setView(view)
                .setPositiveButton(R.string.search
                ) { _, _ ->
                    val searchText = fileName.text.toString().lowercase(Locale.getDefault())
                    // Empty text closes the dialog without searching. The text is lowercased
                    // before it reaches FileNameFilter.
                    if (searchText != "") {
                        searchDialog = ProgressDialog(activity)
                        searchDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                        searchDialog!!.setTitle(R.string.search)
                        searchDialog!!.isIndeterminate = false
                        searchDialog!!.setCancelable(false)
                        searchDialog!!.show()
                        val searchThread = Thread(object : Runnable {
                            var count = 0
                            val list: MutableList<FileItem> = ArrayList()
                            // First pass: counts every non-directory file below path and raises
                            // the progress maximum as it goes. Folders that cannot be listed add
                            // nothing.
                            fun countFiles(path: String) {
                                val dir = File(path)
                                val children = dir.listFiles()
                                if (children != null) {
                                    for (f in children) {
                                        if (f.isDirectory) {
                                            countFiles(f.path)
                                        } else {
                                            count++
                                            searchDialog!!.max = count
                                        }
                                    }
                                }
                            }

                            // Second pass: collects the matches at this level through
                            // FileNameFilter, then recurses into subfolders and advances the
                            // progress by one for each plain file. Matching folders are both added
                            // and searched. An entry whose FileItem fails to build is skipped.
                            fun searchFiles(dir: File, query: String, matches: MutableList<FileItem>) {
                                System.gc()
                                val list = dir.listFiles(FileNameFilter(query, false))
                                if (list != null && list.size > 0) {
                                    for (f in list) {
                                        if (f != null) {
                                            try {
                                                matches.add(FileItem(f))
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }
                                val children = dir.listFiles()
                                if (children != null && children.size > 0) {
                                    for (f in children) {
                                        if (f.isDirectory) {
                                            searchFiles(f, query, matches)
                                        } else {
                                            searchDialog!!.progress = searchDialog!!.progress + 1
                                        }
                                    }
                                }
                            }

                            // Both passes walk the same tree from startPath, so the progress
                            // reaches its maximum if nothing changes between them.
                            override fun run() {
                                countFiles(startPath)
                                searchFiles(File(startPath), searchText, list)

                                // goes back to ui thread.
                                activity!!.runOnUiThread {
                                    // When nothing matches, the current list and label stay as
                                    // they were and only a toast is shown.
                                    if (list.size > 0) {
                                        var path = pathView!!.text.toString()
                                        if (!path.endsWith(SEARCH_RESULTS_SUFFIX)) {   // We don't want foo/bar/search_results/search_results/search_results
                                            path += SEARCH_RESULTS_SUFFIX
                                        }
                                        pathView!!.text = path

                                        // And put these results in the list.
                                        items.clear()
                                        // The matches replace the cached items and are sorted by
                                        // the saved mode before the adapter reloads.
                                        for (i in list) items.add(i)
                                        fileAdapter.sortItems(prefs.getInt("sort", 0))
                                        fileAdapter.reloadItems()
                                    } else {
                                        Toast.makeText(activity, R.string.search_not_found, Toast.LENGTH_LONG).show()
                                    }
                                }
                                searchDialog!!.cancel()
                            }
                        })
                        searchThread.start()
                    }
                }
                .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ -> }).show()
    }

    /**
     * Lets other code register a dialog so that onDestroyView dismisses it as well.
     */
    fun setDialog(dialog: AlertDialog?) {
        this.dialog = dialog
    }

    @SuppressLint("NewApi")
    override fun onClick(v: View) {
        when (v.id) {
            // Up button. At rootPath the grid stays where it is. Otherwise the last segment is
            // dropped, and an empty result becomes "/": for "/sdcard" the parent is "" and the
            // grid goes to "/".
            R.id.imageView1 -> {
                var path = pathView!!.text.toString()
                if (path != rootPath) {
                    path = path.substring(0, path.lastIndexOf("/"))
                }
                navigateTo(if (path.length == 0) "/" else path)
            }
            R.id.sort -> {
                val pop = PopupMenu(activity, v)
                pop.menuInflater.inflate(R.menu.process_s, pop.menu)
                pop.menu.getItem(0).title = getString(R.string.name)
                pop.menu.getItem(1).title = getString(R.string.time)
                pop.menu.getItem(2).title = getString(R.string.size)
                // The stored mode checks the matching menu entry. A value of 3 or more checks
                // nothing.
                val sortOrder = prefs.getInt("sort", 0)
                if (sortOrder < 3) {
                    pop.menu.getItem(sortOrder).isChecked = true
                }
                // The chosen item's order value is saved as the sort mode, then the cached items
                // are re-sorted and reloaded. commit() writes the preference synchronously.
                pop.setOnMenuItemClickListener { item ->
                    prefs.edit().putInt("sort", item.order).commit()
                    fileAdapter.sortItems(prefs.getInt("sort", 0))
                    fileAdapter.reloadItems()
                    true
                }
                pop.show()
            }
            // Above API 10, a popup offers file or folder. Older versions get a list dialog with
            // the same two choices.
            R.id.add -> if (Build.VERSION.SDK_INT > 10) {
                val pop = PopupMenu(activity, v)
                pop.menu.add(0, 0, 0, R.string.create_new_file)
                pop.menu.add(0, 1, 0, R.string.create_new_foler)
                pop.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        0 -> showNewFileDialog(true)
                        1 -> showNewFileDialog(false)
                    }
                    true
                }
                pop.show()
            } else {
                dialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.select)
                        .setItems(arrayOf(getString(R.string.create_new_file), getString(R.string.create_new_foler))
                        ) { _, which ->
                            when (which) {
                                0 -> showNewFileDialog(true)
                                1 -> showNewFileDialog(false)
                            }
                        }
                        .show()
            }

            R.id.search -> showSearchDialog()
        }
    }

    fun setSelectionMode(mode: Boolean) {
    }

    @SuppressLint("NewApi")
    override fun onStart() {
        super.onStart()
        // These preferences belong to the hosting activity, so the "sort" key is shared by
        // everything using that activity's preferences.
        prefs = activity!!.getPreferences(Context.MODE_PRIVATE)
        // res and pm live in the companion, so every FileItem reads the values set by the last
        // fragment that started. No FileItem can be built before this runs.
        res = resources
        padding = res.getDimensionPixelSize(R.dimen.size_6)
        res.getDimensionPixelSize(R.dimen.size_48)
        pm = activity!!.packageManager
        emptyView = rootLayout.findViewById<TextView>(R.id.file_nosd_tip)
        frameLayout = rootLayout.findViewById<FrameLayout>(R.id.framelayout)
        progressLayout = rootLayout.findViewById<LinearLayout>(R.id.progressBar)
        pathView = rootLayout.findViewById<TextView>(R.id.file_textview01)
        pathView!!.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_item_background))
        fileAdapter = FileAdapter(activity!!)
        gridView = rootLayout.findViewById<GridView>(R.id.gridView1)
        // One column per 160 pixels of screen width, and at least one: a screen 1080 wide gives 6
        // columns.
        var columnCount = BitmapUtils.getScreenWidth(activity) / 160
        if (columnCount < 1) columnCount = 1
        gridView!!.numColumns = columnCount
        gridView!!.adapter = fileAdapter
        gridView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
            val item = fileAdapter.getItem(pos)
            openFile(item!!.file)
        }
        // A long press starts a contextual action mode, in which taps toggle checks. The listener
        // below keeps selected in step with the checks.
        gridView!!.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
        gridView!!.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
            // Hides the host's pop_title while the mode lasts and starts with an empty selection.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                activity!!.findViewById<View>(R.id.pop_title).visibility = View.GONE
                setSelectionMode(true)
                selected.clear()

                // Handles the toolbar image buttons; it is not attached to any view here.
                val onClickListener = View.OnClickListener { v ->
                    when (v.id) {
                        // Delete, copy or move, rename and details here do the same as items 0, 1,
                        // 2 and 4 in onActionItemClicked.
                        R.id.imageView1 -> {
                            var msg = "\n"
                            for (i in selected.indices) {
                                val item = fileAdapter.getItem(selected[i])
                                msg = msg + item!!.name + "\n\n"
                            }
                            dialog = AlertDialog.Builder(activity).setTitle(R.string.filemanager_delecttip).setMessage(msg).setPositiveButton(android.R.string.yes,
                                    DialogInterface.OnClickListener { _, _ -> handler.sendEmptyMessage(8) }).setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { _, _ -> }).show()
                        }

                        R.id.imageView2 -> {
                            val pop = PopupMenu(activity, v)
                            pop.menu.add(0, 0, 0, R.string.filemanager_copyto)
                            pop.menu.add(0, 1, 0, R.string.filemanager_moveto)
                            pop.setOnMenuItemClickListener { item ->
                                val isCopy = item.itemId == 0
                                object : FileChooserDialog(activity, File(pathView!!.text.toString()),
                                        if (isCopy) R.string.filemanager_copyto else R.string.filemanager_moveto) {
                                    override fun onPathSelected(moveto: String) {
                                        val m = Message()
                                        val data = Bundle()
                                        data.putBoolean("isCopy", isCopy)
                                        data.putString("moveto", moveto)
                                        m.what = 3
                                        m.data = data
                                        handler.sendMessage(m)
                                    }
                                }
                                true
                            }
                            pop.show()
                        }

                        R.id.imageView3 -> {
                            val ll = LinearLayout(activity)
                            ll.orientation = LinearLayout.VERTICAL
                            ll.setPadding(padding, padding, padding, padding)
                            val nameFields = arrayOfNulls<EditText>(selected.size)
                            for (i in selected.indices) {
                                val item = fileAdapter.getItem(selected[i])
                                nameFields[i] = EditText(activity)
                                (nameFields[i] as EditText).setText(item!!.name)
                                ll.addView(nameFields[i])
                            }
                            dialog = AlertDialog.Builder(activity).setTitle(R.string.rename).setView(ll).setPositiveButton(android.R.string.ok,
                                    DialogInterface.OnClickListener { _, _ ->
                                        for (i in selected.indices) {
                                            val item = fileAdapter.getItem(selected[i])
                                            val dir = item!!.file.parentFile.path
                                            val name = dir + "/" + (nameFields[i] as EditText).text
                                            val newFile = File(name)
                                            if (newFile.exists()) {
                                                val str = if (newFile.isFile) R.string.filename_is_exists_toast else R.string.foldername_is_exists
                                                Toast.makeText(activity, str, Toast.LENGTH_LONG).show()
                                            } else {
                                                item.file.renameTo(newFile)
                                            }
                                        }
                                        while (selected.size > 0) {
                                            gridView!!.setItemChecked(selected[0], false)
                                        }
                                        navigateTo(pathView!!.text.toString())
                                    }).setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ -> }).show()
                        }

                        R.id.imageView4 -> {
                            var msg = ""
                            for (i in selected.indices) {
                                val item = fileAdapter.getItem(selected[i])
                                msg = msg + "\n" + item!!.name + "\n" +
                                        getString(R.string.file_details_type, getString(if (item.file.isDirectory) R.string.file_details_folder else R.string.file_details_file)) + "\n" +
                                        item.details + "\n" +
                                        getString(R.string.file_details_mod_time, BitmapUtils.formatTime(item.file.lastModified())) + "\n"
                            }
                            dialog = AlertDialog.Builder(activity).setTitle(R.string.file_details_attr).setMessage(msg).setPositiveButton(android.R.string.ok,
                                    DialogInterface.OnClickListener { _, _ -> }).show()
                        }
                    }
                }

                // The item ids 0 to 4 are the keys matched in onActionItemClicked: delete, copy or
                // move, rename, share and details.
                menu.add(0, 0, 0, R.string.delete).setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.add(0, 1, 0, R.string.filemanager_copyto).setIcon(android.R.drawable.ic_menu_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.add(0, 2, 0, R.string.rename).setIcon(android.R.drawable.ic_menu_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.add(0, 3, 0, R.string.filemanager_share).setIcon(android.R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.add(0, 4, 0, R.string.file_details_attr).setIcon(android.R.drawable.ic_menu_info_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                return true
            }

            // Returning false tells the framework that the menu needs no update.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    0 -> {
                        // The confirmation text lists every selected name, separated by blank
                        // lines. Yes posts message 8, and No only closes the dialog.
                        var msg = "\n"
                        for (i in selected.indices) {
                            val item = fileAdapter.getItem(selected[i])
                            msg = msg + item!!.name + "\n\n"
                        }
                        dialog = AlertDialog.Builder(activity).setTitle(R.string.filemanager_delecttip).setMessage(msg).setPositiveButton(android.R.string.yes,
                                DialogInterface.OnClickListener { _, _ -> handler.sendEmptyMessage(8) }).setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { _, _ -> }).show()
                        return true
                    }

                    1 -> {
                        // The copy or move popup is anchored on the host toolbar. Either choice
                        // opens a folder chooser at the current folder. The chosen folder is sent
                        // in message 3, with isCopy true for copy.
                        val pop = PopupMenu(activity, activityLayout.findViewById<View>(R.id.filemanager_toolsbar))
                        pop.menu.add(0, 0, 0, R.string.filemanager_copyto)
                        pop.menu.add(0, 1, 0, R.string.filemanager_moveto)
                        pop.setOnMenuItemClickListener { item ->
                            val isCopy = item.itemId == 0
                            object : FileChooserDialog(activity, File(pathView!!.text.toString()),
                                    if (isCopy) R.string.filemanager_copyto else R.string.filemanager_moveto) {
                                override fun onPathSelected(moveto: String) {
                                    val m = Message()
                                    val data = Bundle()
                                    data.putBoolean("isCopy", isCopy)
                                    data.putString("moveto", moveto)
                                    m.what = 3
                                    m.data = data
                                    handler.sendMessage(m)
                                }
                            }
                            true
                        }
                        pop.show()
                        return true
                    }

                    2 -> {
                        // Builds one text field per selected item, filled with its current name,
                        // in selection order. The OK handler reads the fields back by the same
                        // index.
                        val ll = LinearLayout(activity)
                        ll.orientation = LinearLayout.VERTICAL
                        ll.setPadding(padding, padding, padding, padding)
                        val nameFields = arrayOfNulls<EditText>(selected.size)
                        for (i in selected.indices) {
                            val item = fileAdapter.getItem(selected[i])
                            nameFields[i] = EditText(activity)
                            (nameFields[i] as EditText).setText(item!!.name)
                            ll.addView(nameFields[i])
                        }
                        dialog = AlertDialog.Builder(activity).setTitle(R.string.rename).setView(ll).setPositiveButton(android.R.string.ok,
                                DialogInterface.OnClickListener { _, _ ->
                                    for (i in selected.indices) {
                                        val item = fileAdapter.getItem(selected[i])
                                        // The new name stays in the item's parent folder. If the
                                        // name is taken, a toast appears and that item keeps its
                                        // name, while the other items are still renamed. renameTo
                                        // works on the plain File, not through the storage helper.
                                        val dir = item!!.file.parentFile.path
                                        val name = dir + "/" + (nameFields[i] as EditText).text
                                        val newFile = File(name)
                                        if (newFile.exists()) {
                                            val str = if (newFile.isFile) R.string.filename_is_exists_toast else R.string.foldername_is_exists
                                            Toast.makeText(activity, str, Toast.LENGTH_LONG).show()
                                        } else {
                                            item.file.renameTo(newFile)
                                        }
                                    }
                                    // Each uncheck removes its position from selected through
                                    // onItemCheckedStateChanged, so the loop empties the list
                                    // before the directory is reloaded.
                                    while (selected.size > 0) {
                                        gridView!!.setItemChecked(selected[0], false)
                                    }
                                    navigateTo(pathView!!.text.toString())
                                }).setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ -> }).show()
                        return true
                    }

                    3 -> {
                        val uris = ArrayList<Uri>()
                        print("kdkdkdkdkddkdk")
                        var type = "*/*"
                        var i = 0
                        val size = selected.size
                        while (i < size) {
                            val item = fileAdapter.getItem(selected[i])
                            type = FileIconHelper.getMimeTypes()[FileIconHelper.getFileType(item!!.name)]
                            uris.add(FileProvider.getUriForFile(activity!!, ApkInstaller.AUTHORITY, item.file))
                            ++i
                        }
                        val intent: Intent
                        if (selected.size > 1) {
                            intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                            intent.type = "*/*"
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        } else {
                            intent = Intent(Intent.ACTION_SEND)
                            intent.type = type
                            intent.putExtra(Intent.EXTRA_STREAM, uris[0])
                        }
                        startActivity(intent)
                        return true
                    }

                    4 -> {
                        // Builds one block per item: its name, folder or file kind, the details
                        // line from FileItem, and the modification time formatted by BitmapUtils.
                        var msg = ""
                        for (i in selected.indices) {
                            val item = fileAdapter.getItem(selected[i])
                            msg = msg + "\n" + item!!.name + "\n" +
                                    getString(R.string.file_details_type, getString(if (item.file.isDirectory) R.string.file_details_folder else R.string.file_details_file)) + "\n" +
                                    item.details + "\n" +
                                    getString(R.string.file_details_mod_time, BitmapUtils.formatTime(item.file.lastModified())) + "\n"
                        }
                        dialog = AlertDialog.Builder(activity).setTitle(R.string.file_details_attr).setMessage(msg).setPositiveButton(android.R.string.ok,
                                DialogInterface.OnClickListener { _, _ -> }).show()
                        return true
                    }
                }
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                activity!!.findViewById<View>(R.id.pop_title).visibility = View.VISIBLE
                // The grid clears its checks without telling this listener, so the list goes too.
                selected.clear()
            }

            // A checked position is appended to selected, and an unchecked one is removed by
            // value, not by index. The title shows the checked count over the total, for example
            // "2/15".
            override fun onItemCheckedStateChanged(mode: ActionMode, pos: Int, id: Long, checked: Boolean) {
                if (checked) {
                    selected.add(pos)
                } else {
                    selected.remove(pos)
                }
                mode.title = selected.size.toString() + "/" + fileAdapter.count
            }
        })
        // The search, add and sort buttons sit in the host layout and are routed to onClick.
        searchButton = activityLayout.findViewById<ImageView>(R.id.search)
        addButton = activityLayout.findViewById<ImageView>(R.id.add)
        sortButton = activityLayout.findViewById<ImageView>(R.id.sort)
        searchButton.setOnClickListener(this)
        addButton.setOnClickListener(this)
        sortButton.setOnClickListener(this)
        // Prepared here, but messages 3 and 8 each create their own progress dialog, which
        // replaces this one.
        progressDialog = ProgressDialog(activity)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setTitle(R.string.wait)
        progressDialog!!.isIndeterminate = false
        progressDialog!!.setCancelable(false)
        // A non-empty label means the view kept its text since an earlier start, and that folder
        // is reloaded.
        var path = pathView!!.text.toString()
        initialNavigation = false
        // rootPath is reset to the external storage directory on every start, and replaced by the
        // argument only while the label is still empty.
        rootPath = Environment.getExternalStorageDirectory().absolutePath
        // With no current path, browse the "path" argument, which then also becomes the
        // root path; without that argument, browse the external storage directory.
        if (path.isEmpty()) {
            path = arguments!!.getString("path") ?: rootPath
            if (path !== rootPath) {
                rootPath = path
            }
        }
        // Asked on the first start only, so a user who declined is not sent back on each return.
        if (pathView!!.text.isEmpty()) requestStoragePermission(activity!!, 89)
        navigateTo(if (path.isNotEmpty()) path else rootPath)
        activityLayout.findViewById<LinearLayout>(R.id.filemanager_toolsbar).visibility = View.VISIBLE
    }

    /**
     * True only if every listed permission is granted. The loop stops at the first one that is
     * not, and an empty array gives true.
     */
    protected fun hasStoragePermissions(activity: Activity, permissions: Array<String>): Boolean {
        var have = true
        for (i in permissions.indices) {
            val permissionCheck = activity.checkSelfPermission(permissions[i])
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                have = false
                break
            }
        }
        return have
    }

    /**
     * Copies or moves a file to the specified directory.
     */
    fun copyOrMoveFile(source: File, isCopy: Boolean, file: File, path: String?) {
        // path is the destination folder and source is the top-level selected entry. The recursion
        // passes newFilePath as the destination for each child, so moving "/a/docs" to "/b" copies
        // "/a/docs/x.txt" to "/b/docs/x.txt".
        val newFilePath = "$path/" + file.name
        val newFile = File(newFilePath)
        if (file.isDirectory) {
            val files = file.listFiles()
            // create the target directory if it is missing.
            if (!newFile.exists() || !newFile.isDirectory) {
                val destStorageFile = StoragePermissionHelper.getStorageFile(activity, path)
                destStorageFile?.createDirectory(file.name) // Create dir.
            }
            if (files != null && files.size > 0) {
                for (f in files) {
                    copyOrMoveFile(source, isCopy, f, newFilePath)
                }
            } else if (!isCopy) {
                deleteWithProgress(file)
            }
        } else {
            // Each file raises the count and posts message 7 before it is copied. On a move, the
            // deletes add to the same count.
            processedCount++
            handler.sendEmptyMessage(7)
            if (newFile.exists()) { // ask the user what to do.
                // Copying this file stops here. The bundle lets message 6 finish the job on the
                // handler's thread once the user chooses.
                val m = Message()
                m.what = 6
                val data = Bundle()
                data.putBoolean("isCopy", isCopy)
                data.putString("targFile", newFile.path)
                data.putString("file", file.path)
                data.putString("source", source.path)
                data.putString("moveto", newFilePath)
                m.data = data
                handler.sendMessage(m)
            } else {
                val targFilePath = newFile.absolutePath
                val targetName: String // Target file name.
                val targetPath: String // Target path
                // Splits the target into folder and name so the storage helper can create the file
                // inside the right folder.
                val targetNameStartsAt = targFilePath.lastIndexOf('/') + 1
                targetName = targFilePath.substring(targetNameStartsAt)
                targetPath = targFilePath.substring(0, targFilePath.lastIndexOf('/'))
                val destStorage = StoragePermissionHelper.getStorageFile(activity, targetPath)
                if (destStorage != null) {
                    val target = destStorage.createFile("*/*", targetName)
                    val copied = AppBackupController.copyFile(activity!!,
                            DocumentFile.fromFile(file),
                            target)
                    if (!isCopy && copied) { // Move. The source goes only once its copy is whole.
                        deleteWithProgress(file)
                    }
                }
            }
        }
    }

    /**
     * res and pm are set in onStart and read by every FileItem. SEARCH_RESULTS_SUFFIX marks a path
     * label that shows search results.
     */
    companion object {
        lateinit var res: Resources
        lateinit var pm: PackageManager
        private val SEARCH_RESULTS_SUFFIX = "/search_results"
    }

    init {
        DecimalFormat("0.00")
    }
}
