/*
 * Builds and runs a status screen for the host activity, with battery, CPU, RAM and storage
 * readouts and two grids of tool shortcuts. createView inflates the layout and binds the battery
 * text views, so it must run before init, which reads them. The first init call measures the
 * screen, wires click listeners, reads total RAM once, starts polling and registers a battery
 * receiver; later calls only restart polling. A background thread posts RAM and CPU gauge updates
 * to the UI thread every 1.5 seconds. The battery receiver stores the latest temperature and
 * voltage in the companion object, and the unit-toggle listeners read them back from there.
 */
package com.brarilor

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView

import assistant.cleanassistant.TaskManager

import com.pelsaza.paid.R
import com.mopub.ad.AdControl
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings.dpToPx
import com.tools.tools.DeviceSettings.getStorageVolumes
import com.tools.tools.DeviceSettings.getThemeColor
import com.tools.tools.DeviceSettings.tintDrawable
import com.tools.tools.GaugeView
import com.tools.tools.MyGridView
import com.tools.tp.SystemInfoFragment
import com.tools.widget.ClearTask

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.DecimalFormat

class StatusTab(val activity: MainActivity) {
    /**
     * Screen width in pixels, halved in landscape by init, so the gauges and bitmaps are sized for
     * half the screen there.
     */
    var screenWidth = 0f
        private set
    /**
     * Width of each gauge, set to 28.3% of screenWidth. For example, a 1080 px portrait screen
     * gives about 305.6 px.
     */
    private var barWidth = 0f
    var spacing = 0
        private set
    /**
     * Zero means init has not yet done its one-time setup. init fills it from a dimension resource
     * and then takes the short branch on later calls.
     */
    private var padding = 0
    var imageSize = 0
        private set
    /**
     * Total RAM in units of 1000 bytes, rounded by convertMemory. It stays zero if the
     * /proc/meminfo read fails.
     */
    private var totalMem: Long = 0
    /**
     * Rounded total RAM label such as "4GB", set by convertMemory and appended to the RAM readout.
     */
    private var ramText = ""
    /**
     * Controls the polling loop in startUpdates. Setting it to false stops the thread after its
     * current sleep, and it blocks a second thread from starting while true.
     */
    var isRunning = false

    /**
     * Both gauges are created lazily on the first update, because barWidth is only known after
     * init.
     */
    private var ramBar: GaugeView? = null
    private var cpuBar: GaugeView? = null

    lateinit var layout: View
    lateinit var resources: Resources
    lateinit var layoutInflater: LayoutInflater
    lateinit var activityManager: ActivityManager
    lateinit var outMemory: ActivityManager.MemoryInfo
    lateinit var batteryReceiver: BroadcastReceiver
    lateinit var batteryTextViewTem: TextView
    lateinit var batteryTextViewVol: TextView
    lateinit var batteryImageView: ImageView

    lateinit var cpuLinearLayout: LinearLayout
    lateinit var ramLinearLayout: LinearLayout

    lateinit var cpuTextView: TextView
    lateinit var ramTextView: TextView
    lateinit var progressBar: LinearLayout
    lateinit var statusView: View

    /**
     * Holds the most recent battery readings in class-wide storage. The receiver writes them, and
     * the toggle listeners redraw text from them without waiting for the next broadcast.
     */
    companion object DeviceInfo {
        /**
         * Whole degrees Celsius, already divided from the tenths that the broadcast reports.
         */
        private var batteryTemperature = 0
        /**
         * Millivolts as reported by the battery broadcast.
         */
        private var batteryVoltage = 0

        fun getBatteryTemperature(): Int {
            return batteryTemperature
        }

        fun getBatteryVoltage(): Int {
            return batteryVoltage
        }

        fun setBatteryTemperature(tem: Int){
            batteryTemperature = tem
        }

        fun setBatteryVoltage(vol: Int){
            batteryVoltage = vol
        }

        /**
         * Scans the children of a directory for entries whose name contains "mmc". It returns the
         * trimmed, upper-cased first line of the first readable "type" file it finds. It returns
         * null when the path is not a directory, cannot be listed, or no entry yields a value.
         */
        fun readMmcType(pathname: File): String? {
            if (pathname.isDirectory) {
                // listFiles returns null for an unreadable directory, which ends the search with
                // null.
                val files: Array<File> = pathname.listFiles() ?: return null
                for (file in files) {
                    val name: String = file.name
                    if (name.contains("mmc")) {
                        // A missing or unreadable type file is skipped so the next matching entry
                        // can still be tried.
                        try {
                            val fileName = file.path + "/type"
                            return BufferedReader(FileReader(fileName)).use { it.readLine().trim().toUpperCase() }
                        } catch (e: Exception) {
                            println("Exception")
                        }
                    }
                }
            }
            return null
        }

        /**
         * Reports whether any host under /sys/class/mmc_host has a card whose type reads "SD". It
         * returns false when the directory cannot be listed, for example on devices without it.
         */
        fun hasSdCard(): Boolean {
            val pathname = File("/sys/class/mmc_host/")
            val files: Array<File>? = pathname.listFiles()
            if (files == null) {
                return false
            }
            for (file in files) {
                val type: String? = readMmcType(file)
                if (type != null && type == "SD") {
                    return true
                }
            }
            return false
        }

        /**
         * Returns a pair of byte counts for the filesystem holding the path: index 0 is the total
         * space and index 1 is the space usable by this app.
         */
        fun getStorageSpace(path: String): LongArray {
            val file = File(path)
            return longArrayOf(file.totalSpace, file.usableSpace)
        }

        /**
         * Returns two strings: the number of entries in the task manager's list, and the sum of
         * their sizes formatted by BitmapUtils. An empty list gives "0" and the formatted zero
         * size.
         */
        fun getTaskSummary(context: Context): Array<String?> {
            val processes: List<TaskManager.AppItem> = TaskManager.init(context).taskList
            val size: Int = processes.size
            var memory: Long = 0
            for (process in processes) {
                memory += process.size
            }
            var arrayOfString = arrayOfNulls<String>(2)
            arrayOfString[0] = size.toString()
            arrayOfString[1] = BitmapUtils.convertFileSize(memory)
            return arrayOfString
        }

    }

    /**
     * initActivity currently does nothing. The receiver is only created here; init registers it
     * once the views it writes to exist.
     */
    init {
        initActivity(activity)
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                    // A missing level extra defaults to 0.
                    var level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                    // Values above 100 are divided by ten until they fit. For example, 1000
                    // becomes 100 and 850 becomes 85.
                    while (level > 100) {
                        level /= 10
                    }
                    // The extra is in tenths of a degree Celsius, so 315 becomes 31, and integer
                    // division drops the fraction.
                    val tem = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10
                    setBatteryTemperature(tem)
                    // A missing voltage extra is stored as -10.
                    setBatteryVoltage(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -10))
                    // The battery bitmap is drawn at 20% of screenWidth for the current level.
                    batteryImageView.setImageBitmap(
                            BitmapUtils.createBatteryBitmap(this@StatusTab.activity, 0.2f * screenWidth, level))
                    val sp: SharedPreferences = this@StatusTab.activity
                            .getSharedPreferences(this@StatusTab.activity.packageName, Context.MODE_PRIVATE)
                    // The "isC" and "isV" preferences default to true, so Celsius and volts are
                    // shown until the user taps to toggle.
                    if (sp.getBoolean("isC", true))
                        batteryTextViewTem.setText("" + tem + "°C")
                    else
                        batteryTextViewTem.setText("" + (tem * 1.8f + 32).toInt() + "°F")

                    if (sp.getBoolean("isV", true)) {
                        val df = DecimalFormat("####.0")
                        // Millivolts are converted to volts with one decimal. For example, 4123 mV
                        // gives 4.123, shown as "4.1V".
                        batteryTextViewVol.setText("" + df.format(getBatteryVoltage() / 1000f) + "V")
                    } else {
                        val df = DecimalFormat("####")
                        // The millivolt form shows the raw integer, such as "4123mV".
                        batteryTextViewVol.text = "${df.format(getBatteryVoltage())}mV"
                    }
                }
            }
        }
    }

    /**
     * Requires createView to have run, since it uses layout and the battery text views. On the
     * first call it does all the wiring. Each later call only restarts the polling loop, which
     * matters after something has set isRunning to false.
     */
    fun init() {
        resources = activity.resources
        // The padding field doubles as the first-run flag because it is assigned inside this
        // branch.
        if (padding == 0) {
            val dm = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(dm)
            screenWidth = dm.widthPixels.toFloat()
            // In landscape the status content gets half the width, so all width-based sizes are
            // halved.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                screenWidth /= 2f
            barWidth = 0.283f * screenWidth
            padding = resources.getDimensionPixelSize(R.dimen.size_15)
            resources.getDimensionPixelSize(R.dimen.status_textSize)
            spacing = resources.getDimension(R.dimen.size_6).toInt()
            imageSize = resources.getDimension(R.dimen.status_imageSize).toInt()

            cpuLinearLayout = layout.findViewById(R.id.linearLayout1)
            ramLinearLayout = layout.findViewById(R.id.linearLayout2)

            // The battery image is bound here, before the receiver is registered below, because
            // the receiver draws into it.
            batteryImageView = layout.findViewById(R.id.imageView3)

            activity.runOnUiThread {
                batteryImageView.setOnClickListener {
                    AdControl.sendMessage(this@StatusTab.activity, "status_batteryimage")
                    // On API 26 and above, the system battery-usage screen opens. On older
                    // versions, the in-app fragment identified by the tools_batteryuse string id
                    // opens instead.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
                        this@StatusTab.activity.startActivity(intent)
                    } else {
                        val intent = Intent(this@StatusTab.activity, ToolsFramageManager::class.java)
                        intent.putExtra("fragmentId", R.string.tools_batteryuse)
                        this@StatusTab.activity.startActivity(intent)
                    }
                }
            }

            cpuTextView = layout.findViewById(R.id.textView1)
            ramTextView = layout.findViewById(R.id.textView2)
            // Assigning flags replaces every paint flag with underline alone, which is why
            // anti-aliasing is turned back on right after.
            batteryTextViewTem.getPaint().flags = Paint.UNDERLINE_TEXT_FLAG
            batteryTextViewTem.getPaint().isAntiAlias = true
            val sp: SharedPreferences = this@StatusTab.activity
                    .getSharedPreferences(this@StatusTab.activity.packageName, Context.MODE_PRIVATE)
            activity.runOnUiThread {
                // Each tap flips the stored unit and redraws from the last broadcast's
                // temperature. commit writes the preference synchronously, so the receiver's next
                // update sees the new unit.
                batteryTextViewTem.setOnClickListener {
                    AdControl.sendMessage(this@StatusTab.activity, "status_batterytem")
                    val isCelsius = sp.getBoolean("isC", true)
                    if (!isCelsius) {
                        sp.edit().putBoolean("isC", true).commit()
                        batteryTextViewTem.text = "${getBatteryTemperature()}°C"
                    } else {
                        sp.edit().putBoolean("isC", false).commit()
                        batteryTextViewTem.text = "${(getBatteryTemperature() * 1.8f + 32).toInt()}°F"
                    }
                }
            }

            batteryTextViewVol.getPaint().flags = Paint.UNDERLINE_TEXT_FLAG
            batteryTextViewVol.getPaint().isAntiAlias = true
            activity.runOnUiThread {
                // Mirrors the temperature toggle: it flips "isV" and redraws from the stored
                // millivolt reading.
                batteryTextViewVol.setOnClickListener{
                    AdControl.sendMessage(this@StatusTab.activity, "status_batteryvol")
                    val isVolts = sp.getBoolean("isV", true)
                    if (!isVolts) {
                        sp.edit().putBoolean("isV", true).commit()
                        val df = DecimalFormat("####.0")
                        batteryTextViewVol.text = "${df.format(getBatteryVoltage() / 1000f)}V"
                    } else {
                        sp.edit().putBoolean("isV", false).commit()
                        val df = DecimalFormat("####")
                        batteryTextViewVol.text = "${df.format(getBatteryVoltage())}mV"
                    }
                }
            }

            // The CPU and RAM panels share one listener, which opens ClearTask with the isHome
            // extra set.
            var cpuAndRamOnClick = View.OnClickListener {
                AdControl.sendMessage(this@StatusTab.activity, "status_batterycpuorram")
                val intent = Intent(this@StatusTab.activity, ClearTask::class.java)
                intent.putExtra("isHome", true)
                this@StatusTab.activity.startActivity(intent)
            }
            activity.runOnUiThread {
                cpuLinearLayout.setOnClickListener(cpuAndRamOnClick)
                ramLinearLayout.setOnClickListener(cpuAndRamOnClick)
            }

            activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            outMemory = ActivityManager.MemoryInfo()
            try {
                // The first line of /proc/meminfo is read. Its second whitespace-separated token
                // is the total memory in kB. For example, "MemTotal: 3800000 kB" gives parts[1] =
                // "3800000".
                val str = BufferedReader(FileReader("/proc/meminfo")).use { it.readLine() }
                val parts: Array<String> = str.split(Regex("\\s+")).dropLastWhile { it.isEmpty() }.toTypedArray()
                // The kB value is multiplied by 1024 to get bytes before convertMemory rounds it.
                // An IOException leaves totalMem at zero.
                totalMem = convertMemory(parts[1].toLong() * 1024.toDouble())
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Polling starts only after activityManager and outMemory are set above, because
            // updateRam uses both on its first run.
            startUpdates()
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_BATTERY_CHANGED)
            // The battery-changed broadcast is sticky, so the receiver fires once at registration
            // with the current state as well as on later changes.
            activity.registerReceiver(batteryReceiver, filter)

            val fab = layout.findViewById(R.id.fab) as ImageView
            activity.runOnUiThread {
                fab.setOnClickListener {
                    this@StatusTab.activity.toggleStatusTab()
                }
            }
            progressBar = layout.findViewById(R.id.progressBar)
            statusView = layout.findViewById(R.id.nestedScrollView)
            // Storage volumes are fetched on a worker thread. All view building then happens
            // inside runOnUiThread, since views may only be touched on the UI thread.
            object : Thread() {
                override fun run() {
                    val volumes: List<File> = getStorageVolumes(activity)
                    activity.runOnUiThread {
                        try {
                            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f)
                            val storageList = layout.findViewById(R.id.linearLayout_storage) as LinearLayout
                            activityManager.getMemoryInfo(outMemory)
                            outMemory.availMem / 1024 //(KB)
                            // The first two volumes get fixed labels from these string ids; any
                            // further volume is labelled with its directory name.
                            val strings = intArrayOf(R.string.systeminfo_interna, R.string.app2sd_table2)
                            // Any exception inside this loop stops the remaining volumes from
                            // being added. The grids below are still built because they sit
                            // outside the try.
                            for (i in 0..(volumes.size - 1)) {
                                val item = layoutInflater.inflate(R.layout.item_storage, null)
                                // Used bytes are total minus free. For example, 64 GB total with
                                // 34 GB free gives 30 GB used.
                                val used = volumes[i].totalSpace - volumes[i].freeSpace

                                if (i < 2) {
                                    (item.findViewById(R.id.textView) as TextView).setText(strings[i])
                                } else {
                                    (item.findViewById(R.id.textView) as TextView).setText(volumes[i].name)
                                }
                                (item.findViewById(R.id.textView) as TextView).setTextColor(getThemeColor(activity, R.attr.color_cpu))
                                val storageImage = item.findViewById(R.id.imageView) as ImageView
                                // The storage bar percent is the integer 100 × used / total. For
                                // example, 30 GB used of 64 GB gives 46. A volume with zero total
                                // space throws here and ends the loop.
                                storageImage.setImageBitmap(BitmapUtils.createStorageBitmap(activity,
                                        "${BitmapUtils.convertFileSize(used)}/${BitmapUtils.convertFileSize(volumes[i].totalSpace)}",
                                        screenWidth * 9 / 10, (100 * used / volumes[i].totalSpace).toInt()))
                                activity.runOnUiThread {
                                    storageImage.setOnClickListener{
                                        AdControl.sendMessage(this@StatusTab.activity, "status_storage")
                                        val intent = Intent(this@StatusTab.activity, ToolsFramageManager::class.java)
                                        // The lambda captures the loop index, so each item opens
                                        // the file manager on its own volume's path.
                                        intent.putExtra("path", volumes[i].absolutePath)
                                        intent.putExtra("fragmentId", R.string.tools_fileManager)
                                        this@StatusTab.activity.startActivity(intent)
                                    }
                                }
                                val analysisButton = item.findViewById(R.id.analysis) as ImageView
                                analysisButton.setImageDrawable(tintDrawable(resources, R.drawable.pop_analysis,
                                        getThemeColor(activity, R.attr.color_cpu)))
                                val strokeWidth = dpToPx(activity, 1).toInt()
                                (analysisButton.background as GradientDrawable).setStroke(
                                        strokeWidth, getThemeColor(activity, R.attr.color_cpu))
                                (analysisButton.background as GradientDrawable).setColor(getThemeColor(activity, R.attr.color_item_background))
                                activity.runOnUiThread {
                                    analysisButton.setOnClickListener {
                                        AdControl.sendMessage(this@StatusTab.activity, "status_storageanalysis")
                                        val intent = Intent(this@StatusTab.activity, ToolsFramageManager::class.java)
                                        // Volumes past the second reuse strings[1] as their
                                        // fragment id.
                                        intent.putExtra("fragmentId", strings[if (i < 2) i else 1])
                                        intent.putExtra("path", volumes[i].absolutePath)
                                        this@StatusTab.activity.startActivity(intent)
                                    }
                                }
                                storageList.addView(item, params)
                            }
                        } catch (ex: Exception) {
                            println("Exception: " + ex.message)
                        }
                        // The cleaning grid always has three columns. Each tap passes the tapped
                        // view's id, which ClearAdapter sets to the tool's string resource id, as
                        // the fragment to open.
                        val clear = MyGridView(activity)
                        clear.setFocusable(false)
                        (layout.findViewById(R.id.clearContainer) as LinearLayout).addView(clear)
                        clear.setNumColumns(3)
                        clear.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                        clear.setGravity(Gravity.CENTER)
                        clear.setAdapter(ClearAdapter(activity))
                        clear.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                            val intent = Intent(this@StatusTab.activity, ToolsFramageManager::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            intent.putExtra("fragmentId", view.getId())
                            AdControl.sendMessage(this@StatusTab.activity, "status_tools${position}")
                            this@StatusTab.activity.startActivity(intent)
                        })
                        val tools: GridView = MyGridView(activity)
                        tools.setFocusable(false)
                        (layout.findViewById(R.id.toolsContainer) as LinearLayout).addView(tools)
                        // The column count is screen density divided by 160, capped at 3 in
                        // landscape and 2 in portrait. For example, 480 dpi gives 3, which
                        // portrait caps to 2.
                        var numColumns = BitmapUtils.getDensityDpi(activity) / 160
                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (numColumns > 3) {
                                numColumns = 3
                            }
                        } else {
                            if (numColumns > 2) {
                                numColumns = 2
                            }
                        }
                        tools.setNumColumns(numColumns)
                        tools.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                        tools.setGravity(Gravity.CENTER)
                        tools.setAdapter(ToolsAdapter(activity))
                        tools.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                            val intent = Intent(this@StatusTab.activity, ToolsFramageManager::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            // As with the cleaning grid, the view id is the tool's string resource
                            // id and selects the fragment.
                            intent.putExtra("fragmentId", view.getId())
                            AdControl.sendMessage(this@StatusTab.activity, "status_tools${position}")
                            this@StatusTab.activity.startActivity(intent)
                        })
                        // The loading indicator is swapped for the content only after both grids
                        // exist, which also ends the wait when the storage loop failed partway.
                        progressBar.visibility = View.GONE
                        statusView.visibility = View.VISIBLE
                        val adLayout = layout.findViewById(R.id.nativeAdContainer) as LinearLayout
                        // The activity keeps a reference to the ad container before the home ad is
                        // requested into it.
                        activity.adLayout = adLayout
                        AdControl.getAdForHome(activity, adLayout, false)
                    }
                }
            }.start()
        } else {
            startUpdates()
        }
    }

    fun initActivity(activity: Activity) {
    }


    /**
     * Builds eight prebuilt TextViews, one per tool, each holding a left icon tinted with the
     * theme's image color. Each view's id is set to its label's string resource id, which the
     * grid's click handler uses as the fragment id.
     */
    inner class ToolsAdapter(context: Context) : ArrayAdapter<TextView>(context, android.R.layout.simple_list_item_1) {

        init {
            val tools: Array<IntArray> = arrayOf(
                    intArrayOf(R.string.tools_installer, R.drawable.pop_install),
                    intArrayOf(R.string.tools_appbackup, R.drawable.pop_backup),
                    intArrayOf(R.string.tools_app2sd, R.drawable.pop_app2sd),
                    intArrayOf(R.string.tools_startup, R.drawable.pop_startup),
                    intArrayOf(R.string.tools_batteryuse, R.drawable.pop_batteryusage),
                    intArrayOf(R.string.tools_fileManager, R.drawable.pop_file),
                    intArrayOf(R.string.tools_systeminfo, R.drawable.pop_systeminfo),
                    intArrayOf(R.string.tools_permission, R.drawable.pop_permission)
            )
            var themeColor = getThemeColor(this@StatusTab.activity, R.attr.color_imagetint)
            for (i in 0..7) {
                val view = TextView(this@StatusTab.activity)
                view.setText(tools[i][0])
                val drawable = resources.getDrawable(tools[i][1])
                // Icons are sized to imageSize, which init sets. The adapter must therefore be
                // built after init's measurements; here it is built inside init's UI block.
                drawable.setBounds(0, 0, imageSize, imageSize)
                drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)
                view.setCompoundDrawables(drawable, null, null, null)
                view.setCompoundDrawablePadding(spacing)
                view.setId(tools[i][0])
                view.setSingleLine()
                view.gravity = Gravity.CENTER_VERTICAL
                view.setPadding(spacing, spacing * 2, spacing, spacing)
                add(view)
            }
        }

        /**
         * Each position returns its own prebuilt view and ignores convertView, so rows are never
         * recycled across positions.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): android.view.View {
            return getItem(position)!!
        }
    }

    /**
     * Builds the six cleaning shortcuts the same way as ToolsAdapter, but with the icon above the
     * text at 1.5 times imageSize. For example, an imageSize of 40 gives 60 px icons. The label
     * stays centered under the icon.
     */
    inner class ClearAdapter(context: Context) : ArrayAdapter<TextView>(context, android.R.layout.simple_list_item_1) {

        init {
            val tools: Array<IntArray> = arrayOf(
                    intArrayOf(R.string.tools_imageclear, R.drawable.pop_photo),
                    intArrayOf(R.string.tools_videoclear, R.drawable.filemanager_media),
                    intArrayOf(R.string.tools_bigfileclear, R.drawable.systemclean_big),
                    intArrayOf(R.string.tools_cache, R.drawable.pop_cache),
                    intArrayOf(R.string.tools_clean, R.drawable.pop_clean),
                    intArrayOf(R.string.tools_uninstall, R.drawable.pop_uninstall)
            )
            val themeColor = getThemeColor(this@StatusTab.activity, R.attr.color_imagetint)
            for (i in 0..5) {
                val view = TextView(this@StatusTab.activity)
                view.setText(tools[i][0])
                val drawable = resources.getDrawable(tools[i][1])
                drawable.setBounds(0, 0, (imageSize * 1.5).toInt(), (imageSize * 1.5).toInt())
                drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)
                view.setCompoundDrawables(null, drawable, null, null)
                view.setCompoundDrawablePadding(spacing)
                view.setId(tools[i][0])
                view.setSingleLine()
                view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                view.setPadding(spacing, spacing * 2, spacing, spacing * 2)
                add(view)
            }
        }

        /**
         * Returns the prebuilt view for the position. Recycling would put one tool's view in
         * another's slot.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): android.view.View {
            return getItem(position)!!
        }
    }


    /**
     * Must be called before init, because it assigns layoutInflater, layout and both battery text
     * views, which init and the receiver use.
     */
    fun createView(): View {
        layoutInflater = LayoutInflater.from(activity)
        layout = layoutInflater.inflate(R.layout.main_status, null)
        layout.setBackgroundColor(getThemeColor(activity, R.attr.color_background))

        batteryTextViewTem =  layout.findViewById(R.id.textView4)
        batteryTextViewVol = layout.findViewById(R.id.textView44)
        batteryTextViewTem.setTextColor(getThemeColor(activity, R.attr.color_battery))
        batteryTextViewVol.setTextColor(getThemeColor(activity, R.attr.color_battery))
        (layout.findViewById(R.id.textView3) as TextView).setTextColor(getThemeColor(activity, R.attr.color_battery))
        (layout.findViewById(R.id.textView33) as TextView).setTextColor(getThemeColor(activity, R.attr.color_battery))
        return layout
    }

    /**
     * The CPU percent from SystemInfoFragment is clamped to at most 100. The gauge is created on
     * the first call and added with width barWidth and the height it reports as arcSize.
     */
    fun updateCpu() {
        var cpuPercent = SystemInfoFragment.getCpuUsage()
        val temperature = SystemInfoFragment.getCpuTemperature()
        if (cpuPercent > 100) {
            cpuPercent = 100
        }
        if (cpuBar == null) {
            cpuBar = GaugeView(activity, "C P U", barWidth, cpuPercent)
            cpuLinearLayout.addView(cpuBar, LinearLayout.LayoutParams(barWidth.toInt(), cpuBar!!.arcSize))
        }
        cpuBar!!.setPercent(cpuPercent)
        // The CPU temperature is appended after the status_battery_tem string with a Celsius
        // suffix.
        cpuTextView.text = activity.getString(R.string.status_battery_tem) + temperature + "°C"
    }


    /**
     * Takes a size in thousands of bytes and picks a unit by powers of 1000. For example, 850
     * gives "850KB", 2,500 is formatted as 2.5 with "MB", and 2,500,000 as 2.5 with "GB". The
     * decimal style comes from BitmapUtils.decimalFormat.
     */
    fun formatSize(size: Long): String {
        if (size < 1000) {
            return size.toString() + "KB"
        }
        return if (size < 1000000L) {
            java.lang.StringBuilder().append(BitmapUtils.decimalFormat.format(size / 1000.0)).append("MB").toString()
        } else
            java.lang.StringBuilder().append(BitmapUtils.decimalFormat.format(size / 1000000.0)).append("GB").toString()
    }

    fun updateRam() {
        activityManager.getMemoryInfo(outMemory)
        // availMem is in bytes, so availableKb is the free memory in units of 1024 bytes.
        val availableKb = outMemory.availMem / 1024
        if (ramBar == null) {
            // totalMem must be nonzero here, because a Long division by zero throws. It is set
            // only by the /proc/meminfo read in init(). The percentage is measured against the
            // rounded total from convertMemory. For example, with totalMem 4,000,000 and
            // availableKb 1,500,000, the gauge shows 62.
            ramBar = GaugeView(activity, "R A M", barWidth, ((totalMem - availableKb) * 100 / totalMem).toInt())
            ramLinearLayout.addView(ramBar, LinearLayout.LayoutParams(barWidth.toInt(), ramBar!!.arcSize))
        }
        ramBar!!.setPercent(((totalMem - availableKb) * 100 / totalMem).toInt())
        // The readout shows the used amount followed by the rounded total label from
        // convertMemory, such as a used size plus " | 4GB".
        ramTextView.setText(formatSize(totalMem - availableKb).toString() + " | " + ramText)
    }

    /**
     * Turns the MemTotal byte count into a rounded size and returns it in units of 1000 bytes. It
     * also sets ramText as a side effect. For example, MemTotal 3,800,000 kB gives 3,891,200,000
     * bytes. That is megabytes = 3891.2, which is over 1000, so gigabytes = 3.8912 rounds to 4.
     * The result is ramText "4GB" and a return value of 4,000,000. Below 1000 MB it rounds to whole
     * MB instead, so 900 MB returns 900,000.
     */
    fun convertMemory(bytes: Double): Long {
        var rounded: Long
        var round: Long = 1000
        val megabytes = (bytes / 1000.0) / 1000.0
        // Exactly 1000 MB takes the megabyte branch, so it gives ramText "1000MB" and returns
        // 1,000,000.
        if (megabytes > round.toDouble()) {
            val gigabytes = megabytes / 1000.0
            ramText = java.lang.StringBuilder().append(Math.round(gigabytes)).append("GB").toString()
            // The rounded gigabytes are scaled to megabytes here. The final multiply by 1000 below
            // then turns either branch's megabyte count into thousands of bytes.
            rounded = Math.round(gigabytes) * round
        } else {
            ramText = java.lang.StringBuilder().append(Math.round(megabytes)).append("MB").toString()
            rounded = Math.round(megabytes)
        }
        round = 1000
        return rounded * round
    }

    /**
     * Starts one background loop that posts a RAM and CPU refresh to the UI thread about every 1.5
     * seconds. The isRunning check stops a repeat call from starting a second loop. The refreshes
     * are posted, not run on this thread, so both update methods touch views only on the UI
     * thread.
     */
    fun startUpdates() {
        if (!isRunning) {
            isRunning = true
            object : Thread() {
                override fun run() {
                    while (isRunning) {
                        activity.runOnUiThread {
                            updateRam()
                            updateCpu()
                        }
                        try {
                            // An interrupt only cuts the current pause short. The loop keeps
                            // running until isRunning becomes false.
                            sleep(1500L)
                        } catch (ex: InterruptedException) {
                        }
                    }
                }
            }.start()
        }
    }


}
