/*
 * Lists the installed non-system apps that hold any of a fixed set of sensitive Android
 * permissions, in a grid showing each app's icon, its label and a readable summary of what it may
 * do. onCreateView inflates the layout, and onStart wires it to an AppListAdapter before calling
 * loadPackages. loadPackages scans packages on a background thread and builds one AppEntry per
 * qualifying package. The thread reports through handler: message 1 swaps in the progress bar, and
 * message 0 hands the finished list to the adapter, which sorts it by label. Tapping an item opens
 * a popup menu whose choices handleMenuItem turns into uninstall, launch or app-details actions.
 */
package app.app2sd

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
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

import java.text.Collator
import java.util.Collections

class AppPermissionFragment : Fragment() {
    /**
     * Pixel size for app icons, read from a dimension resource in onStart; it is 0 until then.
     * Icons are drawn lazily in AppEntry.createView, after it has been set.
     */
    var iconSize = 0
        private set
    lateinit var layout: LinearLayout
    lateinit var inflater: LayoutInflater
    lateinit var pm: PackageManager
    lateinit var list: MutableList<AppEntry>
    lateinit var adapter: AppListAdapter
    lateinit var permissionList: GridView
    lateinit var progressBar: LinearLayout
    /**
     * Messages are handled on the Looper of the thread that constructed the fragment, so view
     * changes happen there and not on the loader thread. Only the codes 0 and 1 are acted on.
     */
    val handler = object : Handler() {
        override fun handleMessage(m: Message) {
            when (m.what) {
                0 -> {
                    // Reads the list field at the moment the message is handled; loadPackages
                    // assigns it just before sending 0.
                    adapter.setItems(list)
                    permissionList.setVisibility(View.VISIBLE)
                    progressBar.setVisibility(View.GONE)
                }
                1 -> {
                    permissionList.setVisibility(View.GONE)
                    progressBar.setVisibility(View.VISIBLE)
                }
            }
        }
    }
    /**
     * Orders entries by lower-cased label using a Collator for the default locale, so non-ASCII
     * letters sort by language rules. label is non-null for every accepted entry because
     * loadPermissions sets it before any later step can fail.
     */
    val comparator = Comparator<AppEntry> { o1, o2 ->
        val instance = Collator.getInstance()
        instance.compare(o1.label!!.toLowerCase(), o2.label!!.toLowerCase())
    }
    /**
     * Indices into this array are hard-coded in loadPermissions (0-2 SMS, 3 and 9 calls, 4-5
     * contacts, 6-7 location, 8 phone state, 10 audio, 11 camera). Reordering or inserting entries
     * changes what each description says.
     */
    val permissionNames = arrayOf(
        "android.permission.SEND_SMS",
        "android.permission.READ_SMS",
        "android.permission.WRITE_SMS",
        "android.permission.CALL_PHONE",
        "android.permission.READ_CONTACTS",
        "android.permission.WRITE_CONTACTS",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.READ_PHONE_STATE",
        "android.permission.CALL_PRIVILEGED",
        "android.permission.RECORD_AUDIO",
        "android.permission.CAMERA"
    )

    /**
     * One package's permission flags, label, lazily loaded icon and highlighted description.
     * loadPermissions fills it on the loader thread and createView renders it for the adapter.
     */
    inner class AppEntry {
        private var packageInfo: PackageInfo? = null
        lateinit var packageName: String
        var label: String? = null
            private set
        private var icon: Bitmap? = null
        // Parallel to permissionNames: element i is true when the package is granted
        // permissionNames[i].
        lateinit var hasPermission: BooleanArray
        private var description = StringBuffer()
        // One start/end pair per highlighted range of description. It is sized to the number of
        // granted permissions, which can exceed the number of phrases because related permissions
        // share one phrase, so trailing rows stay [0, 0].
        lateinit var countPos: Array<IntArray>

        fun createView(): View {
            if (icon == null) {
                loadIcon()
            }
            val view = inflater.inflate(R.layout.item_icon_text2v, null)
            view.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_item_background))
            val iconView = view.findViewById<ImageView>(R.id.imageView1)
            iconView.setImageBitmap(icon)
            val labelView = view.findViewById<TextView>(R.id.textView1)
            labelView.text = label
            val descriptionView = view.findViewById<TextView>(R.id.textView2)
            descriptionView.setSingleLine(false)
            val text = SpannableStringBuilder(description.toString())
            // Every countPos row becomes a highlight span, including unused [0, 0] rows, which
            // give empty spans at the start.
            for (i in countPos.indices) {
                text.setSpan(
                    ForegroundColorSpan(DeviceSettings.getThemeColor(activity, R.attr.color_highlightColor)),
                    countPos[i][0],
                    countPos[i][1],
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            descriptionView.text = text
            return view
        }

        // Any exception is swallowed and icon stays null, so each later createView retries the
        // load.
        fun loadIcon() {
            try {
                icon = BitmapUtils.drawableToBitmap(packageInfo!!.applicationInfo.loadIcon(pm), iconSize)
            } catch (e: Exception) {
            }

        }

        // Returns false for system apps, for apps granted none of permissionNames and for packages
        // whose lookup fails (e.g. uninstalled meanwhile). Only then is the entry left out of the list.
        fun loadPermissions(pi: PackageInfo): Boolean {
            packageInfo = pi
            try {
                packageName = packageInfo!!.packageName
                // Hide SystemApp
                val ai = pm.getApplicationInfo(packageName, 0)
                if (ai.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM) return false

                // First pass: c counts the granted permissions, which sizes countPos, and has
                // records whether any was granted.
                var c = 0
                var has = false
                hasPermission = BooleanArray(permissionNames.size)
                for (i in hasPermission.indices) {
                    hasPermission[i] = pm.checkPermission(permissionNames[i], packageName) ==
                            PackageManager.PERMISSION_GRANTED
                    if (hasPermission[i]) {
                        has = true
                        c++
                    }
                }
                if (!has) return false
                description = StringBuffer()
                label = packageInfo!!.applicationInfo.loadLabel(pm).toString()
                countPos = Array(c) { IntArray(2) }

                // Second pass: c now indexes countPos and advances once per phrase. Example:
                // READ_SMS, CALL_PHONE and CALL_PRIVILEGED give c = 3 in the first pass but only
                // two phrases, SMS and calling, so countPos[2] stays [0, 0].
                c = 0
                val smstump = StringBuffer()
                has = false
                // The granted SMS verbs are joined with '/' in smstump; flags 0 and 2, for
                // example, give the send string, '/', then the write string.
                if (hasPermission[0]) {
                    smstump.append(getString(R.string.permission_send))
                    has = true
                }
                if (hasPermission[1]) {
                    if (has) smstump.append("/")
                    smstump.append(getString(R.string.permission_read))
                    has = true
                }
                if (hasPermission[2]) {
                    if (has) smstump.append("/")
                    smstump.append(getString(R.string.permission_write))
                    has = true
                }
                if (has) {
                    // SMS is the first phrase, so description is still empty and the highlight
                    // starts smstump.length characters into the formatted text. This offset lines
                    // up only when permission_sms begins with the verbs.
                    countPos[c][0] = smstump.length
                    description.append(getString(R.string.permission_sms, smstump))
                    countPos[c][1] = description.length
                    c++
                }

                // Either call permission produces the same single phrase, highlighted in full.
                if (hasPermission[3] || hasPermission[9]) {
                    if (description.length > 0) description.append(", ")
                    countPos[c][0] = description.length
                    description.append(getString(R.string.permission_callphone))
                    countPos[c][1] = description.length
                    c++
                }

                // The ', ' separator for contacts is written once: by the read branch, or by the
                // write branch only when read was not granted.
                var contactstump = StringBuffer()
                has = false
                if (hasPermission[4]) {
                    if (description.length > 0) description.append(", ")
                    contactstump.append(getString(R.string.permission_read))
                    has = true
                }
                if (hasPermission[5]) {
                    if (has) {
                        contactstump.append("/")
                    } else if (description.length > 0) {
                        description.append(", ")
                    }
                    contactstump.append(getString(R.string.permission_write))
                    has = true
                }
                if (has) {
                    // Skips past the verbs, as in the SMS case, but offset by the text already in
                    // description.
                    countPos[c][0] = description.length + contactstump.length
                    description.append(getString(R.string.permission_contact, contactstump))
                    countPos[c][1] = description.length
                    c++
                }

                val getstump = getString(R.string.permission_get)

                // Either location permission gives one phrase. The span skips getstump: with 10
                // characters already in description and a 3-character getstump, it starts at 13
                // and covers the space and the location word.
                if (hasPermission[6] || hasPermission[7]) {
                    if (description.length > 0) description.append(", ")
                    countPos[c][0] = description.length + getstump.length
                    description.append(getstump + " " + getString(R.string.location))
                    countPos[c][1] = description.length
                    c++
                }

                if (hasPermission[8]) {
                    if (description.length > 0) description.append(", ")
                    countPos[c][0] = description.length + getstump.length
                    // The highlight starts just past getstump, which matches only when
                    // permission_state's formatted text begins with it.
                    description.append(getString(R.string.permission_state, getstump))
                    countPos[c][1] = description.length
                    c++
                }

                val useStump = getString(R.string.permission_use)

                // Audio and camera follow the phone-state pattern, with useStump as the skipped
                // prefix.
                if (hasPermission[10]) {
                    if (description.length > 0) description.append(", ")
                    countPos[c][0] = description.length + useStump.length
                    description.append(getString(R.string.permission_recordaudio, useStump))
                    countPos[c][1] = description.length
                    c++
                }

                if (hasPermission[11]) {
                    if (description.length > 0) description.append(", ")
                    countPos[c][0] = description.length + useStump.length
                    description.append(getString(R.string.permission_camera, useStump))
                    countPos[c][1] = description.length
                    c++
                }
            } catch (e: Exception) {
                // Prints the message to standard output and rejects the entry.
                println("Exception: " + e.message)
                return false
            }

            return true
        }

    }

    /**
     * The row layout passed to ArrayAdapter is never inflated, because getView builds each row
     * through AppEntry.createView.
     */
    inner class AppListAdapter constructor(context: Context) : ArrayAdapter<AppEntry>(context, android.R.layout.simple_list_item_1) {

        /**
         * Sorts the caller's list in place, then replaces the adapter's contents. If sorting
         * throws, the exception is swallowed and the items keep scan order.
         */
        fun setItems(items: MutableList<AppEntry>) {
            try {
                Collections.sort(items, comparator)
            } catch (e: Exception) {

            }

            clear()
            for (i in items.indices) {
                add(items[i])
            }
            notifyDataSetChanged()
        }

        override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(index)
            // convertView is ignored, so a new row is inflated every time one is requested.
            return item!!.createView()
        }
    }

    // Lifecycle callback: sets up the grid and starts loading the packages
    override fun onStart() {
        // layout comes from onCreateView, which the fragment lifecycle runs before onStart. Each
        // start creates a new adapter and list and launches another scan, so returning to the
        // fragment reloads the packages.
        super.onStart()

        permissionList = layout.findViewById(R.id.list)
        progressBar = layout.findViewById(R.id.progressBar)

        adapter = AppListAdapter(activity!!)
        permissionList.setAdapter(adapter)
        inflater = LayoutInflater.from(activity)
        setResources(activity!!.getResources())
        pm = activity!!.packageManager

        list = ArrayList<AppEntry>()
        permissionList.setOnItemClickListener { parent, view, position, id -> showItemMenu(parent, view, position, id) }
        // Set before loadPackages, so no entry is rendered while the size is still 0.
        iconSize = activity!!.getResources().getDimensionPixelSize(R.dimen.size_30)
        loadPackages()
    }

    fun setResources(res: Resources) {}

    fun showItemMenu(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The entry is captured when the popup opens, so the menu acts on the tapped entry even if
        // the adapter is refilled before a choice is made.
        val item = adapter.getItem(position)

        val popup = PopupMenu(activity, view)
        val menu = popup.menu
        // Item ids 0, 1 and 2 are the codes handleMenuItem switches on.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.uninstall_uninstall)
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.switchto)
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.file_details_attr)
        popup.setOnMenuItemClickListener { menuItem -> handleMenuItem(item, menuItem) }
        popup.show()
    }

    /**
     * Always returns true, so the popup treats every click as handled, including unknown ids.
     */
    fun handleMenuItem(item: AppEntry?, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            0 -> DeviceSettings.uninstallPackage(activity, item!!.packageName)
            1 -> try {
                // getLaunchIntentForPackage returns null for packages with no launcher activity.
                // That case and any exception from startActivity show the same toast.
                val launchIntent = pm.getLaunchIntentForPackage(item!!.packageName)
                if (launchIntent != null)
                    startActivity(launchIntent)
                else
                    Toast.makeText(activity, getString(R.string.switchto_fail), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(activity, getString(R.string.switchto_fail), Toast.LENGTH_SHORT).show()
            }

            2 -> DeviceSettings.openAppDetails(activity, item!!.packageName)
        }
        return true
    }

    fun loadPackages() {
        // The whole scan, including every PackageManager call and label load, runs off the UI
        // thread; only messages reach handler.
        object : Thread() {
            override fun run() {
                handler.sendEmptyMessage(1)
                // A fresh list is filled on the loader thread and handed to the adapter only when
                // message 0 arrives, so a second loader started by another onStart cannot refill it.
                val list = ArrayList<AppEntry>()
                for (pi in pm.getInstalledPackages(0x40)) {
                    val app = AppEntry()
                    // A package is kept only when loadPermissions returns true.
                    if (app.loadPermissions(pi)) {
                        list.add(app)
                    }
                }
                this@AppPermissionFragment.list = list
                handler.sendEmptyMessage(0)
            }
        }.start()
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        layout = inflater.inflate(R.layout.grid_p_ad, group, false) as LinearLayout
        layout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background))
        return layout
    }

}
