/*
 * Shows how space on a storage volume is used. A background indexer scans the volume into a
 * database, and each directory's entries are then listed in a grid with their size, file count and
 * share of the volume's total space, largest first. onActivityCreated reads the "path" argument,
 * sets up the grid and, when not restoring, calls startStorageScan, whose onFinished loads the
 * scan root. loadDirectory refills the shared items list off the UI thread, and updateAdapter
 * hands it to the adapter. In multi-select mode the checked positions collect in
 * selectedPositions, and the delete action removes those files and their LIST rows on a worker
 * thread before reloading the folder named in the title.
 */
package app.storage

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.app2sd.FileIconHelper
import app.filebrowser.BackgroundTask
import app.filebrowser.FileIndexer
import com.pelsaza.paid.R
import com.tools.tools.ApkInstaller
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.ItemAdapter
import com.tools.tools.StoragePermissionHelper
import com.tools.tools.ViewProvider
import java.io.File
import java.util.Collections

/**
 * Needs a "path" argument, and onCreateView must have set the views before onActivityCreated uses
 * them.
 */
class StorageAnalysisFragment : Fragment() {

    /**
     * One grid row. All values are computed once in a constructor, and percent divides by the
     * fragment's totalSpace, so rows must be built after onActivityCreated has set it.
     */
    inner class FileItem : ViewProvider {

        val file: File
        val name: String
        val size: Long
        val count: String
        val percent: Float
        val percentText: String

        constructor(itemFile: File) {
            file = itemFile
            name = itemFile.name
            size = itemFile.length()
            // A plain file counts as one entry, so its count column reads "1" next to the folder
            // counts.
            count = "1"
            // A 536,870,912-byte file on a 68,719,476,736-byte volume gives 536870912 × 100 /
            // 68719476736 = 0.78125 percent.
            percent = size * 100f / totalSpace
            percentText = BitmapUtils.formatProportion(percent)
        }

        /**
         * totalSize is the summed size of the indexed files below the folder and fileCount is their
         * count, both from the LIST query.
         */
        constructor(itemFile: File, totalSize: Long, fileCount: String) {
            file = itemFile
            name = itemFile.name
            size = totalSize
            count = fileCount
            percent = (size) * 100f / (totalSpace)
            percentText = BitmapUtils.formatProportion(percent)
        }

        override fun createView(): View {
            // The layout is inflated without a parent, with the activity as context.
            val view = View.inflate(activity, R.layout.pop_item_i_2t_3t, null)
            view.setBackgroundColor(
                DeviceSettings.getThemeColor(
                    activity,
                    R.attr.color_item_background
                )
            )
            FileIconHelper.setFileIcon(
                activity!!,
                packageManager,
                appResources,
                file,
                view.findViewById<ImageView>(R.id.imageView1)
            )
            view.findViewById<TextView>(R.id.textView1).text = name
            view.findViewById<TextView>(R.id.textView11).text =
                BitmapUtils.formatSize(size)
            view.findViewById<TextView>(R.id.textView2).text = percentText
            view.findViewById<TextView>(R.id.textView3).text = count
            val barFrame = view.findViewById<View>(R.id.framelayout)
            val bar = view.findViewById<View>(R.id.linearLayout)
            bar.setBackgroundColor(
                DeviceSettings.getThemeColor(
                    activity,
                    R.attr.color_highlightColor
                )
            )
            // setBackgroundResource replaces the background color set above with the resource the
            // theme attribute resolves to.
            view.setBackgroundResource(
                DeviceSettings.getThemeColor(
                    activity,
                    R.attr.reference_selector
                )
            )
            // Bar width reflects the item's share of the total space
            bar.post {
                // post runs after layout, so barFrame.width is the measured width. For example, a
                // 400 px frame and a percent of 25 give a 100 px bar.
                bar.setLayoutParams(
                    FrameLayout.LayoutParams(
                        ((barFrame.width * percent / 100)).toInt(),
                        bar.height
                    )
                )
            }

            return view
        }
    }

    lateinit var layout: LinearLayout
    lateinit var progressText: TextView
    lateinit var progress: View
    lateinit var gridView: GridView
    lateinit var adapter: ItemAdapter
    /**
     * Size in bytes of the volume holding storageFile, used as the denominator of every row's
     * percent.
     */
    var totalSpace: Long = 0
    /**
     * Assigned in startStorageScan. loadDirectory and deleteFile both open its database, so they
     * fail with an uninitialized lateinit until the scan has been started.
     */
    lateinit var loadingThread: FileIndexer
    lateinit var storageFile: File
    /**
     * Cleared and refilled by each loadDirectory task and then handed to the adapter.
     */
    lateinit var items: MutableList<FileItem>
    lateinit var packageManager: PackageManager
    lateinit var appResources: android.content.res.Resources
    /**
     * Path of the directory last loaded, set when a load starts. navigateToParent compares it with
     * storageFile to detect the root.
     */
    var currentPath: String? = null
    lateinit var titleView: TextView
    lateinit var progressDialog: ProgressDialog
    /**
     * Grid positions checked in the current action mode, in the order they were checked.
     */
    val selectedPositions: MutableList<Int> = mutableListOf()
    /**
     * Incremented by every deleteFile call that gets past its deletion step, including each nested
     * entry, and shown in the progress message.
     */
    var deletedCount: Int = 0
    /**
     * Kept so that onDestroy can dismiss the dialog if it is still showing.
     */
    var deleteDialog: AlertDialog? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        items = ArrayList()
        // The !! throws if the fragment was created without arguments.
        currentPath = arguments!!.getString("path")
        println(currentPath)
        storageFile = File(currentPath!!)
        packageManager = activity!!.packageManager
        appResources = getResources()
        totalSpace = storageFile.totalSpace
        adapter = ItemAdapter(activity)
        gridView.setAdapter(adapter)
        // A folder is loaded in place; a file's path goes to ApkInstaller.openFile.
        gridView.setOnItemClickListener { parent, view, position, id ->
            val item = adapter.getItem(position) as FileItem
            if (item.file.isDirectory) {
                loadDirectory(item.file)
            } else {
                ApkInstaller.openFile(activity!!, item.file.path)
            }
        }
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
        gridView.setMultiChoiceModeListener(object : AbsListView.MultiChoiceModeListener {
            override fun onItemCheckedStateChanged(
                actionMode: ActionMode,
                position: Int,
                id: Long,
                checked: Boolean
            ) {
                if (checked) {
                    selectedPositions.add(position)
                } else {
                    // On a MutableList<Int>, remove(position) removes the value position, not the
                    // element at index position, so the unchecked position itself is dropped.
                    selectedPositions.remove(position)
                }
                // The title shows the checked count over the total, for example "3/20".
                actionMode.setTitle(selectedPositions.size.toString() + "/" + adapter.getCount())
            }

            override fun onActionItemClicked(
                actionMode: ActionMode,
                menuItem: MenuItem
            ): Boolean {
                // The only menu item is the delete entry added in onCreateActionMode with
                // Menu.NONE, which is 0, as its order.
                val order = menuItem.getOrder()
                if (order == 0) {
                    // Builds the confirmation text with each selected name followed by a blank
                    // line.
                    var message = "\n"
                    for (index in 0 until selectedPositions.size) {
                        message =
                            message + (adapter.getItem(selectedPositions.get(index)) as FileItem).name + "\n\n"
                    }
                    deleteDialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.filemanager_delecttip)
                        .setMessage(message)
                        .setPositiveButton(
                            android.R.string.yes
                        ) { dialogInterface, i ->
                            progressDialog = ProgressDialog(activity)
                            progressDialog.setMessage(getString(R.string.wait))
                            progressDialog.setIndeterminate(false)
                            progressDialog.show()
                            deletedCount = 0
                            // Deletion runs off the UI thread. An exception on one entry is
                            // swallowed, so the remaining selections are still tried.
                            Thread {
                                for (index in 0 until selectedPositions.size) {
                                    try {
                                        val file =
                                            adapter.getItem(selectedPositions.get(index)) as FileItem
                                        // If getStorageFile returns null for an entry, the loop
                                        // stops and the remaining selections are left in place.
                                        StoragePermissionHelper.getStorageFile(
                                            activity,
                                            file.file.getAbsolutePath()
                                        )
                                            ?: break
                                        deleteFile(file.file)
                                    } catch (e: Exception) {
                                    }
                                }
                                progressDialog.cancel()
                                activity!!.runOnUiThread {
                                    // Each position is taken off selectedPositions before it is
                                    // unchecked, so the loop ends even when the action mode has
                                    // closed and unchecking no longer fires the callback.
                                    while (selectedPositions.size > 0) {
                                        gridView.setItemChecked(selectedPositions.removeAt(0), false)
                                    }
                                    // Reloads the directory whose path the title shows, which the
                                    // last load set to currentPath.
                                    loadDirectory(File(titleView.getText().toString()))
                                }
                            }
                                .start()
                        }
                        .setNegativeButton(
                            android.R.string.no
                        ) { dialogInterface, i -> }
                        .show()
                    return true
                }
                return false
            }

            // Hides the pop_title view while selecting, starts with an empty selection and adds
            // the single delete item.
            override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                activity!!.findViewById<View>(R.id.pop_title).visibility = View.GONE
                gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
                selectedPositions.clear()
                menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.delete)
                    .setIcon(android.R.drawable.ic_menu_delete)
                return true
            }

            override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                // Returning false tells the framework the menu was not changed.
                return false
            }

            override fun onDestroyActionMode(actionMode: ActionMode) {
                activity!!.findViewById<View>(R.id.pop_title).visibility = View.VISIBLE
            }
        })
        // The scan runs only on a fresh start and not when the fragment is restored from saved
        // state.
        if (savedInstanceState == null) {
            startStorageScan()
        } else {
            fragmentManager!!.executePendingTransactions()
        }

    }

    /**
     * Every result is forwarded to StoragePermissionHelper, including the one from the
     * all-files-access screen opened with code 110.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        StoragePermissionHelper.handleTreeResult(activity, requestCode, resultCode, data)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View {
        layout = inflater.inflate(R.layout.pop_storage_analysis, group, false) as LinearLayout
        layout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background))
        progressText = layout.findViewById(R.id.progressText)
        progress = layout.findViewById(R.id.progressBar)
        gridView = layout.findViewById(R.id.gridView)
        // The title view belongs to the activity's layout, not to this fragment's.
        titleView = activity!!.findViewById(R.id.title)
        return layout
    }

    /**
     * Lists the direct children of directory. Files take their own length, and each folder takes
     * the summed size and count of the LIST rows below it. onPreExecute switches the screen to
     * progress, doInBackground fills items, and onPostExecute sorts and publishes them.
     */
    fun loadDirectory(directory: File) {
        object : BackgroundTask() {
            /**
             * Set when the work starts and cleared when updateProgress fails. onPostExecute
             * publishes only while it is still true.
             */
            private var running = false

            override fun doInBackground() {
                running = true
                val database = loadingThread.openDatabase(activity)
                items.clear()
                val files = directory.listFiles()
                if (files != null) {
                    // This is each entry's share of the progress. With 8 entries each adds 12.5,
                    // so the last entry (i = 7) shows 87%.
                    val percent: Float = 100f / (files.size)
                    var i = 0
                    while (i < files.size && running) {
                        // Unreadable entries are left out of the list, and they skip the progress
                        // update.
                        if (files.get(i).canRead()) {
                            if (files.get(i).isFile) {
                                items.add(FileItem(files.get(i)))
                            } else {
                                // Total size and file count of indexed entries below this folder
                                val cursor = database.query(
                                    "LIST",
                                    arrayOf("sum(_size)", "count(_size)"),
                                    "_data like ?",
                                    arrayOf(files.get(i).absolutePath + "/%"),
                                    null,
                                    null,
                                    null
                                )
                                // An aggregate query without GROUP BY returns a single row, so
                                // folders with no indexed files are still listed, with count "0".
                                if (cursor!!.count == 1) {
                                    cursor.moveToFirst()
                                    val totalSize = cursor.getLong(0)
                                    val fileCount = cursor.getString(1)
                                    items.add(FileItem(files.get(i), totalSize, fileCount))
                                }
                                cursor.close()
                            }
                            updateProgress((i * percent).toInt())
                        }
                        i++
                    }
                    database.close()
                }
            }

            override fun onPostExecute() {
                if (running) {
                    // Largest items first
                    Collections.sort(items) { first, second ->
                        if (first.size > second.size) -1 else if (first.size < second.size) 1 else 0
                    }
                    updateAdapter()
                }
            }

            override fun onPreExecute() {
                // Recorded before any work, so currentPath and the title already point at the new
                // directory while it loads.
                currentPath = directory.absolutePath
                activity!!.runOnUiThread {
                    progress.visibility = View.VISIBLE
                    gridView.visibility = View.GONE
                    layout.findViewById<View>(R.id.linearLayout).visibility = View.VISIBLE
                    titleView.setText(currentPath)
                    progressText.setText("0%")
                }
            }

            /**
             * When the activity is gone, activity!! throws. The catch then clears running, which
             * ends the loop and stops the results from being published.
             */
            fun updateProgress(percent: Int) {
                try {
                    activity!!.runOnUiThread {
                        progressText.setText(percent.toString() + "%")
                    }
                } catch (e: Exception) {
                    running = false
                }
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (deleteDialog != null && deleteDialog!!.isShowing) {
            deleteDialog!!.dismiss()
        }
    }

    /**
     * Asks for storage access first, then starts the indexer. When indexing finishes, the scan
     * root is loaded.
     */
    fun startStorageScan() {
        requestStoragePermission(activity!!, 110)
        if (activity == null) return
        loadingThread = object : FileIndexer(activity, storageFile) {
            // Number of MediaStore entries per percent point, set in onStarted. It stays 0 if the
            // query fails or finds fewer than 100 entries, and then no percentage is shown.
            private var perPercent = 0
            override fun onFinished() {
                loadDirectory(storageFile)
            }

            override fun onProgress(count: Int) {
                try {
                    activity!!.runOnUiThread {
                        if (perPercent > 0) {
                            // With 25,000 MediaStore entries, perPercent is 250, so a count of
                            // 5,000 shows 20%. The value is capped at 99, so the text never reads
                            // 100% from this path.
                            var percent = count / perPercent
                            if (percent >= 100) {
                                percent = 99
                            }
                            progressText.setText(percent.toString() + "%")
                        }
                    }
                } catch (e: Exception) {
                    // Clears the indexer's running flag when the UI can no longer be reached.
                    running = false
                }
            }


            override fun onStarted() {
                try {
                    // Counts all entries in external MediaStore files to estimate how many the
                    // indexer will visit.
                    val contentUri = MediaStore.Files.getContentUri("external")
                    val cursor = activity!!.getContentResolver().query(
                        contentUri,
                        arrayOf("count(*)"),
                        null,
                        null,
                        null
                    )
                    if (cursor!!.getCount() == 1) {
                        cursor.moveToFirst()
                        perPercent = cursor.getInt(0) / 100
                    }
                    cursor.close()
                } catch (e: Exception) {
                }
            }
        }
        loadingThread.start()
    }

    /**
     * Checks the permissions from last to first and stops at the first one denied. Returns true
     * only when every permission is granted, and true for an empty array.
     */
    protected fun hasPermissions(activity: Activity, permissions: Array<String>): Boolean {
        var denied = false
        var i = permissions.size - 1
        do {
            if (i < 0) {
                System.out.println(denied)
                return !denied
            }
            if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                denied = true
            }
            i--
        } while (!denied)
        System.out.println(denied)
        return !denied

    }

    /**
     * On Android 11 and later, opens the all-files-access settings screen unless access is already
     * held, and falls back to a runtime request if that throws. On Android 6 to 10, makes the
     * runtime request. Older versions do nothing.
     */
    fun requestStoragePermission(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                if (!Environment.isExternalStorageManager()) {
                    val intent =
                        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.setData(Uri.parse("package:" + activity.getPackageName()))
                    startActivityForResult(intent, requestCode)
                }
            } catch (e: java.lang.Exception) {
                // The runtime request is made only when both storage permissions are denied.
                if (!hasPermissions(
                        activity,
                        arrayOf(
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"
                        )
                    ) && activity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && activity.checkCallingOrSelfPermission(
                        "android.permission.READ_EXTERNAL_STORAGE"
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    activity.requestPermissions(
                        arrayOf(
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"
                        ),
                        requestCode
                    )
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(
                activity,
                arrayOf(
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE"
                )
            ) && activity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && activity.checkCallingOrSelfPermission(
                "android.permission.READ_EXTERNAL_STORAGE"
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(
                arrayOf(
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE"
                ),
                requestCode
            )
        }
    }

    /**
     * Deletes depth first, so a folder's children are removed before the folder itself. Each
     * entry's LIST row goes before the entry, and any exception is swallowed for that entry.
     */
    fun deleteFile(file: File) {
        try {
            if (file.exists() && file.isDirectory()) {
                val listFiles = file.listFiles()
                if (listFiles != null) {
                    val length = listFiles.size
                    // The length check keeps the do-while from reading index 0 of an empty array.
                    if (length > 0) {
                        var i = 0
                        do {
                            deleteFile(listFiles[i])
                            i++
                        } while (i < length)
                    }
                    val target = StoragePermissionHelper.getStorageFile(
                        activity,
                        file.absolutePath
                    )
                    if (target != null && target.canDelete()) {
                        println(target.path())
                        val database = loadingThread.openDatabase(activity)
                        // Only the row with this exact path is removed; rows for the entries below
                        // it are removed by the recursive calls.
                        database.delete(
                            "LIST",
                            "_data = ?",
                            arrayOf<String>(file.absolutePath)
                        )
                        database.close()
                        target.delete()
                    }
                }
            } else {
                val target = StoragePermissionHelper.getStorageFile(
                    activity,
                    file.absolutePath
                )
                if (target != null && target.canDelete()) {
                    println(target.path())
                    val database = loadingThread.openDatabase(activity)
                    database.delete(
                        "LIST",
                        "_data = ?",
                        arrayOf<String>(file.absolutePath)
                    )
                    database.close()
                    target.delete()
                }
            }
            // A folder holding 3 files adds 4 here: one per file and one for the folder.
            deletedCount = deletedCount + 1
            activity!!.runOnUiThread {
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage("(" + deletedCount + ")" + getString(R.string.wait))
                }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Runs on the UI thread because it is called from the background task's onPostExecute.
     */
    fun updateAdapter() {
        activity!!.runOnUiThread {
            adapter.setItems(items)
            progress.visibility = View.GONE
            gridView.visibility = View.VISIBLE
        }
    }

    /**
     * Returns false at the scan root so the caller can handle back itself. Otherwise it cuts the
     * last segment, for example ".../DCIM/Camera" to ".../DCIM", and loads that.
     */
    fun navigateToParent(): Boolean {
        if (currentPath == storageFile.absolutePath) {
            return false
        }
        val lastSlash = currentPath!!.lastIndexOf("/")
        val parentPath = currentPath!!.substring(0, lastSlash)
        loadDirectory(File(parentPath))
        return true
    }
}
