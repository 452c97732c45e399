/*
 * Scans a backup folder for APK files on a worker thread, wraps each one as an ApkItem holding
 * archive metadata and install status, and posts the list to a Handler that sorts it and fills a
 * grid. createView must run before loadApps, because ApkItem, the handler and sortApps all use the
 * pm, layoutInflater, views and adapter it assigns. Check state lives in each ApkItem.checked and
 * is changed by grid taps, row checkboxes and the check-all button. The restore and delete buttons
 * then act on every checked item, and a delete ends by asking the fragment to refresh its tabs.
 */
package app.backup

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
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
import android.widget.TextView

import com.pelsaza.paid.R
import com.tools.tools.ApkInstaller
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.StoragePermissionHelper

import java.io.File
import java.text.Collator
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Locale

class AppRestoreController(val fragment: AppBackupFragment) {
    lateinit var pm: PackageManager
    lateinit var layoutInflater: LayoutInflater
    lateinit var myAdapter: AppListAdapter
    lateinit var gridView: GridView
    lateinit var progressBar: LinearLayout
    var allChecked = false
    lateinit var noApp: TextView
    lateinit var layout: View

    /**
     * Master list, replaced and sorted only inside handleMessage; the adapter holds a separate
     * copy that sortApps rebuilds.
     */
    val apps: MutableList<ApkItem> = ArrayList()

    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller, so
     * message handling and view updates run there, not on the scan thread.
     */
    val handler = object : Handler() {
        override fun handleMessage(m: Message) {
            when (m.what) {
                0 -> {
                    // This runs on the handler's thread with the list that loadApps' worker built,
                    // so swapping it in, sorting and adapter updates all happen there.
                    apps.clear()
                    @Suppress("UNCHECKED_CAST")
                    apps.addAll(m.obj as List<ApkItem>)
                    // The "sort" preference picks the comparator, and a missing preference falls
                    // back to 0, sort by name.
                    myAdapter.sortApps(fragment.prefs.getInt("sort", 0))
                    progressBar.visibility = View.GONE
                    if (apps.size == 0) {
                        noApp.visibility = View.VISIBLE
                        gridView.visibility = View.GONE
                    } else {
                        noApp.visibility = View.GONE
                        gridView.visibility = View.VISIBLE
                    }
                }
                // Hides the grid behind the progress bar.
                1 -> {
                    gridView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }
    /**
     * Pixel size that loadIcon passes on when turning each app icon into a bitmap.
     */
    val iconSize: Int = fragment.resources.getDimensionPixelSize(R.dimen.size_30)

    /**
     * Flipping the row's checkbox fires its listener, which updates checked; this relies on
     * checkBox being bound by the latest rowView for that item.
     */
    private fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val apkItem = myAdapter.getItem(position)!!
        apkItem.checkBox.isChecked = !apkItem.checked
    }

    private fun onCancel(dialog: DialogInterface, which: Int) {}
    /**
     * Starts one install request per checked item, in list order; check marks are not cleared
     * afterwards.
     */
    private fun onRestoreClick(view: View?) {
        for (apkItem in apps) {
            if (apkItem.checked) ApkInstaller.install(fragment.getActivity()!!, apkItem.path)
        }
    }

    /**
     * The break keeps the dialog to a single one no matter how many items are checked; with none
     * checked, nothing is shown.
     */
    private fun onDeleteClick(view: View?) {
        for (apkItem in apps) {
            if (apkItem.checked) {
                AlertDialog.Builder(fragment.getActivity())
                        .setMessage(R.string.confirm_del_file)
                        .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, which: Int -> onConfirmDelete(dialog, which) }
                        .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, which: Int -> onCancel(dialog, which) }
                        .show()
                break
            }
        }
    }

    /**
     * Items whose storage file lookup returns null are skipped, and the fragment refresh runs even
     * if every item was skipped.
     */
    private fun onConfirmDelete(dialog: DialogInterface, which: Int) {
        for (apkItem in apps) {
            if (apkItem.checked) {
                val file = StoragePermissionHelper.getStorageFile(fragment.getActivity(), apkItem.path) ?: continue
                file.execute()
            }
        }
        refreshFragment()
    }

    /**
     * allChecked changes only here and in setupButtons, so the button label names the action its
     * next press will take.
     */
    private fun onCheckAllClick(buttons: Array<Button>, view: View?) {
        allChecked = !allChecked
        for (apkItem in apps) apkItem.checked = allChecked
        myAdapter.notifyDataSetChanged()
        if (allChecked) buttons[2].setText(R.string.uncheckall) else buttons[2].setText(R.string.checkall)
    }

    fun refreshFragment() {
        fragment.refreshTabs()
    }

    inner class AppListAdapter(context: Context) : ArrayAdapter<ApkItem>(context, android.R.layout.simple_list_item_1) {
        /**
         * Labels are lowercased with the default locale and compared by the default-locale
         * Collator.
         */
        private fun compareByName(a: ApkItem, b: ApkItem): Int {
            return Collator.getInstance()
                    .compare(a.label.lowercase(Locale.getDefault()), b.label.lowercase(Locale.getDefault()))
        }

        /**
         * Newest first: modified 200 against 100 returns -1, so the newer item sorts ahead.
         */
        private fun compareByDate(a: ApkItem, b: ApkItem): Int {
            return if (a.modified > b.modified) -1 else if (a.modified < b.modified) 1 else 0
        }

        /**
         * Largest file first, using the same descending scheme as the date comparison.
         */
        private fun compareBySize(a: ApkItem, b: ApkItem): Int {
            return if (a.size > b.size) -1 else if (a.size < b.size) 1 else 0
        }

        /**
         * A sortType other than 0, 1 or 2 leaves the comparator null; any exception from sorting
         * is caught and printed, and the installed-last pass below still runs.
         */
        fun sortApps(sortType: Int) {
            var comparator: Comparator<ApkItem>? = null
            try {
                when (sortType) {
                    0 -> comparator = Comparator { a, b -> compareByName(a, b) }
                    1 -> comparator = Comparator { a, b -> compareByDate(a, b) }
                    2 -> comparator = Comparator { a, b -> compareBySize(a, b) }
                }
                Collections.sort(apps, comparator)
            } catch (e: Exception) {
                println("dddddddddddddddd: " + e.message)
                e.printStackTrace()
            }
            // Move packages that are already installed to the end of the list
            var count = 0
            // Walking backwards and inserting at size minus count keeps the sorted order among
            // moved items. Example [A,B,C] with B installed: at i=1, B is added at index 3, giving
            // [A,B,C,B], then index 1 is removed, giving [A,C,B].
            for (i in apps.indices.reversed()) {
                val apk = apps[i]
                if (apk.status != null) {
                    apps.add(apps.size - count++, apk)
                    apps.removeAt(i)
                }
            }
            // The adapter is refilled from apps, so getItem positions match the sorted master
            // list.
            clear()
            for (apk in apps) add(apk)
            notifyDataSetInvalidated()
        }

        /**
         * A new view is inflated on every call and convertView is ignored. checkBox is rebound to the
         * latest view each time.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val app = getItem(position)!!
            return app.rowView
        }
    }

    /**
     * The constructor throws if the archive cannot be parsed, and scanDirectory catches that and
     * drops the file.
     */
    inner class ApkItem(val path: String) {
        private val packageInfo: PackageInfo
        val label: String
        val size: Long
        lateinit var details: String
        /**
         * Stays null unless the package is found installed, and sortApps uses null to keep the
         * item out of the installed group.
         */
        var status: String? = null
            private set
        val modified: Long
        private var icon: Bitmap? = null
        var checked = false
        lateinit var checkBox: CheckBox
        /**
         * Keeps checked in step with the checkbox that the user touched.
         */
        private fun onCheckChanged(button: CompoundButton?, isChecked: Boolean) {
            checked = isChecked
            checkBox.invalidate()
        }

        val rowView: View
            get() {
                // details is assigned only in loadIcon, and icon starts null, so the first view
                // always sets it. A failed icon load is retried on every view.
                if (icon == null) loadIcon()
                val view = layoutInflater.inflate(R.layout.item_icon_text2v_text_cb, null)
                view.setBackgroundColor(DeviceSettings.getThemeColor(fragment.getActivity(), R.attr.color_item_background))
                val imageView = view.findViewById<ImageView>(R.id.imageView1)
                imageView.setImageBitmap(icon)
                val textView = view.findViewById<TextView>(R.id.textView1)
                textView.text = label
                val textView2 = view.findViewById<TextView>(R.id.textView2)
                textView2.text = details
                val textView3 = view.findViewById<TextView>(R.id.textView3)
                textView3.text = status
                checkBox = view.findViewById(R.id.checkBox1)
                // The state is restored before the listener is attached, so it does not trigger
                // onCheckChanged.
                checkBox.setChecked(checked)
                checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> onCheckChanged(buttonView, isChecked) }
                return view
            }

        /**
         * An icon failure leaves icon null, but details is still set, so rowView always has text
         * to show.
         */
        fun loadIcon() {
            try {
                icon = BitmapUtils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm), iconSize)
            } catch (e: Exception) {
            }
            details = fragment.getString(R.string.size) + ": " +
                    BitmapUtils.formatSize(size) + ", " + fragment.getString(R.string.time) + ": " +
                    BitmapUtils.formatDate(modified)
        }

        init {
            // getPackageArchiveInfo returns null for an unreadable archive, and the !! turns that
            // into the exception that rejects the file.
            packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_UNINSTALLED_PACKAGES)!!
            val applicationInfo = packageInfo.applicationInfo
            // Pointing both source dirs at the archive lets loadLabel and loadIcon read resources
            // from the uninstalled APK.
            applicationInfo.sourceDir = path
            applicationInfo.publicSourceDir = path
            // A null versionName is joined as the text "null".
            label = packageInfo.applicationInfo.loadLabel(pm).toString() + " " + packageInfo.versionName
            val file = File(path)
            size = file.length()
            modified = file.lastModified()
            // getPackageInfo throws when the package is not installed, which leaves status null.
            // Installed versionCode 3 against archive 5 gives upgrade; 5 against 5 or 3 gives
            // installed.
            try {
                val pkgInfo = pm.getPackageInfo(packageInfo.packageName, 0)
                status = if (pkgInfo.versionCode < packageInfo.versionCode) fragment.getString(R.string.installer_upgrade) else fragment.getString(R.string.installer_installed)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * ApkItem parsing runs off the handler's thread; a null backupPath throws on the worker, and
     * then no message is sent.
     */
    fun loadApps() {
        object : Thread() {
            override fun run() {
                val found = ArrayList<ApkItem>()
                val backupPath = fragment.backupPath
                scanDirectory(File(backupPath!!), found)
                handler.obtainMessage(0, found).sendToTarget()
            }
        }.start()
    }

    /**
     * Looks at the folder's own files without descending into subfolders, and matches any name
     * ending in "apk", case-sensitively. An unreadable or missing folder adds nothing.
     */
    fun scanDirectory(dir: File?, found: MutableList<ApkItem>) {
        if (dir == null) return
        val files = dir.listFiles() ?: return
        for (i in files.indices) {
            if (files[i].isFile && files[i].name.endsWith("apk"))
                try {
                    val path = files[i].path
                    val apkItem = ApkItem(path)
                    found.add(apkItem)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
    }

    fun createView(): View {
        layoutInflater = LayoutInflater.from(fragment.getActivity())
        val context = fragment.getActivity()
        pm = context!!.packageManager
        layout = layoutInflater.inflate(R.layout.appbackup_main, null)
        noApp = layout.findViewById(R.id.noapps)
        progressBar = layout.findViewById(R.id.progressBar)
        gridView = layout.findViewById(R.id.gridView)
        myAdapter = AppListAdapter(fragment.getActivity()!!)
        gridView.setAdapter(myAdapter)
        // One column per 350 pixels of screen width, at least one: 1080 gives 3, and 300 gives 0,
        // raised to 1.
        var nColumns = BitmapUtils.getScreenWidth(fragment.getActivity()  )/ 350
        if (nColumns < 1) nColumns = 1
        gridView.setNumColumns(nColumns)
        gridView.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) })
        setupButtons()
        return layout
    }

    fun setupButtons() {
        val buttonBar: View = layout.findViewById(R.id.linearLayout)
        buttonBar.visibility = View.VISIBLE
        buttonBar.setBackgroundColor(DeviceSettings.getThemeColor(fragment.getActivity(), R.attr.color_buttonbar))
        // The order matters, because onCheckAllClick relabels buttons[2].
        val buttons: Array<Button> = arrayOf(layout.findViewById(R.id.button1), layout.findViewById(R.id.button2), layout.findViewById(R.id.button3))
        buttons[0].setText(R.string.appbackup_restore)
        buttons[0].setOnClickListener(View.OnClickListener { view: View -> onRestoreClick(view) })
        buttons[1].setText(R.string.delete)
        buttons[1].setOnClickListener(View.OnClickListener { view: View -> onDeleteClick(view) })
        allChecked = false
        buttons[2].setText(R.string.checkall)
        buttons[2].setOnClickListener(View.OnClickListener { view: View -> onCheckAllClick(buttons, view) })
    }
}
