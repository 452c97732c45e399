/*
 * Lists the user-installed apps in a grid, marks the ones whose current version already has an APK
 * in the backup folder, and copies the checked apps' APKs into that folder. createView must run
 * before reload, because loading uses the package manager, inflater and adapter that createView
 * sets. reload scans the backup folder and builds and sorts AppItems on a worker thread, then
 * posts the list to the handler, which swaps it into items and refills the adapter with backed-up
 * apps last. The backup button posts to the same handler, which shows a progress dialog and starts
 * a copying thread that reports back when it is done.
 */
package app.backup

import android.app.ProgressDialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import com.pelsaza.paid.R
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.StoragePermissionHelper
import java.io.File
import java.text.Collator
import java.util.Collections
import java.util.Locale

class AppBackupController(val fragment: AppBackupFragment?) {
    var items: MutableList<AppItem> = ArrayList()
    /**
     * Each entry is a package name with its version code appended, such as "com.example.app" and
     * 12 giving "com.example.app12". AppItem builds the same key to detect an existing backup. The
     * list also serves as the lock that keeps reloads from overlapping.
     */
    val backedUpKeys: MutableList<String> = ArrayList()
    /**
     * Icon edge length in pixels, passed to the bitmap conversion in loadIcon. Reading it
     * dereferences the fragment, so construction requires a non-null fragment.
     */
    val iconSize = fragment!!.resources.getDimensionPixelSize(R.dimen.size_30)
    lateinit var gridView: GridView
    lateinit var layoutInflater: LayoutInflater
    lateinit var progressBar: LinearLayout
    lateinit var adapter: AppListAdapter
    lateinit var packageManager: PackageManager
    var progressDialog: ProgressDialog? = null
    lateinit var layout: View
    /**
     * Tracks which label the check-all button shows. setupButtons resets it to false whenever the
     * buttons are rebuilt.
     */
    var selectAll: Boolean = false

    // Messages: 0 = list loaded, 1 = loading, 4 = back up the checked apps, -1 = backup finished
    val handler: Handler = object : Handler() {
        override fun handleMessage(m: Message) {
            when (m.what) {
                1 -> {
                    gridView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                0 -> {
                    // The loader thread's list, already sorted, takes the place of items here on
                    // the UI thread (a copy still running keeps the list it iterates). Backed-up
                    // apps then end up last, each group still in sort order.
                    @Suppress("UNCHECKED_CAST")
                    items = m.obj as MutableList<AppItem>
                    adapter.moveBackedUpToEnd()
                    gridView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                4 -> {
                    // Only checked items count. With none checked, no dialog opens and no copy
                    // thread starts.
                    var count = 0
                    for (item in items) {
                        if (item.checked) {
                            count++
                        }
                    }
                    if (count != 0) {
                        progressDialog = ProgressDialog(fragment!!.activity).apply {
                            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                            setTitle(R.string.wait)
                            isIndeterminate = false
                            setCancelable(false)
                            // The bar's maximum is the number of checked apps, and copyFiles
                            // advances it by one per checked app whether or not its copy
                            // succeeded.
                            max = count
                            show()
                        }
                        // The copy runs off the UI thread and is handed this handler, so its final
                        // -1 message returns here.
                        Thread { copyFiles(this) }.start()
                    }
                }
                -1 ->
                    if (fragment != null && fragment.activity != null) {
                        val activity = fragment.activity!!
                        // The dialog is cancelled only while the activity is still around and not
                        // finishing, so a finished backup does not touch a closing window.
                        if (!activity.isFinishing && progressDialog != null) {
                            progressDialog!!.cancel()
                        }
                    }
            }
        }
    }

    private fun copyFiles(handler: Handler) {
        val activity = fragment!!.activity
        // When the storage helper returns no folder, nothing is copied, but the -1 message is
        // still sent so the dialog closes.
        val backupFolder = StoragePermissionHelper.getStorageFile(activity, fragment.backupPath)
        if (backupFolder != null) {
            var progress = 0
            var copied = false
            for (item in items) {
                if (item.checked) {
                    try {
                        // The destination is named from the label and version code. For example,
                        // label "Foo 1.2" and version code 12 give "Foo 1.2_12", created with the
                        // APK MIME type.
                        val destFile = backupFolder.createFile("application/vnd.android.package-archive", item.label + "_" + item.version)
                        val srcFile = DocumentFile.fromFile(File(item.sourcePath))
                        // An exception for one app is swallowed, so the loop moves on to the next
                        // checked app.
                        if (copyFile(fragment.activity!!, srcFile, destFile)) copied = true
                    } catch (ignored: Exception) {
                    }
                    progressDialog!!.progress = ++progress
                }
            }
            // The tabs are refreshed only when at least one copy succeeded.
            if (copied) {
                refreshFragment()
            }
        }
        handler.sendEmptyMessage(-1)
    }

    fun refreshFragment() {
        fragment!!.refreshTabs()
    }

    fun reload() {
        Thread {
            // One reload at a time, since each fills backedUpKeys. The new list is built here and
            // handed to the UI thread, which swaps it in.
            synchronized(backedUpKeys) {
                // The backup scan must come first, because each AppItem's constructor looks up
                // backedUpKeys to set its backup status.
                scanBackupDir()
                val loaded = loadInstalledApps()
                // The sort mode comes from the "sort" preference, which onSortMenuItemClick
                // writes; 0 is the default.
                adapter.sortBy(loaded, fragment!!.prefs.getInt("sort", 0))
                handler.obtainMessage(0, loaded).sendToTarget()
            }
        }.start()
    }

    fun loadInstalledApps(): MutableList<AppItem> {
        val loaded = ArrayList<AppItem>()
        try {
            val packages = packageManager.getInstalledPackages(0)
            for (packageInfo in packages) {
                // Apps with the system flag are left out, so only user-installed packages appear.
                // If the package query throws, the list built so far is returned.
                if ((packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                    loaded.add(AppItem(packageInfo))
                }
            }
        } catch (ignored: Exception) {
        }
        return loaded
    }

    fun scanBackupDir() {
        try {
            backedUpKeys.clear()
            val backupPath = fragment!!.backupPath!!
            val file = File(backupPath)
            // A missing folder is created both directly and through the storage helper. The method
            // then returns with backedUpKeys left empty, since a new folder holds no backups.
            if (!file.exists() || !file.isDirectory) {
                file.mkdirs()
                // Create the backup folder inside its parent through the storage helper
                val relativePath = fragment.backupPath!!.substring(backupPath.lastIndexOf('/') + 1)
                val parentPath = fragment.backupPath!!.substring(0, backupPath.lastIndexOf('/'))
                StoragePermissionHelper.getStorageFile(fragment.activity, parentPath)?.createDirectory(relativePath)
                return
            }
            val listFile = file.listFiles()
            if (listFile != null) {
                for (f in listFile) {
                    if (f != null) {
                        try {
                            if (f.isFile) {
                                val fileName = f.name
                                // Every file whose name ends in "apk" is parsed as a package
                                // archive. If parsing yields null, the !! throws, the inner catch
                                // skips that file, and the scan continues.
                                if (fileName.endsWith("apk")) {
                                    val path = f.path
                                    val packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_UNINSTALLED_PACKAGES)!!
                                    val appInfo = packageInfo.applicationInfo
                                    appInfo.sourceDir = path
                                    appInfo.publicSourceDir = path
                                    backedUpKeys.add(appInfo.packageName + packageInfo.versionCode.toString())
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    fun createView(): View {
        packageManager = fragment!!.activity!!.packageManager
        layoutInflater = LayoutInflater.from(fragment.activity)
        layout = layoutInflater.inflate(R.layout.appbackup_main, null)
        progressBar = layout.findViewById<LinearLayout>(R.id.progressBar)
        gridView = layout.findViewById<GridView>(R.id.gridView)
        adapter = AppListAdapter(fragment.activity!!)
        gridView.adapter = adapter
        // One column per 350 pixels of screen width, so a 1080-pixel screen gives 3 columns;
        // anything narrower than 350 still gets 1.
        var numCols = BitmapUtils.getScreenWidth(fragment.activity) / 350
        if (numCols < 1) {
            numCols = 1
        }
        gridView.numColumns = numCols
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) }
        setupButtons()
        return layout
    }

    fun setupButtons() {
        layout.findViewById<View>(R.id.linearLayout).visibility = View.VISIBLE
        layout.findViewById<View>(R.id.linearLayout).setBackgroundColor(
            DeviceSettings.getThemeColor(fragment!!.activity, R.attr.color_buttonbar)
        )
        val buttons = arrayOf<Button>(
            layout.findViewById<Button>(R.id.button1),
            layout.findViewById<Button>(R.id.button2),
            layout.findViewById<Button>(R.id.button3),
        )
        buttons[0].setText(R.string.appbackup_backup)
        buttons[0].setOnClickListener { v -> onBackupClick(v) }
        buttons[1].setText(R.string.installer_Sort)
        buttons[1].setOnClickListener { v -> onSortClick(v) }
        selectAll = false
        buttons[2].setText(R.string.checkall)
        buttons[2].setOnClickListener { v -> onCheckAllClick(buttons, v) }
    }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = adapter.getItem(position)!!
        // Toggling the item's current checkbox fires its listener, which copies the new state into
        // checked.
        item.checkBox.isChecked = !item.checkBox.isChecked
    }

    private fun onBackupClick(v: View?) {
        handler.sendEmptyMessage(4)
    }

    private fun onSortClick(v: View?) {
        val activity = fragment!!.activity
        val popupMenu = PopupMenu(activity, v)
        popupMenu.menuInflater.inflate(R.menu.process_s, popupMenu.menu)
        popupMenu.menu.getItem(0).title = fragment.getString(R.string.name)
        popupMenu.menu.getItem(1).title = fragment.getString(R.string.time)
        popupMenu.menu.getItem(2).title = fragment.getString(R.string.size)
        val sortMode = fragment.prefs.getInt("sort", 0)
        // Only modes 0 to 2 have a matching menu entry to mark. Larger stored values leave every
        // entry unmarked instead of indexing past the menu.
        if (sortMode < 3) {
            popupMenu.menu.getItem(sortMode).isChecked = true
        }
        popupMenu.setOnMenuItemClickListener { item -> onSortMenuItemClick(item) }
        popupMenu.show()
    }

    private fun onSortMenuItemClick(item: MenuItem): Boolean {
        // The tapped entry's order value is stored as the sort mode, and the reload that follows
        // re-sorts the list with it.
        fragment!!.prefs.edit().putInt("sort", item.order).commit()
        reload()
        return true
    }

    private fun onCheckAllClick(buttons: Array<Button>, v: View?) {
        selectAll = !selectAll
        for (item in items) {
            // The new state is written to the items rather than the checkboxes, and
            // notifyDataSetChanged then rebuilds the views, whose checkboxes read checked.
            item.checked = selectAll
        }
        adapter.notifyDataSetChanged()
        if (selectAll) {
            buttons[2].setText(R.string.uncheckall)
        } else {
            buttons[2].setText(R.string.checkall)
        }
    }

    inner class AppItem(packageInfo: PackageInfo) {
        private val packageInfo: PackageInfo = packageInfo
        val sourcePath: String
        private val packageName: String
        val label: String
        val size: Long
        val lastModified: Long
        private var icon: Bitmap? = null
        lateinit var details: String
        lateinit var checkBox: CheckBox
        val version: String
        var checked: Boolean
        var backupStatus: String? = null
            private set

        init {
            sourcePath = packageInfo.applicationInfo.publicSourceDir
            this.packageName = packageInfo.packageName
            // The version name is part of the label, so sorting by name compares label and version
            // together.
            label = packageInfo.applicationInfo.loadLabel(packageManager).toString() + " " + packageInfo.versionName
            // Size and time both come from the installed APK file at sourceDir. The time sort puts
            // the most recently modified first.
            size = File(packageInfo.applicationInfo.sourceDir).length()
            lastModified = File(packageInfo.applicationInfo.sourceDir).lastModified()
            version = packageInfo.versionCode.toString()
            checked = false
            // An app counts as backed up only if an APK with the same package name and the same
            // version code was found in the backup folder.
            if (backedUpKeys.contains(this.packageName + version)) {
                backupStatus = fragment!!.getString(R.string.appbackup_hasbackup)
            }
        }

        private fun onCheckChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // The checked field holds the selection that copyFiles and the check-all button read.
            // The checkbox only mirrors it.
            checked = isChecked
            checkBox.invalidate()
        }

        fun createView(): View {
            // If loading the icon failed earlier, icon is still null and loadIcon runs again.
            // Either way it sets details, which this method needs below.
            if (icon == null) {
                loadIcon()
            }
            val v: View = layoutInflater.inflate(R.layout.item_icon_text2v_text_cb, null)
            v.setBackgroundColor(DeviceSettings.getThemeColor(fragment!!.activity, R.attr.color_item_background))
            v.findViewById<ImageView>(R.id.imageView1).setImageBitmap(icon)
            v.findViewById<TextView>(R.id.textView1).text = label
            v.findViewById<TextView>(R.id.textView2).text = details
            v.findViewById<TextView>(R.id.textView3).text = backupStatus
            // A new view and checkbox are made on every call, so checkBox always refers to the
            // item's most recently built view.
            checkBox = v.findViewById(R.id.checkBox1)
            checkBox.isChecked = checked
            checkBox.setOnCheckedChangeListener { buttonView, isChecked -> onCheckChanged(buttonView, isChecked) }
            return v
        }

        fun loadIcon() {
            try {
                icon = BitmapUtils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(packageManager), iconSize)
            } catch (ignored: Exception) {
            }
            // details is assigned outside the try, so it is set even when the icon cannot be
            // loaded.
            details = fragment!!.getString(R.string.size) + ": " + BitmapUtils.formatSize(size) + ", " + fragment.getString(R.string.time) + ": " + BitmapUtils.formatTime(lastModified)
        }
    }

    inner class AppListAdapter(context: Context) : ArrayAdapter<AppItem>(context, android.R.layout.simple_list_item_1) {
        /**
         * Labels are lowercased with the default locale and then compared with the locale's
         * collator, so letter case does not affect the order.
         */
        private fun compareByName(lhs: AppItem, rhs: AppItem): Int = Collator.getInstance().compare(lhs.label.lowercase(Locale.getDefault()), rhs.label.lowercase(Locale.getDefault()))

        /**
         * Ordered newest first: the larger timestamp returns -1 and sorts earlier. Equal times
         * compare as 0.
         */
        private fun compareByTime(lhs: AppItem, rhs: AppItem): Int = if (lhs.lastModified > rhs.lastModified) -1 else if (lhs.lastModified < rhs.lastModified) 1 else 0

        /**
         * Ordered largest first, using the same inverted comparison as compareByTime.
         */
        private fun compareBySize(lhs: AppItem, rhs: AppItem): Int = if (lhs.size > rhs.size) -1 else if (lhs.size < rhs.size) 1 else 0

        fun sortBy(list: MutableList<AppItem>, mode: Int) {
            try {
                // Any mode other than 0 to 2 passes a null comparator. An exception thrown while
                // sorting is swallowed, and the list keeps whatever order it reached.
                val comp: Comparator<AppItem>? = when (mode) {
                    0 -> Comparator { lhs, rhs -> compareByName(lhs, rhs) }
                    1 -> Comparator { lhs, rhs -> compareByTime(lhs, rhs) }
                    2 -> Comparator { lhs, rhs -> compareBySize(lhs, rhs) }
                    else -> null
                }
                Collections.sort<AppItem>(list, comp)
            } catch (ignored: Exception) {
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // convertView is not reused; every call builds a fresh view from the item.
            return item!!.createView()
        }

        // Moves the apps that already have a backup to the end of the list, then refills the adapter
        fun moveBackedUpToEnd() {
            var end = 0
            for (i in items.indices.reversed()) {
                val item = items[i]
                if (item.backupStatus != null) {
                    // Each backed-up item is inserted just before the items already moved, then
                    // removed from index i. Since i is always below the insertion point, the
                    // removal does not shift the new copy. Example: [A, B*, C, D*] becomes [A, C,
                    // B*, D*], so both groups keep their order.
                    items.add(items.size - end, item)
                    items.removeAt(i)
                    end++
                }
            }
            clear()
            for (item in items) {
                add(item)
            }
            // The grid is invalidated rather than just notified, so it rebuilds its views from the
            // refilled adapter.
            notifyDataSetInvalidated()
        }
    }

    companion object {
        // Copies the content of src into dest through the content resolver; false when nothing
        // or only part was copied
        fun copyFile(context: Context, src: DocumentFile, dest: DocumentFile?): Boolean {
            if (dest == null) {
                return false
            }
            try {
                // The mode "wt" opens the destination for writing and truncates it, so an existing
                // file's old bytes do not remain.
                context.contentResolver.openOutputStream(dest.uri, "wt")!!.use { fos ->
                    context.contentResolver.openInputStream(src.uri)!!.use { fis ->
                        val buffer = ByteArray(1024 * 5)
                        // The stream is read in 5120-byte chunks until read returns -1, and each
                        // chunk is written with its actual length.
                        var n = fis.read(buffer)
                        while (n != -1) {
                            fos.write(buffer, 0, n)
                            n = fis.read(buffer)
                        }
                    }
                }
                return true
            } catch (e: Exception) {
                // Any failure, including a null stream hitting !!, is printed and reported as
                // false.
                println("ssssssssss: " + e.message)
                return false
            }
        }
    }
}
