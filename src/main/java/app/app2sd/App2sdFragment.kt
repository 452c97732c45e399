/*
 * Shows the device's non-system apps sorted into three tabbed grids: apps that can be moved to
 * external storage, apps already on it, and apps that stay on the phone. onCreateView keeps the
 * inflater and root layout. onActivityCreated then builds the adapters and the three pages, wires
 * them into the pager and tab strip, and decides whether external storage is usable. Each onResume
 * calls reloadApps, which posts MSG_INIT to show the spinners, fills fresh lists on a background
 * thread through loadApps, then posts MSG_STOP so the handler copies the lists into the adapters.
 * A tap opens the app's details, and a long press offers uninstall, launch or details.
 */
package app.app2sd

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.storage.StorageManager
import android.view.LayoutInflater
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
import androidx.viewpager.widget.ViewPager
import com.brarilor.StatusTab
import com.pelsaza.paid.R
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.PagerSlidingTabStrip
import com.tools.tools.ViewPagerAdapter
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileInputStream

/**
 * The fragment is the click and long-click listener for all three grids; the handlers reach the
 * tapped grid's adapter through parent.adapter, so one listener serves every tab.
 */
class App2sdFragment : Fragment(), AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Set from the hosting activity in onActivityCreated; AppItem loads labels and icons through
     * it, so no AppItem may be built before that point.
     */
    lateinit var packageManager: PackageManager
    /**
     * These fields always point at the last finished load; loadApps replaces the references rather
     * than changing the lists, and MSG_STOP copies whichever lists are current at that moment.
     */
    lateinit var moveList: MutableList<AppItem>
    lateinit var sdList: MutableList<AppItem>
    lateinit var phoneList: MutableList<AppItem>
    /**
     * Edge length in pixels for icon bitmaps, read from R.dimen.size_30 in onActivityCreated; it
     * stays 0 until then.
     */
    var iconSize: Int = 0
        private set
    /**
     * Saved in onCreateView and reused by setupViews and AppItem.createView, so onCreateView must
     * run before setupViews.
     */
    lateinit var inflater: LayoutInflater

    /**
     * When false, loadApps never fills moveList, and every user app not already on external
     * storage lands in phoneList.
     */
    private var useExternalStorage = false
    lateinit var moveAdapter: AppListAdapter
    lateinit var phoneAdapter: AppListAdapter
    lateinit var sdAdapter: AppListAdapter
    lateinit var res: Resources
    lateinit var progressBar1: LinearLayout
    lateinit var progressBar2: LinearLayout
    lateinit var progressBar3: LinearLayout
    lateinit var noApps3: TextView
    lateinit var noApps2: TextView
    lateinit var noApps1: TextView
    lateinit var linearLayout3: View
    lateinit var linearLayout2: View
    lateinit var linearLayout1: View
    lateinit var gridView3: GridView
    lateinit var gridView2: GridView
    lateinit var gridView1: GridView
    lateinit var viewPager: ViewPager
    lateinit var rootLayout: LinearLayout
    lateinit var tabStrip: PagerSlidingTabStrip

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * fragment; the loader thread only sends messages here and never touches views itself.
     */
    val uiHandler: Handler = object: Handler() {
        override fun handleMessage(m: Message) {
            when (m.what) {
                MSG_INIT -> {
                    progressBar1.visibility = View.VISIBLE
                    progressBar2.visibility = View.VISIBLE
                    progressBar3.visibility = View.VISIBLE
                }

                MSG_STOP -> {
                    progressBar1.visibility = View.GONE
                    progressBar2.visibility = View.GONE
                    progressBar3.visibility = View.GONE

                    // The copy into the adapters happens here on the handler's thread, after
                    // loadApps has swapped in complete lists.
                    sdAdapter.replaceItems(sdList)
                    moveAdapter.replaceItems(moveList)
                    phoneAdapter.replaceItems(phoneList)

                    // Grid 1 pairs with moveAdapter, grid 2 with sdAdapter and grid 3 with
                    // phoneAdapter, as wired in setupViews; an empty adapter shows the no-apps
                    // text in place of the grid.
                    if (moveAdapter.count == 0) {
                        noApps1.setText(R.string.app2sd_noapp)
                        noApps1.visibility = View.VISIBLE
                    } else {
                        noApps1.visibility = View.GONE
                        gridView1.visibility = View.VISIBLE
                    }

                    if (sdAdapter.count == 0) {
                        noApps2.setText(R.string.app2sd_noapp)
                        noApps2.visibility = View.VISIBLE
                    } else {
                        noApps2.visibility = View.GONE
                        gridView2.visibility = View.VISIBLE
                    }

                    if (phoneAdapter.count == 0) {
                        noApps3.setText(R.string.app2sd_noapp)
                        noApps3.visibility = View.VISIBLE
                    } else {
                        noApps3.visibility = View.GONE
                        gridView3.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Fills three fresh lists and swaps them in only when done, so the UI thread never copies a
     * list that a reload thread started by a quick resume is still filling.
     */
    @Synchronized
    fun loadApps() {
        // The locals shadow the fields of the same name; the fields change only in the three
        // assignments after the loop.
        val sdList = ArrayList<AppItem>()
        val moveList = ArrayList<AppItem>()
        val phoneList = ArrayList<AppItem>()

        try {
            val activity: Activity = requireActivity()
            val packages = activity.packageManager.getInstalledApplications(0x4000)
            // System apps are dropped; each other app goes to the first list whose test passes:
            // already on external storage, then movable (only while useExternalStorage is set),
            // then phone. For example, a user app with FLAG_EXTERNAL_STORAGE goes to sdList even
            // when useExternalStorage is false.
            for (ai in packages) {
                if ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0) continue
                if ((ai.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                    sdList.add(AppItem(ai))
                    continue
                }

                // isInstallableOnSd reads the app's install location, falling back to its
                // manifest.
                if (useExternalStorage && InstallLocationHelper.isInstallableOnSd(ai, requireActivity())) {
                    moveList.add(AppItem(ai))
                    continue
                }

                phoneList.add(AppItem(ai))
            }
        } catch (e: Exception) {
            println("App2SDfffffffffffffffffffffffffffffffffffffffffffffff: " + e.message)
        }
        // Concurrent loadApps calls run one after another because @Synchronized locks the fragment
        // instance.
        this.sdList = sdList
        this.moveList = moveList
        this.phoneList = phoneList
    }

    fun setupViews() {
        // Column count is width divided by 160, floored, but at least 1: a width of 1080 gives 6
        // columns, and a width of 100 gives 0, which is raised to 1.
        var col: Int = BitmapUtils.getScreenWidth(activity) / 160
        if (col < 1) {
            col = 1
        }

        // All three pages inflate the same layout, each getting its own spinner, grid and no-apps
        // text; page 3 holds phone apps, page 2 apps on external storage and page 1 movable apps.
        linearLayout3 = inflater.inflate(R.layout.appbackup_main, null)
        progressBar3 = linearLayout3.findViewById(R.id.progressBar)
        gridView3 = linearLayout3.findViewById(R.id.gridView)
        gridView3.numColumns = col
        gridView3.onItemClickListener = this
        gridView3.onItemLongClickListener = this
        gridView3.adapter = phoneAdapter
        noApps3 = linearLayout3.findViewById(R.id.noapps)

        linearLayout2 = inflater.inflate(R.layout.appbackup_main, null)
        progressBar2 = linearLayout2.findViewById(R.id.progressBar)
        gridView2 = linearLayout2.findViewById(R.id.gridView)
        gridView2.numColumns = col
        gridView2.onItemClickListener = this
        gridView2.onItemLongClickListener = this
        gridView2.adapter = sdAdapter
        noApps2 = linearLayout2.findViewById(R.id.noapps)

        linearLayout1 = inflater.inflate(R.layout.appbackup_main, null)
        progressBar1 = linearLayout1.findViewById(R.id.progressBar)
        gridView1 = linearLayout1.findViewById(R.id.gridView)
        gridView1.numColumns = col
        gridView1.onItemClickListener = this
        gridView1.onItemLongClickListener = this
        gridView1.adapter = moveAdapter
        noApps1 = linearLayout1.findViewById(R.id.noapps)
    }

    /**
     * Both messages go through the same handler queue, and MSG_INIT is queued before the thread
     * starts, so the spinners always appear before that thread's MSG_STOP hides them.
     */
    fun reloadApps() {
        uiHandler.sendEmptyMessage(MSG_INIT)

        // Each call starts a new thread, so quick repeated resumes each post their own MSG_STOP
        // once their load finishes.
        object: Thread() {
            override fun run() {
                loadApps()

                uiHandler.sendEmptyMessage(MSG_STOP)
            }
        }.start()
    }

    /**
     * Built on the loader thread; label, icon and size are computed once in init, so createView
     * only binds them. Needs packageManager and iconSize to be set first.
     */
    inner class AppItem(private val appInfo: ApplicationInfo) {
        private val label: String
        val packageName: String
        private var icon: Bitmap? = null
        private var size: String? = null

        init {
            this.label = appInfo.loadLabel(this@App2sdFragment.packageManager).toString()
            this.packageName = appInfo.packageName
            try {
                // If the icon fails to load, icon stays null and the item shows an empty image.
                this.icon = BitmapUtils.drawableToBitmap(appInfo.loadIcon(this@App2sdFragment.packageManager), iconSize)
            } catch (ignored: Exception) {
            }
            try {
                // The size is available() on a fresh stream over the APK at sourceDir, formatted
                // by BitmapUtils.formatFileSize; use closes the stream, and on failure size stays
                // null, so the size text is blank.
                val apkFile = File(appInfo.sourceDir)
                val input = FileInputStream(apkFile)
                this.size = input.use { BitmapUtils.formatFileSize(it.available()) }
            } catch (ignored: Exception) {
            }
        }

        /**
         * A new view is inflated on every call, because getView passes no convertView for reuse.
         */
        fun createView(): View {
            val v = inflater.inflate(R.layout.item_icon_text2v, null)
            v.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_item_background))
            val iconView = v.findViewById<ImageView>(R.id.imageView1)
            iconView.setImageBitmap(icon)

            val labelView = v.findViewById<TextView>(R.id.textView1)
            labelView.text = label

            val sizeView = v.findViewById<TextView>(R.id.textView2)
            sizeView.text = size

            return v
        }
    }

    /**
     * Stateless helpers that decide whether an app may live on external storage and whether
     * primary external storage is emulated.
     */
    object InstallLocationHelper {
        fun isInstallableOnSd(applicationInfo: ApplicationInfo, context: Context): Boolean {
            try {
                //use reflection API
                val f = applicationInfo.javaClass.getDeclaredField("installLocation")
                val loc = f.getInt(applicationInfo)
                // Only INSTALL_LOCATION_AUTO and INSTALL_LOCATION_PREFER_EXTERNAL count as
                // movable; any other value returns false.
                return (loc == PackageInfo.INSTALL_LOCATION_AUTO) || (loc == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL)
            } catch (e: Exception) {
                println("----------: " + e.message)
                val packageName = applicationInfo.packageName
                return checkManifestInstallLocation(context, packageName)
            }
        }

        fun isExternalStorageEmulated(): Boolean {
            // On API 14 and above this calls Environment.isExternalStorageEmulated through
            // reflection; below 14 or on any failure it answers false, which onActivityCreated
            // turns into usable external storage (!false is true).
            if (Build.VERSION.SDK_INT >= 14) {
                try {
                    val storage = Class.forName("android.os.Environment")
                    val method = storage.getMethod("isExternalStorageEmulated")
                    val result = method.invoke(storage)
                    return result as Boolean
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }

        /**
         * Opens the target package's compiled manifest through a package context and walks it
         * token by token. It returns true only when a tag whose name matches "manifest" has an
         * installLocation attribute that parses to INSTALL_LOCATION_AUTO. Any other value, a
         * missing attribute or any exception yields false.
         */
        fun checkManifestInstallLocation(context: Context, packageName: String): Boolean {
            try {
                val parser = (context.createPackageContext(packageName, 0)).assets
                    .openXmlResourceParser("AndroidManifest.xml")


                var eventType: Int = parser.getEventType()
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (
                                Regex("manifest").matches(
                                    parser.getName()
                                )
                            ) {
                                //get attributes of  <manifest>
                                val attrCount = parser.getAttributeCount()
                                // The count check keeps the loop from reading index 0 on a
                                // manifest tag with no attributes; the loop then visits indexes 0
                                // through attrCount - 1.
                                if (attrCount > 0) {
                                    var i = 0
                                    while (true) {
                                        if ((
                                                    Regex("installLocation").matches(
                                                        parser.getAttributeName(i)
                                                    ))
                                        ) {
                                            // A value that is not a number makes toInt throw,
                                            // which the outer catch turns into false.
                                            if ((parser.getAttributeValue(i).toInt() == PackageInfo.INSTALL_LOCATION_AUTO)) {
                                                return true
                                            }
                                        }
                                        i++
                                        if (i >= attrCount) {
                                            break
                                        }
                                    }
                                }
                            }
                        }

                        else -> {}
                    }
                    eventType = parser.nextToken()
                }
            } catch (e: Exception) {
                println("App2SD:  " + e.message)
            }
            return false
        }
    }

    inner class AppListAdapter(context: Context) : ArrayAdapter<AppItem?>(context, android.R.layout.simple_list_item_1) {
        /**
         * Clearing and re-adding gives the adapter its own copy, so a later swap of the fragment's
         * list fields leaves the grid unchanged until the next MSG_STOP.
         */
        fun replaceItems(list: List<AppItem>) {
            this.clear()
            for (item in list) {
                this.add(item)
            }
        }

        /**
         * The item builds its own view, so the base layout and convertView play no part in what is
         * shown.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getItem(position)!!.createView()
        }
    }

    /**
     * Order matters here: packageManager and iconSize must be set before onResume's reload creates
     * AppItems, and the adapters must exist before setupViews attaches them to the grids.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        packageManager = this.requireActivity().packageManager

        moveList = ArrayList<AppItem>()
        sdList = ArrayList<AppItem>()
        phoneList = ArrayList<AppItem>()

        res = resources

        moveAdapter = AppListAdapter(requireActivity())
        sdAdapter = AppListAdapter(requireActivity())
        phoneAdapter = AppListAdapter(requireActivity())

        iconSize = res.getDimensionPixelSize(R.dimen.size_30)

        setupViews()

        // rootLayout comes from onCreateView, which runs before this method.
        viewPager = rootLayout.findViewById(R.id.pager)
        val headers = arrayOf<String?>(
            getString(R.string.app2sd_table1),
            getString(R.string.app2sd_table2),
            getString(R.string.app2sd_table3)
        )
        val views = arrayOf<View>(
            linearLayout1, linearLayout2, linearLayout3
        )

        // Header i labels view i: table1 for movable apps, table2 for apps on external storage,
        // table3 for phone apps.
        val adapter = ViewPagerAdapter(headers, views)
        viewPager.adapter = adapter

        // The tab strip is looked up in the activity's layout, not in this fragment's view.
        tabStrip = requireActivity().findViewById(R.id.tablayout1)
        tabStrip.setViewPager(viewPager)

        // startTab lives in the companion object, so its value is shared by every instance of the
        // fragment.
        viewPager.currentItem = startTab

        // Before P, external storage counts as usable when storage is not emulated or when
        // StatusTab.hasSdCard() finds an SD card. From P on, it is usable with more than one volume on a brand
        // equal to "samsung" (a case-sensitive match), or otherwise when any volume is removable
        // and not emulated, as an SD card is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            useExternalStorage = !InstallLocationHelper.isExternalStorageEmulated() || StatusTab.hasSdCard()
        else {
            val sm = requireActivity().getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val volumes = sm.storageVolumes
            println(volumes.size)
            val brand = Build.BRAND
            println(brand)
            if (volumes.size > 1 && brand.equals("samsung")) {
                useExternalStorage = true
            } else {
                for (volume in volumes) {
                    println(volume.state)

                    println("1:" + volume.isEmulated)
                    println("2:" + volume.isPrimary)
                    println("3:" + volume.isRemovable)

                    // Example: with an emulated primary volume and a removable, non-emulated SD
                    // volume on another brand, the loop reaches the SD volume and enables external
                    // storage.
                    if (!volume.isEmulated && volume.isRemovable) {
                        useExternalStorage = true
                        break
                    }
                }
            }
        }

        // Fallback: if any installed non-system app already carries FLAG_EXTERNAL_STORAGE,
        // external storage counts as usable even when no volume passed the checks above.
        if (!useExternalStorage) {
            val packages = this.requireActivity().packageManager.getInstalledApplications(0x4000)
            for (ai in packages) {
                if ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0) continue
                if ((ai.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                    useExternalStorage = true
                    continue
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootLayout = inflater.inflate(R.layout.app2sd_main, container, false) as LinearLayout
        rootLayout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background))
        this.inflater = inflater
        return rootLayout
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val adapter = parent.adapter as AppListAdapter
        val appItem = adapter.getItem(position)
        // Opens the system details screen for the tapped app.
        DeviceSettings.openAppDetails(activity, appItem!!.packageName)
    }

    /**
     * Menu ids 0, 1 and 2 map to uninstall, launch and details. Returning true consumes the long
     * press, so onItemClick does not also fire.
     */
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val adapter = parent.adapter as AppListAdapter
        val appItem = adapter.getItem(position)

        val popup = PopupMenu(requireActivity(), view)
        val menu = popup.menu
        menu.add(0, 0, 0, R.string.uninstall_uninstall)
        menu.add(0, 1, 0, R.string.switchto)
        menu.add(0, 2, 0, R.string.file_details_attr)
        popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                0 -> DeviceSettings.uninstallPackage(activity, appItem!!.packageName)
                1 -> try {
                    // An app with no launch intent gets null and nothing happens; if startActivity
                    // throws, a switchto_fail toast is shown.
                    val intent = packageManager.getLaunchIntentForPackage(appItem!!.packageName)
                    if (intent != null) {
                        startActivity(intent)
                    }
                } catch (ignored: Exception) {
                    Toast.makeText(requireActivity(), getString(R.string.switchto_fail), Toast.LENGTH_SHORT).show()
                }

                2 -> DeviceSettings.openAppDetails(activity, appItem!!.packageName)
            }
            true
        })
        popup.show()
        return true
    }

    override fun onResume() {
        // The reload runs on every resume, so apps moved or uninstalled elsewhere are re-sorted
        // when the user returns.
        this.reloadApps()
        super.onResume()
    }

    companion object {
        /**
         * The two codes only need to differ, since the handler matches on message.what.
         */
        private const val MSG_INIT = 0
        private const val MSG_STOP = -1

        private var startTab = 0
    }
}
