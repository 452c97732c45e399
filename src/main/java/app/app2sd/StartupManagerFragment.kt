/*
 * Shows every app that has a receiver for the boot-completed broadcast in two tabbed grids, one
 * for user apps and one for system apps, with a checkbox on each row whose state is kept in the
 * "bootItem" preferences under the package name. onCreateView must run before onActivityCreated.
 * onActivityCreated sets up the pager, grid columns, sizes, preferences and package manager, fills
 * the shared resolveInfos map, and then starts two loader threads. Each loader builds AppItem rows
 * from the map, sorts them with comparator and fills an AppAdapter. It then posts to its own
 * Handler to attach that adapter and tells the fragment's handler to swap the progress bar for the
 * pager.
 */
package app.app2sd

import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.pelsaza.paid.R
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.PagerSlidingTabStrip
import com.tools.tools.ViewPagerAdapter

import java.text.Collator
import java.util.Collections
import java.util.Comparator
import java.util.Hashtable

class StartupManagerFragment : Fragment() {

    lateinit var viewPagerAdapter: ViewPagerAdapter
    lateinit var packageManager: PackageManager
    private lateinit var userGrid: GridView
    private lateinit var systemGrid: GridView
    private lateinit var userView: View
    private lateinit var systemView: View
    lateinit var sharedPreferences: SharedPreferences
    lateinit var layout: LinearLayout
    lateinit var tabStrip: PagerSlidingTabStrip
    lateinit var inflater: LayoutInflater
    private lateinit var viewPager: ViewPager
    /**
     * Stays 0 until onActivityCreated reads R.dimen.size_38; it is then used as both the width and
     * the height of each row icon.
     */
    var iconSize = 0
        private set
    var itemPadding = 0
        private set
    /**
     * Keyed by package name, so a package with several boot receivers is held once, by the last
     * receiver the query returns. It is filled in onActivityCreated and again by UserAppsLoader,
     * then read by both loaders.
     */
    val resolveInfos = Hashtable<String, ResolveInfo>()
    lateinit var progressBar: LinearLayout
    // Enabled items first, then alphabetical by label
    val comparator = Comparator<AppItem> { first, second ->
        if (first.isEnabled && second.isEnabled) {
            // Collator.getInstance() follows the default locale, so labels compare by language
            // rules rather than by raw character codes. A new instance is fetched for every
            // comparison.
            Collator.getInstance().compare(first.label, second.label)
        } else if (first.isEnabled) {
            -1
        } else if (second.isEnabled) {
            1
        } else {
            Collator.getInstance().compare(first.label, second.label)
        }
    }

    /**
     * Holds one boot receiver's app for a grid row. packageManager and sharedPreferences must
     * already be set, because the icon, label and saved state are read while the object is built.
     */
    inner class AppItem(resolveInfo: ResolveInfo) {
        private val icon: Drawable = resolveInfo.loadIcon(packageManager)
        val label: String 
        val packageName: String 
        /**
         * False when no preference exists for the package; the checkbox listener keeps it in step
         * with the stored key.
         */
        var isEnabled: Boolean 
        lateinit var checkBox: CheckBox 

        /**
         * Builds a new row of icon, label and checkbox each time and repoints checkBox at this
         * row's box, so the grid click listeners always toggle the box that was built last.
         */
        fun createView(): View {
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_item_background))
            layout.setPadding(itemPadding, itemPadding, itemPadding, itemPadding)
            val imageView = ImageView(activity)
            imageView.setImageDrawable(icon)
            val textView = TextView(activity)
            textView.setPadding(itemPadding, 0, 0, 0)
            textView.setSingleLine(true)
            textView.setTextSize(18.0f)
            textView.gravity = Gravity.CENTER_VERTICAL
            checkBox = CheckBox(activity)
            // The app itself cannot be toggled
            if  (packageName== activity!!.packageName) {
                checkBox.setEnabled(false)
            }
            textView.text = label
            checkBox.isFocusable = false
            checkBox.isChecked = isEnabled
            // Checking stores true under the package name, while unchecking removes the key, which
            // reads back as false through the default in init. commit writes synchronously on the
            // calling thread.
            checkBox.setOnCheckedChangeListener{ button, isChecked ->
                isEnabled = isChecked
                checkBox.invalidate()
                if (isEnabled) sharedPreferences.edit().putBoolean(packageName, true).commit() else sharedPreferences.edit().remove(
                    packageName
                ).commit()
            }
            layout.addView(imageView, iconSize, iconSize)
            // layoutParams is one instance shared by every row, and its weight of 1 lets the label
            // take the width left over by the icon and checkbox.
            layout.addView(textView, layoutParams)
            layout.addView(checkBox)
            return layout
        }

        init {
            label = (resolveInfo.loadLabel(packageManager).toString() ?: "Unkown")
            packageName = (resolveInfo.activityInfo.packageName ?: "Unkown")
            isEnabled = sharedPreferences.getBoolean(packageName, false)
        }
    }

    /**
     * The layout resource passed here is never used for rows, because getView builds each row
     * itself.
     */
    inner class AppAdapter(context: Context) : ArrayAdapter<AppItem>(context, android.R.layout.simple_list_item_1) {
        fun addApps(list: List<AppItem>) {
            for (item in list) add(item)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // A fresh row is built on every call without reusing convertView, and checkBox is reassigned
            // each time, so it always points at the most recently built row for this item.
            return item!!.createView()
        }
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        resources.getDimensionPixelSize(R.dimen.size_1)
        viewPager = layout.findViewById<ViewPager>(R.id.pager)
        progressBar = layout.findViewById(R.id.progressBar)
        userView = inflater.inflate(R.layout.systeminfo_main, null)
        userGrid = userView.findViewById(R.id.listView1)
        // Keeps at least one column: a value of 1080 gives 1080 / 350 = 3 columns, while any value
        // below 350 gives 0, which is raised to 1.
        var columns = BitmapUtils.getScreenWidth(activity) / 350
        if (columns < 1) columns = 1
        userGrid.numColumns = columns
        systemView = inflater.inflate(R.layout.systeminfo_main, null)
        systemGrid = systemView.findViewById(R.id.listView1)
        systemGrid.numColumns = columns
        val pageTitles = arrayOf<String>(getString(R.string.user), getString(R.string.system))
        val pageViews = arrayOf(userView, systemView)
        viewPagerAdapter = ViewPagerAdapter(pageTitles, pageViews)
        viewPager.adapter = viewPagerAdapter
        tabStrip = activity!!.findViewById(R.id.tablayout1)
        tabStrip.setViewPager(viewPager)
        iconSize = resources.getDimensionPixelSize(R.dimen.size_38)
        itemPadding = resources.getDimensionPixelSize(R.dimen.size_6)
        // Preferences and packageManager have to be set before the loaders start below, since
        // every AppItem reads them when it is created.
        sharedPreferences = activity!!.getSharedPreferences("bootItem", Context.MODE_PRIVATE)
        packageManager = activity!!.packageManager
        val bootIntent = Intent(Intent.ACTION_BOOT_COMPLETED)
        val list = packageManager.queryBroadcastReceivers(bootIntent, 0)
        for (info in list) {
            resolveInfos[info.activityInfo.packageName] = info
        }
        // defaultTab is private and never reassigned in this class, so the pager opens on the user
        // page.
        viewPager.currentItem = defaultTab
        val notificationManager =activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the notification posted under this id, if one is showing.
        notificationManager.cancel(840113)
        // Each load sends 0 before its thread starts, so the progress bar shows first. The pager
        // becomes visible as soon as either loader sends 1, even if the other is still running.
        loadUserApps()
        loadSystemApps()
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        this.inflater = inflater
        layout = (inflater.inflate(R.layout.startupmanager_main, group, false)) as LinearLayout
        layout.setBackgroundColor(DeviceSettings.getThemeColor(activity,R.attr.color_background))
        return layout
    }

    // 0 shows the progress bar, 1 shows the pager
    val handler: Handler = object : Handler() {
        // The handler belongs to the looper of the thread that built the fragment, so the loader
        // threads go through it to change visibility.
        override fun handleMessage(m: Message) {
            when (m.what) {
                0 -> {
                    viewPager.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                1 -> {
                    viewPager.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            }
        } //handleMessage
    }

     fun loadUserApps() {
        handler.sendEmptyMessage(0)
        UserAppsLoader().start()
    }

     fun loadSystemApps() {
        handler.sendEmptyMessage(0)
        SystemAppsLoader().start()
    }

    /**
     * The handler field is created in the constructor, which runs on the caller's thread in
     * loadUserApps. UserAppsHandler's messages are therefore handled there and not on the loader
     * thread.
     */
    inner class UserAppsLoader : Thread() {
        val adapter: AppAdapter
        private val handler = UserAppsHandler()
        override fun run() {
            val bootIntent = Intent(Intent.ACTION_BOOT_COMPLETED)
            val list = packageManager.queryBroadcastReceivers(bootIntent, 0)
            // The map is shared with SystemAppsLoader, which does not query itself and relies on
            // onActivityCreated having filled it before either loader starts.
            for (info in list) resolveInfos[info.activityInfo.packageName] = info
            val iterator = resolveInfos.keys.iterator()
            val userApps = ArrayList<AppItem>()
            while (iterator.hasNext()) {
                val info = resolveInfos[iterator.next()]
                if (isUserApp(info as ResolveInfo)) {
                    userApps.add(AppItem(info))
                }
            }
            // Sorting uses the saved state at load time, so checked apps appear first. Toggling a
            // box later does not re-sort the grid.
            Collections.sort(userApps, comparator)
            adapter.addApps(userApps)
            // Tapping a row flips that item's checkbox, and the checkbox's change listener saves
            // the new state. For this app's own row, whose box is disabled, the key is removed
            // instead, so its stored state stays off.
            userGrid.setOnItemClickListener(OnItemClickListener { parent, view, position, id ->
                val item = adapter.getItem(position)
                if (item!!.packageName == activity!!.packageName) {
                    sharedPreferences.edit().remove(item.packageName).commit()
                } else {
                    item.checkBox.isChecked = !item.isEnabled
                }
            })
            // The message content is ignored; any message makes UserAppsHandler attach the adapter
            // and refresh the grid.
            handler.sendEmptyMessage(0)
            this@StartupManagerFragment.handler.sendEmptyMessage(1)
        }

        inner class UserAppsHandler : Handler() {
            override fun handleMessage(m: Message) {
                userGrid.adapter = adapter
                adapter.notifyDataSetChanged()
            }
        }

        init {
            adapter = AppAdapter(activity!!)
        }
    }

    /**
     * Unlike UserAppsLoader, it does not query the package manager again, and its handler only
     * attaches the adapter without calling notifyDataSetChanged.
     */
    inner class SystemAppsLoader : Thread() {
        val adapter: AppAdapter
        private val handler = SystemAppsHandler()
        override fun run() {
            val iterator = resolveInfos.keys.iterator()
            val list = ArrayList<AppItem>()
            while (iterator.hasNext()) {
                val info = resolveInfos[iterator.next()]
                // The same isUserApp test as UserAppsLoader, negated, decides each entry, so a
                // package in the map goes to one tab only.
                if (!isUserApp(info as ResolveInfo)) {
                    list.add(AppItem(info))
                }
            }
            Collections.sort(list, comparator)
            adapter.addApps(list)
            systemGrid.onItemClickListener = OnItemClickListener { parent, view, position, id ->
                val item = adapter.getItem(position)
                if (item!!.packageName == activity!!.packageName) {
                    sharedPreferences.edit().remove(item.packageName).commit()
                } else {
                    item.checkBox.isChecked = !item.isEnabled
                }
            }
            handler.sendEmptyMessage(0)
            this@StartupManagerFragment.handler.sendEmptyMessage(1)
        }

        inner class SystemAppsHandler : Handler() {
            override fun handleMessage(m: Message) {
                systemGrid.adapter = adapter
            }
        }

        init {
            adapter = AppAdapter(activity!!)
        }
    }

    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT,1.0f)

    init {
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object TimeFormatter {

        /**
         * Formats seconds as a leading space, two-digit minutes, a colon and two-digit seconds.
         * For example, 125 gives " 02:05" and 600 gives " 10:00". Minutes are not split into
         * hours, so 6000 gives " 100:00".
         */
        fun formatTime(seconds: Int): String {
            var text = ""
            val minutes = seconds / 60
            text = if (minutes > 9) {
                " $minutes:"
            } else if (minutes == 0) {
                " " + "00:"
            } else {
                " 0$minutes:"
            }
            val secondsOfMinute = seconds % 60
            return if (secondsOfMinute > 9) {
                text + secondsOfMinute
            } else if (secondsOfMinute == 0) {
                "${text}00"
            } else {
                "${text}0$secondsOfMinute"
            }
        }

        private var defaultTab = 0
    }

    // True when the receiver does not belong to a system app
    fun isUserApp(resolveInfo: ResolveInfo): Boolean {
        // Only the FLAG_SYSTEM bit of the owning application's flags is checked; all other flag
        // bits are ignored.
        return (resolveInfo.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0
    }
}
