/*
 * Lists the user-installed apps in a grid with a checkbox on each, and lets the user sort them,
 * uninstall them singly or in batches, open them, or view their details. onActivityCreated wires
 * up the grid, the adapter and the buttons, and onResume starts the first load. reloadApps scans
 * the packages on a worker thread and posts the result to a main-thread handler. The handler fills
 * the shared items list and has AppAdapter sort it and copy it into the adapter. Each AppItem
 * builds its own row view and keeps its checked state, so a selection survives re-sorting until
 * the next reload.
 */
package app.app2sd

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.pelsaza.paid.R
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import java.io.File
import java.text.Collator
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Locale

class UninstallFragment : Fragment() {

    lateinit var listView: GridView
    lateinit var packageManager: PackageManager
    lateinit var layout: LinearLayout
    lateinit var progressBar: LinearLayout
    lateinit var adapter: AppAdapter
    lateinit var inflater: LayoutInflater
    lateinit var preferences: SharedPreferences

    var iconSize = 0
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.uninstall_main, container, false) as LinearLayout

        layout.setBackgroundColor(
            DeviceSettings.getThemeColor(requireActivity(), R.attr.color_background)
        )

        layout.findViewById<View>(R.id.linearLayout).setBackgroundColor(
            DeviceSettings.getThemeColor(requireActivity(), R.attr.color_buttonbar)
        )

        // Kept because AppItem.createView inflates its rows with this inflater, outside
        // onCreateView.
        this.inflater = inflater

        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        packageManager = requireActivity().packageManager
        preferences    = requireActivity().getPreferences(Context.MODE_PRIVATE)
        adapter        = AppAdapter(requireActivity())

        listView    = layout.findViewById(R.id.listView1)
        progressBar = layout.findViewById(R.id.progressBar)

        listView.adapter = adapter

        // One column per 350 px of screen width, rounded down. For example, 1080 px gives 3
        // columns, and a 300 px screen gives 0, which is clamped to 1.
        val itemWidth = BitmapUtils.getScreenWidth(requireActivity()) / 350
        val numCols   = if (itemWidth < 1) 1 else itemWidth
        listView.numColumns = numCols

        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position)!!
            // Flipping the checkbox fires the listener set in createView, which writes the new
            // state back to item.checked.
            item.checkBox.isChecked = !item.checked
        }

        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, v, position, _ ->
            val item = adapter.getItem(position)
            val popupMenu = PopupMenu(requireActivity(), v)
            val menu = popupMenu.menu

            // The item ids 0, 1 and 2 chosen here are the cases matched in the click handler
            // below.
            menu.add(0, 0, 0, R.string.uninstall_uninstall)
            menu.add(0, 1, 0, R.string.switchto)
            menu.add(0, 2, 0, R.string.file_details_attr)

            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    0 -> {
                        // Uninstall
                        pendingLoad = true
                        DeviceSettings.uninstallPackage(requireActivity(), item!!.packageName)
                    }
                    1 -> {
                        // Open / switch to
                        try {
                            val launchIntent = packageManager.getLaunchIntentForPackage(item!!.packageName)
                            if (launchIntent != null) {
                                startActivity(launchIntent)
                            }
                        } catch (ex: Exception) {
                            Toast.makeText(
                                requireActivity(),
                                getString(R.string.switchto_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    2 -> {
                        // File details
                        DeviceSettings.openAppDetails(requireActivity(), item!!.packageName)
                    }
                }
                true
            }
            popupMenu.show()
            // The long press is consumed, so no item click follows it to toggle the checkbox.
            true
        }

        // Sort button
        layout.findViewById<Button>(R.id.button1).setOnClickListener { v ->
            if (Build.VERSION.SDK_INT > 10) {
                val popupMenu = PopupMenu(requireActivity(), v)
                popupMenu.menuInflater.inflate(R.menu.process_s, popupMenu.menu)
                popupMenu.menu.getItem(0).title = getString(R.string.name)
                popupMenu.menu.getItem(1).title = getString(R.string.time)
                popupMenu.menu.getItem(2).title = getString(R.string.size)

                // The saved sort mode defaults to 0, which sorts by name. Only modes 0 to 2 match
                // the three retitled menu entries, so a check mark is placed only for those.
                val current = preferences.getInt("sort", 0)
                if (current < 3) {
                    popupMenu.menu.getItem(current).isChecked = true
                }

                popupMenu.setOnMenuItemClickListener { item ->
                    preferences.edit().putInt("sort", item.order).commit()
                    adapter.sort(preferences.getInt("sort", 0))
                    true
                }
                popupMenu.show()
            } else {
                AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.select)
                    .setSingleChoiceItems(
                        arrayOf(getString(R.string.name), getString(R.string.time), getString(R.string.size)),
                        preferences.getInt("sort", 0)
                    ) { _, which ->
                        preferences.edit().putInt("sort", which).commit()
                    }
                    .setNeutralButton(android.R.string.ok) { _, _ ->
                        adapter.sort(preferences.getInt("sort", 0))
                    }
                    .setOnCancelListener {
                        adapter.sort(preferences.getInt("sort", 0))
                    }
                    .show()
            }
        }

        // Uninstall checked button
        layout.findViewById<Button>(R.id.button2).setOnClickListener {
            pendingLoad = true
            // One uninstall request is sent for each checked item. pendingLoad is set before the
            // loop so the list is rebuilt after the user returns.
            for (item in items) {
                if (item.checked) {
                    DeviceSettings.uninstallPackage(requireActivity(), item.packageName)
                }
            }
        }

        // Refresh button
        layout.findViewById<Button>(R.id.button3).setOnClickListener {
            reloadApps()
        }

        iconSize = requireActivity().resources.getDimensionPixelSize(R.dimen.size_30)
    }

    /**
     * Starts true so the first onResume loads the list. Uninstall actions set it again to force
     * one more reload.
     */
    var pendingLoad = true

    override fun onResume() {
        super.onResume()
        if (pendingLoad) {
            pendingLoad = false
            reloadApps()
        }
    }

    val items: MutableList<AppItem> = ArrayList()

    fun reloadApps() {
        listView.visibility    = View.GONE
        progressBar.visibility = View.VISIBLE
        // The package scan runs off the main thread into a fresh list, which the handler swaps
        // into items. The list stays hidden behind the progress bar until then.
        object : Thread() {
            override fun run() {
                handler.obtainMessage(0, loadInstalledApps()).sendToTarget()
            }
        }.start()
    }

    /**
     * Handler() with no looper argument binds to the looper of the thread that builds the
     * fragment. handleMessage therefore runs there and not on the loader thread, so it can touch
     * the views.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(m: Message) {
            // The previous items, along with their checked flags, are replaced in full. The new
            // list is then sorted by the saved mode and shown.
            items.clear()
            items.addAll(m.obj as List<AppItem>)
            adapter.sort(preferences.getInt("sort", 0))
            listView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }
    }

    fun loadInstalledApps(): List<AppItem> {
        val items = ArrayList<AppItem>()
        try {
            // MATCH_UNINSTALLED_PACKAGES also returns packages that were uninstalled but kept
            // their data. Items are built from each package that passes the filter below.
            val packages = packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)
            for (info in packages) {
                // Only packages without FLAG_SYSTEM are listed, so preinstalled system apps never
                // appear.
                if ((info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                    items.add(AppItem(info))
                }
            }
        } catch (ex: Exception) {
            // ignore
        }
        return items
    }

    inner class AppItem(pi: PackageInfo) {
        lateinit var packageName: String
        var label: String = ""
            private set
        var size = 0L
            private set
        var lastModified = 0L
            private set

        private val packageInfo: PackageInfo = pi
        private var icon: Bitmap? = null
        var checked = false
        lateinit var checkBox: CheckBox
        private var summary = ""
        private var location = ""

        /**
         * Size and time come from the length and modification time of the APK at sourceDir. If any
         * step throws, the fields not yet set keep their defaults: an empty label and 0.
         */
        init {
            try {
                packageName  = pi.packageName
                label        = packageInfo.applicationInfo.loadLabel(packageManager).toString()
                val sourceDir = File(packageInfo.applicationInfo.sourceDir)
                size          = sourceDir.length()
                lastModified  = sourceDir.lastModified()
            } catch (ex: Exception) {
                // ignore
            }
        }

        fun createView(): View {
            // The icon, summary and location load here, on the first bind, and not during the
            // background scan. If the icon fails to load it stays null, so loadDetails runs again
            // on each later bind.
            if (icon == null) {
                loadDetails()
            }

            // A new row is inflated on every call. The checkBox field is reassigned each time, so
            // the item click handler always flips the checkbox of the most recent row.
            val view = inflater.inflate(R.layout.item_icon_text2v_text_cb, null)

            view.setBackgroundColor(
                DeviceSettings.getThemeColor(requireActivity(), R.attr.color_item_background)
            )

            // When no bitmap is available, a tinted stock drawable is shown in its place.
            if (icon == null) {
                view.findViewById<ImageView>(R.id.imageView1).setImageDrawable(
                    DeviceSettings.tintDrawable(
                        resources,
                        R.drawable.pop_install,
                        DeviceSettings.getThemeColor(requireActivity(), R.attr.color_imagetint)
                    )
                )
            } else {
                view.findViewById<ImageView>(R.id.imageView1).setImageBitmap(icon)
            }

            view.findViewById<TextView>(R.id.textView1).text = label
            view.findViewById<TextView>(R.id.textView2).text = summary
            view.findViewById<TextView>(R.id.textView3).text = location

            checkBox             = view.findViewById(R.id.checkBox1)
            checkBox.isChecked   = checked
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                checked = isChecked
                checkBox.invalidate()
            }

            return view
        }

        fun loadDetails() {
            try {
                // iconSize is set at the end of onActivityCreated, before any item can be bound.
                // It fixes the pixel size of the bitmap.
                icon = BitmapUtils.drawableToBitmap(
                    packageInfo.applicationInfo.loadIcon(packageManager),
                    iconSize
                )
            } catch (ex: Exception) {
                println("Exception: " + ex.message)
            }

            // Shows the values captured in the init block. An item whose file lookup failed shows
            // size 0 and time 0.
            summary = getString(R.string.size) + ": " + BitmapUtils.formatSize(size) +
                    ", " + getString(R.string.time) + ": " + BitmapUtils.formatDate(lastModified)

            try {
                val source = packageInfo.applicationInfo.sourceDir
                // Source paths under /data get one location label, and every other path gets the
                // other. If the lookup throws, location stays empty.
                location = if (source.startsWith("/data")) {
                    getString(R.string.app2sd_table3)
                } else {
                    getString(R.string.app2sd_table2)
                }
            } catch (ex: Exception) {
                // ignore
            }
        }
    }

    inner class AppAdapter(context: Context) : ArrayAdapter<AppItem>(context, android.R.layout.simple_list_item_1) {

        fun sort(mode: Int) {
            // Sorts the fragment's shared list in place, so the order persists in items itself and
            // not just in the adapter.
            val items = this@UninstallFragment.items
            try {
                when (mode) {
                    // Mode 0 compares lowercased labels with a locale-aware Collator.
                    0 -> Collections.sort(items, Comparator<AppItem> { a, b ->
                        val collator = Collator.getInstance()
                        collator.compare(a.label.lowercase(Locale.getDefault()), b.label.lowercase(Locale.getDefault()))
                    })
                    // Mode 1 puts the newest first: lastModified 200 sorts before 100. Mode 2
                    // below puts the largest APK first in the same way. Any other mode leaves the
                    // order as it was.
                    1 -> Collections.sort(items, Comparator<AppItem> { a, b ->
                        if (a.lastModified > b.lastModified) -1
                        else if (a.lastModified < b.lastModified) 1
                        else 0
                    })
                    2 -> Collections.sort(items, Comparator<AppItem> { a, b ->
                        if (a.size > b.size) -1
                        else if (a.size < b.size) 1
                        else 0
                    })
                }
            } catch (ex: Exception) {
                // ignore
            }
            // The adapter holds its own copy of the entries, so it is cleared and refilled from
            // the sorted list after each sort.
            clear()
            for (item in items) {
                add(item)
            }
            notifyDataSetInvalidated()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // convertView is ignored and each item builds its own view, which keeps each row's
            // checkbox tied to its item.
            return getItem(position)!!.createView()
        }
    }
}
