/*
 * Builds a status screen with pie charts and text rows for CPU load and temperature, memory,
 * battery and, when found, primary external and second-volume storage, and keeps it refreshed. The
 * host calls createView first and then initialize, which reads sizes and storage once and then
 * sends refreshAll and initUpdates to the UI thread in that order, so the chart and text fields
 * exist before the handler can touch them. A background thread sends message -1 every 1.5 s to
 * that handler, which re-runs updateMemory and updateCpu; battery values arrive through a
 * broadcast receiver instead. createInfoRow uses a numeric id to either keep a row's text view in
 * a field or fill it once from the stored storage arrays.
 */
package com.brarilor

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.os.BatteryManager
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.pelsaza.paid.R
import com.mopub.ad.AdControl
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.PieChartView
import com.tools.tp.SystemInfoFragment
import com.tools.widget.ClearTask

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

/**
 * Holds one tab's views and readings; the activity supplies context, strings and system services,
 * and its runOnUiThread moves view work onto the UI thread.
 */
class StatusTabOld(val activity: MainActivity) {
    /**
     * Total and free bytes of primary external storage, at index 0 and 1; null when not read or
     * when the total is 0, which keeps its card hidden.
     */
    var externalStorage: LongArray? = null
        private set
    /**
     * Same pair for the second storage volume, read only when getStorageVolumes returns more than
     * one volume.
     */
    var sdCardStorage: LongArray? = null
        private set
    /**
     * Set by the show methods; createInfoRow reads them for ids 10030 to 10032 and 10020 to 10022,
     * so they must be set before those rows are built.
     */
    private var externalUsage: LongArray? = null
    private var sdCardUsage: LongArray? = null
    /**
     * Stays 0 until initialize first loads dimensions, so it also tells initialize whether
     * first-time setup has run.
     */
    private var padding = 0
    private var dotSize = 0
    private var textPadding = 0
    private var arcSize = 0
    /**
     * Keeps the update loop going; setting it false lets the loop end after its current sleep, and
     * while it is true startUpdateThread starts no second thread.
     */
    var isRunning = false
    lateinit var resources: Resources
    lateinit var activityManager: ActivityManager
    lateinit var status: LinearLayout
    lateinit var progressBar: LinearLayout
    lateinit var layout: View
    lateinit var layoutInflater: LayoutInflater
    private var memoryFreeView: TextView? = null
    private var memoryUsedView: TextView? = null
    lateinit var batteryLevel: TextView
    lateinit var batteryTemp: TextView
    lateinit var batteryVoltage: TextView
    private var batteryContainer: LinearLayout? = null
    private var memoryArcView: PieChartView? = null
    lateinit var batteryArcView: PieChartView
    private var cpuUsedText: TextView? = null
    private var cpuIdleText: TextView? = null
    private var cpuTempText: TextView? = null
    private var cpuArcView: PieChartView? = null
    private var cpuContainer: LinearLayout? = null
    /**
     * Total RAM in bytes from /proc/meminfo; stays 0 if reading fails.
     */
    private var totalMemory: Long = 0
    /**
     * One instance filled again by every updateMemory call.
     */
    lateinit var outMemory: ActivityManager.MemoryInfo
    lateinit var phoneInfo: LongArray
    /**
     * Null until initUpdates creates it on the UI thread; the update thread skips sending while it
     * is null.
     */
    var handler: Handler? = null

    lateinit var batteryReceiver: BroadcastReceiver

    init {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in setupBattery delivers
        // the current values at once, then again on each change.
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                    var level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                    // Scales down levels reported on a larger scale until they fit 0 to 100, for
                    // example 1000 becomes 100.
                    while (level > 100) level /= 10
                    val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius; integer division drops
                    // the fraction, so 305 gives 30, and 30 * 1.8 + 32 gives 86 °F.
                    val celsius = temp / 10
                    val fahrenheit = BitmapUtils.decimalFormat.format((celsius * 1.8f + 32).toDouble())
                    // A missing voltage extra shows as -10 mV.
                    val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -10)

                    // The second slice's sweep is the level's share of 360, negated: 75% gives 360
                    // * 75 / 100 = 270, so -270.
                    batteryArcView.setAngles(arrayOf(intArrayOf(0, 360), intArrayOf(0, -(360 * level / 100))))
                    batteryLevel.text = activity.getString(R.string.status_battery_level) + " " + level + "%"
                    batteryTemp.text = activity.getString(R.string.status_battery_tem) + " " + celsius + "°C/" + fahrenheit + "°F"
                    batteryVoltage.text = activity.getString(R.string.status_battery_vol) + " " + voltage + " mV"

                    batteryArcView.invalidate()
                    batteryLevel.invalidate()
                    batteryTemp.invalidate()
                    batteryVoltage.invalidate()
                }
            }
        }
    }

    /**
     * Needs layout, arcSize and padding from createView and initialize; rows 7 to 9 set the
     * lateinit battery text views the receiver writes.
     */
    fun setupBattery() {
        batteryContainer = layout.findViewById<View>(R.id.linear3) as LinearLayout
        batteryContainer!!.orientation = LinearLayout.HORIZONTAL

        // Starts with an empty second slice, which the first broadcast fills.
        batteryArcView = PieChartView(activity, arcSize,
            arrayOf("#de205a", "#49ec73"),
            arrayOf(intArrayOf(0, 360), intArrayOf(0, 0)))
        batteryContainer!!.addView(batteryArcView, arcSize, arcSize)

        val textLayout = LinearLayout(activity)
        textLayout.setPadding(padding, 0, 0, 0)
        textLayout.orientation = LinearLayout.VERTICAL
        textLayout.gravity = Gravity.CENTER_VERTICAL
        textLayout.addView(createInfoRow(7, "#49ec73", R.string.status_battery_level))
        textLayout.addView(createInfoRow(8, "#de205a", R.string.status_battery_tem))
        // Row 9 has no color, so it first shows the memory total text until a battery broadcast
        // replaces it with the voltage.
        textLayout.addView(createInfoRow(9, null, R.string.status_battery_vol))
        batteryContainer!!.addView(textLayout)

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        // Registered only after the rows exist, so the immediate sticky delivery finds every
        // lateinit view set.
        activity.registerReceiver(batteryReceiver, filter)
    }

    /**
     * Runs on the UI thread from refreshAll, after setupCpu and before setupBattery.
     */
    fun setupMemory() {
        activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        outMemory = ActivityManager.MemoryInfo()

        try {
            // Total memory from the first line of /proc/meminfo, in kB there, kept in bytes
            val meminfo = BufferedReader(FileReader("/proc/meminfo")).use { it.readLine() }
            // A line such as "MemTotal:   3903456 kB" splits on whitespace into three tokens;
            // token 1 times 1024 gives 3997138944 bytes. Only IOException is caught, and on it
            // totalMemory stays 0.
            totalMemory = "\\s+".toRegex().split(meminfo, 0).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toLong() * 1024
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val memoryContainer = layout.findViewById<View>(R.id.linear2) as LinearLayout
        memoryContainer.gravity = Gravity.CENTER_VERTICAL
        // The initial sweep of -180 is replaced by updateMemory at the end of this method.
        memoryArcView = PieChartView(activity, arcSize,
            arrayOf("#49ec73", "#de205a"),
            arrayOf(intArrayOf(0, 360), intArrayOf(0, -180)))
        memoryContainer.addView(memoryArcView, arcSize, arcSize)

        val textLayout = LinearLayout(activity)
        textLayout.setPadding(padding, 0, 0, 0)
        textLayout.orientation = LinearLayout.VERTICAL
        textLayout.gravity = Gravity.CENTER_VERTICAL
        textLayout.addView(createInfoRow(4, "#de205a", R.string.status_used))
        textLayout.addView(createInfoRow(5, "#49ec73", R.string.status_free))
        // Row 0 has no color and no field, so it keeps the memory total text set once here.
        textLayout.addView(createInfoRow(0, null, R.string.status_total))
        memoryContainer.addView(textLayout)

        // Fills rows 4 and 5 and the chart just built; memoryUsedView and memoryFreeView must
        // exist first.
        updateMemory()
    }

    fun setupCpu() {
        cpuContainer = layout.findViewById<View>(R.id.linear1) as LinearLayout
        cpuContainer!!.gravity = Gravity.CENTER_VERTICAL

        // Three slices; updateCpu sets the second to the usage sweep and the third to zero.
        cpuArcView = PieChartView(activity, arcSize,
            arrayOf("#49ec73", "#de205a", "#055ecd"),
            arrayOf(intArrayOf(0, 360), intArrayOf(0, -120), intArrayOf(0, 120)))
        cpuContainer!!.addView(cpuArcView, arcSize, arcSize)

        val textLayout = LinearLayout(activity)
        textLayout.setPadding(padding, 0, 0, 0)
        textLayout.orientation = LinearLayout.VERTICAL
        textLayout.gravity = Gravity.CENTER_VERTICAL
        textLayout.addView(createInfoRow(1, "#de205a", R.string.system))
        textLayout.addView(createInfoRow(2, "#055ecd", R.string.user))
        textLayout.addView(createInfoRow(3, "#49ec73", R.string.status_cpu_idea))
        cpuContainer!!.addView(textLayout)

        // Rows 1 to 3 are the text views updateCpu writes, so their labels set above are replaced
        // here by used, idle and temperature text.
        updateCpu()
    }

    /**
     * Expects [total, free] in bytes; storing usage first lets createInfoRow read it for rows
     * 10030 to 10032.
     */
    fun showExternalStorage(usage: LongArray?) {
        externalUsage = usage

        // A zero total leaves the card hidden and keeps the division below from dividing by zero.
        if (usage!![0] != 0L) {
            val extContainer = layout.findViewById<View>(R.id.linear10011) as LinearLayout
            extContainer.gravity = Gravity.CENTER_VERTICAL
            extContainer.visibility = View.VISIBLE

            layout.findViewById<View>(R.id.textView10011).visibility = View.VISIBLE
            // Used share of 360, computed in Long, then negated: total 64 GB with 16 GB free gives
            // 360 * 48 / 64 = 270, so -270.
            val angle = -(360 * (usage[0] - usage[1]) / usage[0]).toInt()
            val extArcView = PieChartView(activity, arcSize,
                arrayOf("#49ec73", "#de205a"),
                arrayOf(intArrayOf(0, 360), intArrayOf(0, angle)))
            extContainer.addView(extArcView, arcSize, arcSize)

            val textLayout = LinearLayout(activity)
            textLayout.setPadding(padding, 0, 0, 0)
            textLayout.orientation = LinearLayout.VERTICAL
            textLayout.gravity = Gravity.CENTER_VERTICAL
            textLayout.addView(createInfoRow(10030, "#de205a", R.string.status_used))
            textLayout.addView(createInfoRow(10031, "#49ec73", R.string.status_free))
            textLayout.addView(createInfoRow(10032, null, R.string.status_total))
            extContainer.addView(textLayout)
        }
    }

    /**
     * Works like showExternalStorage for the second volume, with rows 10020 to 10022.
     */
    fun showSdCardStorage(usage: LongArray?) {
        sdCardUsage = usage

        if (usage!![0] != 0L) {
            val sdContainer = layout.findViewById<View>(R.id.linear1002) as LinearLayout
            sdContainer.gravity = Gravity.CENTER_VERTICAL
            val angle = -(360 * (usage[0] - usage[1]) / usage[0]).toInt()
            val sdArcView = PieChartView(activity, arcSize,
                arrayOf("#49ec73", "#de205a"),
                arrayOf(intArrayOf(0, 360), intArrayOf(0, angle)))
            sdContainer.visibility = View.VISIBLE
            layout.findViewById<View>(R.id.textView1002).visibility = View.VISIBLE
            sdContainer.addView(sdArcView, arcSize, arcSize)

            val textLayout = LinearLayout(activity)
            textLayout.setPadding(padding, 0, 0, 0)
            textLayout.orientation = LinearLayout.VERTICAL
            textLayout.gravity = Gravity.CENTER_VERTICAL
            textLayout.addView(createInfoRow(10020, "#de205a", R.string.status_used))
            textLayout.addView(createInfoRow(10021, "#49ec73", R.string.status_free))
            textLayout.addView(createInfoRow(10022, null, R.string.status_total))
            sdContainer.addView(textLayout)
        }
    }

    /**
     * Finds the buttons on the calling thread but sets their click listeners through
     * runOnUiThread.
     */
    fun bindButtons() {
        val toolsButton = layout.findViewById<View>(R.id.button2) as Button
        activity.runOnUiThread { bindToolsButton(toolsButton, this) }

        val clearButton = layout.findViewById<View>(R.id.button1) as Button
        activity.runOnUiThread { bindClearButton(clearButton, this) }
    }

    fun setPlaceholder(textView: TextView) {
        // Row 6 keeps no reference to its text view.
    }

    /**
     * Must run before initialize, which reads views from layout; the layout is inflated without a
     * parent and its background and button bar get theme colors.
     */
    fun createView(): View {
        layoutInflater = LayoutInflater.from(activity)
        layout = layoutInflater.inflate(R.layout.main_status_old, null)
        layout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background))
        layout.findViewById<View>(R.id.buttonBar).setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_buttonbar))
        return layout
    }

    /**
     * The first call (padding still 0) reads sizes and storage, builds the charts and starts
     * updates; later calls only start the update thread again if it has stopped.
     */
    fun initialize() {
        resources = activity.resources
        if (padding == 0) {
            padding = resources.getDimensionPixelSize(R.dimen.size_15)
            arcSize = resources.getDimension(R.dimen.size_80).toInt()
            textPadding = resources.getDimension(R.dimen.size_5).toInt()
            dotSize = resources.getDimension(R.dimen.size_20).toInt()
            // Index 1 of the volume list is read as the second storage.
            val volumes = DeviceSettings.getStorageVolumes(activity)
            externalStorage = StatusTab.getStorageSpace(Environment.getExternalStorageDirectory().absolutePath)
            if (volumes.size > 1) sdCardStorage = StatusTab.getStorageSpace(volumes[1].absolutePath)

            // A zero total counts as absent, so initUpdates skips that card.
            if (externalStorage != null && externalStorage!![0] == 0L) externalStorage = null
            if (sdCardStorage != null && sdCardStorage!![0] == 0L) sdCardStorage = null

            progressBar = layout.findViewById<View>(R.id.progressBar) as LinearLayout
            status = layout.findViewById<View>(R.id.status) as LinearLayout
            // runOnUiThread runs at once on the UI thread and posts otherwise, so refreshAll still
            // runs before initUpdates, which relies on the charts it creates.
            activity.runOnUiThread { refreshAll(this) }
            val fab = layout.findViewById<View>(R.id.fab) as ImageView
            activity.runOnUiThread { bindFab(fab, this) }

            // Started before the handler exists; ticks are dropped until initUpdates sets it.
            startUpdateThread()
            activity.runOnUiThread { initUpdates(this) }
            bindButtons()
        } else {
            startUpdateThread()
        }
    }

    /**
     * The order matters: setupMemory reads totalMemory before setupBattery's row 9 shows it.
     */
    private fun refreshAll(statusTab: StatusTabOld) {
        statusTab.setupCpu()
        statusTab.setupMemory()
        statusTab.setupBattery()
    }

    private fun initUpdates(statusTab: StatusTabOld) {
        // Only non-null arrays reach the show methods, whose usage!! relies on that.
        if (statusTab.externalStorage != null) statusTab.showExternalStorage(statusTab.externalStorage)
        if (statusTab.sdCardStorage != null) statusTab.showSdCardStorage(statusTab.sdCardStorage)

        // A Handler built without a looper binds to the creating thread's looper, here the UI
        // thread, so the updates it runs touch views on that thread.
        statusTab.handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Swaps the progress bar for the status view, the same change made right after
                    // the handler is set.
                    0 -> {
                        statusTab.progressBar.visibility = View.GONE
                        statusTab.status.visibility = View.VISIBLE
                    }
                    -1 -> {
                        statusTab.updateMemory()
                        statusTab.updateCpu()
                    }
                }
            }
        }
        statusTab.progressBar.visibility = View.GONE
        statusTab.status.visibility = View.VISIBLE
        statusTab.loadNativeAd()
    }

    // Builds a label row; the id picks which field keeps the text view or how its text is filled.
    fun createInfoRow(id: Int, color: String?, text: Int): View {
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL

        val textView = TextView(activity)
        textView.setPadding(textPadding, 0, 0, 0)
        textView.textSize = 17f

        // A color adds a square dot and the label from text; without one the text is totalMemory
        // as a total, which ids 9, 10012, 10022 and 10032 later overwrite and id 0 keeps.
        if (color != null) {
            val colorView = TextView(activity)
            colorView.setBackgroundColor(Color.parseColor(color))
            layout.addView(colorView, dotSize, dotSize)
            textView.setText(text)
        } else {
            textView.text = activity.getString(R.string.status_total, BitmapUtils.formatSize(totalMemory))
        }

        textView.isSingleLine = true
        // Ids 1 to 9 keep the text view for later updates; ids from 10010 up fill the text once
        // from a stored array, with used = total minus free. Any other id does neither.
        when (id) {
            1 -> cpuUsedText = textView
            2 -> cpuIdleText = textView
            3 -> cpuTempText = textView
            4 -> memoryUsedView = textView
            5 -> memoryFreeView = textView
            6 -> setPlaceholder(textView)
            7 -> batteryLevel = textView
            8 -> batteryTemp = textView
            9 -> batteryVoltage = textView

            // phoneInfo must be set before these ids are used, since reading an unset lateinit
            // property throws.
            10010 -> textView.text = activity.getString(R.string.status_used, BitmapUtils.formatMemory(phoneInfo[0] - phoneInfo[1]))
            10011 -> textView.text = activity.getString(R.string.status_free, BitmapUtils.formatMemory(phoneInfo[1]))
            10012 -> textView.text = activity.getString(R.string.status_total, BitmapUtils.formatMemory(phoneInfo[0]))

            10020 -> textView.text = activity.getString(R.string.status_used, BitmapUtils.formatMemory(sdCardUsage!![0] - sdCardUsage!![1]))
            10021 -> textView.text = activity.getString(R.string.status_free, BitmapUtils.formatMemory(sdCardUsage!![1]))
            10022 -> textView.text = activity.getString(R.string.status_total, BitmapUtils.formatMemory(sdCardUsage!![0]))

            10030 -> textView.text = activity.getString(R.string.status_used, BitmapUtils.formatMemory(externalUsage!![0] - externalUsage!![1]))
            10031 -> textView.text = activity.getString(R.string.status_free, BitmapUtils.formatMemory(externalUsage!![1]))
            10032 -> textView.text = activity.getString(R.string.status_total, BitmapUtils.formatMemory(externalUsage!![0]))
        }

        // Weight 1 lets the text take the row's remaining width.
        layout.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        return layout
    }

    /**
     * Runs on the UI thread from setupCpu and on each -1 tick; needs the chart and rows 1 to 3
     * from setupCpu.
     */
    fun updateCpu() {
        var cpuUsage = SystemInfoFragment.getCpuUsage()
        val cpuTemp = SystemInfoFragment.getCpuTemperature()
        // Only the upper bound is clamped. For example usage 40 gives sweep -360 * 40 / 100 = -144
        // and idle 100 - 40 = 60%.
        if (cpuUsage > 100) cpuUsage = 100

        cpuArcView!!.setAngles(arrayOf(intArrayOf(0, 360), intArrayOf(0, -360 * cpuUsage / 100), intArrayOf(0, 0)))
        cpuUsedText!!.text = activity.getString(R.string.status_used, "$cpuUsage%")
        cpuIdleText!!.text = activity.getString(R.string.status_cpu_idea) + ": " + (100 - cpuUsage) + "%"
        cpuTempText!!.text = activity.getString(R.string.status_battery_tem) + " " + cpuTemp + "°C"

        cpuArcView!!.invalidate()
        cpuUsedText!!.invalidate()
        cpuIdleText!!.invalidate()
        cpuTempText!!.invalidate()
    }

    /**
     * availMem is read again on each call, while totalMemory is the value read once in
     * setupMemory.
     */
    fun updateMemory() {
        activityManager.getMemoryInfo(outMemory)
        // availMem is in bytes, the same unit as totalMemory.
        val freeMemory = outMemory.availMem
        memoryUsedView!!.text = activity.getString(R.string.status_used, BitmapUtils.formatSize(totalMemory - freeMemory))
        memoryFreeView!!.text = activity.getString(R.string.status_free, BitmapUtils.formatSize(freeMemory))

        // Needs totalMemory above zero, so /proc/meminfo must have been read. The product is taken
        // in Long before toInt. For example, total 4 GB with 1 GB free gives 270, so the
        // angle is -270.
        val angle = -(360 * (totalMemory - freeMemory) / totalMemory).toInt()
        memoryArcView!!.setAngles(arrayOf(intArrayOf(0, 360), intArrayOf(0, angle)))

        memoryUsedView!!.invalidate()
        memoryFreeView!!.invalidate()
        memoryArcView!!.invalidate()
    }

    /**
     * Calling it again after isRunning went false starts a new thread.
     */
    fun startUpdateThread() {
        if (!isRunning) {
            isRunning = true
            object : Thread() {
                override fun run() {
                    while (isRunning) {
                        // Only posts from the background thread; the work runs in the handler on
                        // the UI thread.
                        if (handler != null) handler!!.sendEmptyMessage(-1)
                        try {
                            sleep(1500)
                        } catch (ignored: InterruptedException) {
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * Acts only while the container has no children, so repeated initUpdates calls ask for no
     * further ad; the container is also handed to the activity as adLayout.
     */
    fun loadNativeAd() {
        val container = layout.findViewById<View>(R.id.nativeAdContainer) as LinearLayout
        if (container.childCount == 0) {
            container.removeAllViews()
            activity.adLayout = container
            AdControl.getAdForHome(activity, container, false)
        }
    }

    companion object {
        private fun bindToolsButton(button: Button, statusTab: StatusTabOld) {
            button.setOnClickListener { view -> onToolsButtonClick(statusTab, view) }
        }

        private fun onToolsButtonClick(statusTab: StatusTabOld, v: View) {
            val intent = Intent(statusTab.activity, ToolsFramageManager::class.java)
            // The extra holds a string resource id, not the string.
            intent.putExtra("fragmentId", R.string.tools_clean)
            statusTab.activity.startActivity(intent)
        }

        private fun bindClearButton(button: Button, statusTab: StatusTabOld) {
            button.setOnClickListener { view -> onClearButtonClick(statusTab, view) }
        }

        private fun onClearButtonClick(statusTab: StatusTabOld, v: View) {
            statusTab.activity.startActivity(Intent(statusTab.activity, ClearTask::class.java))
        }

        private fun bindFab(fab: ImageView, statusTab: StatusTabOld) {
            fab.setOnClickListener { view -> onFabClick(statusTab, view) }
        }

        private fun onFabClick(statusTab: StatusTabOld, v: View) {
            // The tab's visibility is left to the activity.
            statusTab.activity.toggleStatusTab()
        }
    }
}
