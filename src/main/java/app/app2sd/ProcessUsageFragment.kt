/*
 * Lists apps by how long each was in the foreground since roughly device boot, using
 * UsageStatsManager, in a grid that shows each app's share as a percentage. refresh posts message
 * 1 to show the progress bar and queries usage stats on a background thread into processList and
 * totalTime. It then posts message 2, so the main-thread handler passes the list to
 * ProcessAdapter, which loads labels and icons and builds one ProcessItemView per row. Message 10,
 * sent once during setup, attaches a popup menu to grid items for opening app details, launching
 * and uninstalling. The views, packageManager and adapter are set in onCreateView and
 * onActivityCreated before any message is posted.
 */
package app.app2sd

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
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

class ProcessUsageFragment : Fragment() {
    lateinit var layout: LinearLayout
    lateinit var progressBar: LinearLayout
    private lateinit var gridView: GridView
    private lateinit var resources: Resources
    private lateinit var packageManager: PackageManager
    private lateinit var adapter: ProcessAdapter
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Written by the refresh thread and read by the handler on message 2; each query assigns a new
     * list rather than changing the old one.
     */
    lateinit var processList: List<ProcessItem>

    /**
     * Set in onActivityCreated to twice the size_3 dimension in pixels and used on all four sides
     * of every row.
     */
    var padding: Int = 0
        private set
    var iconSize: Int = 0
        private set
    /**
     * The divisor for every item's percentage. It holds the last query's foreground total plus
     * one, and loadInfo reads it, so a query must finish before items load their info.
     */
    var totalTime: Long = 0
        private set

    /**
     * Time is the package's foreground milliseconds, taken from UsageStats.
     */
    inner class ProcessItem(private val time: Long, val packageName: String?) {
        var label: String? = null
            private set
        var icon: Drawable? = null
            private set
        /**
         * Only loadInfo sets this. ProcessItemView reads it, so loadInfo must run before
         * createView, and updateItems makes sure of that.
         */
        lateinit var power: String

        fun createView(context: Context): View {
            return ProcessItemView(context)
        }

        /**
         * The work runs only once per item, because label is never null after the first call. If
         * the lookup throws, icon stays null and the label gets the fallback text.
         */
        fun loadInfo() {
            if (this.label == null) {
                try {
                    val applicationInfo = packageManager.getApplicationInfo(packageName!!, 1)
                    icon = applicationInfo.loadIcon(packageManager)
                    label = applicationInfo.loadLabel(packageManager).toString()
                } catch (e: Exception) {
                }

                if (this.label == null) {
                    this.label = "Unkown"
                }
                // For example, 600 ms out of a totalTime of 1001 gives 600*100.0/1001, which
                // prints as 59.94%.
                this.power = String.format("%.2f", time * 100.0 / totalTime) + "%"
            }
        }

        /**
         * One row holds the icon at iconSize square, then the name, then the percentage at the
         * right.
         */
        inner class ProcessItemView(context: Context) : LinearLayout(context) {
            init {
                this.orientation = HORIZONTAL
                this.setPadding(padding, padding, padding, padding)
                this.setBackgroundColor(DeviceSettings.getThemeColor(context, R.attr.color_item_background))
                this.gravity = Gravity.CENTER_VERTICAL

                val imageView = ImageView(context)
                imageView.setImageDrawable(icon)
                this.addView(imageView, iconSize, iconSize)

                val textLayout = LinearLayout(context).apply {
                    this.orientation = VERTICAL
                    this.gravity = Gravity.CENTER_VERTICAL
                    this.setPadding(2, 0, 0, 0)

                    val nameTextView = TextView(context).apply {
                        this.textSize = 16f
                        this.isSingleLine = true
                        this.text = label
                    }
                    this.addView(nameTextView)
                }
                // Weight 1 lets the name column take the leftover width, which pushes the
                // percentage to the row's end.
                this.addView(textLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f))

                val percentTextView = TextView(context).apply {
                    this.text = power
                    this.textSize = 16f
                    this.isSingleLine = true
                    this.setPadding(5, 0, 0, 0)
                }
                this.addView(percentTextView)
            }
        }
    }

    inner class ProcessAdapter(context: Context) : ArrayAdapter<ProcessItem>(context, android.R.layout.simple_list_item_1) {

        fun loadSettings() {
            sharedPreferences.getBoolean("showWidget", true)
            sharedPreferences.getBoolean("showService", true)
            sharedPreferences.getBoolean("showLuncher", true)
            sharedPreferences.getBoolean("showMain", true)
        }

        /**
         * Called on the main thread from message 2. Info is loaded before addAll, so every row
         * that getView asks for already has power set.
         */
        fun updateItems(items: List<ProcessItem>) {
            clear()
            for (processItem in items) {
                processItem.loadInfo()
            }
            addAll(items)
            notifyDataSetChanged()
        }

        /**
         * Each call builds a fresh row from the item rather than reusing convertView.
         * requireActivity throws if the fragment has been detached.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val processItem = getItem(position)!!
            return processItem.createView(requireActivity())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        layout = inflater.inflate(R.layout.batteryuse_main, container, false) as LinearLayout
        layout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background))
        layout.findViewById<View>(R.id.linearLayout).setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_buttonbar))
        return layout
    }

    /**
     * The handler touches gridView, progressBar and adapter, so all three are assigned before the
     * first message is sent below.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.resources = getResources()
        packageManager = requireActivity().packageManager
        val inflater = LayoutInflater.from(activity)
        setInflater(inflater)
        sharedPreferences = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_PRIVATE)
        resources.getDimension(R.dimen.size_5)
        iconSize = resources.getDimensionPixelSize(R.dimen.size_38)
        padding = 2 * resources.getDimensionPixelSize(R.dimen.size_3)

        this.progressBar = layout.findViewById(R.id.progressBar)
        this.gridView = layout.findViewById(R.id.listView1)

        layout.findViewById<Button>(R.id.button2).setOnClickListener {
            onRefreshClicked(it)
        }
        layout.findViewById<Button>(R.id.button1).setOnClickListener {
            onPowerUsageClicked(it)
        }

        adapter = ProcessAdapter(requireActivity())
        // For a 1080-pixel-wide screen this gives 1080/350 = 3 columns. A width under 350 gives 0,
        // which is raised to 1.
        var numColumns = BitmapUtils.getScreenWidth(activity) / 350
        if (numColumns < 1) numColumns = 1
        this.gridView.numColumns = numColumns
        this.gridView.adapter = adapter

        requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Handler messages run in the order they are posted, so the item listener is attached
        // before refresh's message 1 hides the grid.
        handler.sendEmptyMessage(10)
        adapter.loadSettings()
        refresh()
    }

    private fun onRefreshClicked(view: View) {
        refresh()
    }

    private fun onPowerUsageClicked(view: View) {
        startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
    }

    /**
     * Message 1 is posted before the thread starts, so the progress bar shows before message 2 can
     * arrive. Each tap starts its own thread.
     */
    fun refresh() {
        handler.sendEmptyMessage(1)
        object : Thread() {
            override fun run() {
                processList = queryProcessList()
                handler.sendEmptyMessage(2)
            }
        }.start()
    }

    fun queryProcessList(): List<ProcessItem> {
        // Fresh list and total per query, so a second refresh does not refill the list the main
        // thread is showing or add to the first query's total.
        val allProcesses: MutableList<ProcessItem> = ArrayList()
        val packageList: MutableList<String> = ArrayList()
        val usageStatsManager = requireActivity().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // The total starts at 1, so the divisor in loadInfo is never zero even when no app has
        // foreground time. For example, times of 600 and 400 give 1001.
        var totalTime: Long = 1

        val currentTimeMillis = System.currentTimeMillis()
        // The window runs from now minus the uptime clock up to now. The uptime clock skips deep
        // sleep, so the start falls at or after boot.
        val stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, currentTimeMillis - SystemClock.uptimeMillis(), currentTimeMillis)

        // After this sort, the first entry kept for each package is its largest one. Later
        // duplicates and entries with zero foreground time are skipped.
        stats.sortByDescending { it.totalTimeInForeground }
        for (usageStats in stats) {
            if (!packageList.contains(usageStats.packageName)) {
                if (usageStats.totalTimeInForeground > 0) {
                    totalTime += usageStats.totalTimeInForeground
                    allProcesses.add(ProcessItem(usageStats.totalTimeInForeground, usageStats.packageName))
                    packageList.add(usageStats.packageName)
                }
            }
        }

        // The field is assigned on the background thread before message 2 is posted, so loadInfo
        // on the main thread sees this query's total.
        this.totalTime = totalTime
        return allProcesses
    }

    // 1: loading started, 2: list ready, 10: attach the item menu to the grid
    val handler: Handler = object : Handler() {
        // Handler() with no argument binds to the looper of the thread that builds the fragment,
        // so these cases run on that thread.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    gridView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                2 -> {
                    adapter.updateItems(processList)
                    gridView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                10 -> {
                    // The item is looked up by its position when tapped, so it comes from whatever
                    // list the adapter holds at that moment.
                    gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                        val item = adapter.getItem(position)
                        val popupMenu = PopupMenu(activity, view)

                        popupMenu.menu.apply {
                            this.add(0, 0, 0, R.string.kill)
                            this.add(0, 1, 0, R.string.switchto)
                            this.add(0, 2, 0, R.string.uninstall_uninstall)
                            this.add(0, 3, 0, R.string.file_details_attr)
                        }
                        popupMenu.setOnMenuItemClickListener { menuItem ->
                            when (menuItem.itemId) {
                                0 -> DeviceSettings.openAppDetails(activity, item!!.packageName)
                                1 -> {
                                    // Launching this app's own package is skipped. A null launch
                                    // intent does nothing, and an exception while getting or
                                    // starting it shows a short toast.
                                    if (item!!.packageName != requireActivity().packageName) {
                                        try {
                                            val launchIntent = packageManager.getLaunchIntentForPackage(item.packageName!!)
                                            if (launchIntent != null) {
                                                startActivity(launchIntent)
                                            }
                                        } catch (exception: Exception) {
                                            Toast.makeText(activity, getString(R.string.switchto_fail), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                                2 -> DeviceSettings.uninstallPackage(activity, item!!.packageName)
                                3 -> DeviceSettings.openAppDetails(activity, item!!.packageName)
                            }
                            // Returning true marks the menu click as handled for every id.
                            true
                        }
                        popupMenu.show()
                    }
                }
            }
        }
    }

    fun setInflater(inflater: LayoutInflater) {}
}
