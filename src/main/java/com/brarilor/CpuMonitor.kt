/*
 * Shows one gauge per CPU frequency value in a grid and rebuilds the gauges every 1.5 seconds.
 * onCreate derives the gauge width from the display width, builds the first list, attaches
 * CpuAdapter and then calls startUpdating. A background thread loops while isRunning is set, and
 * each pass posts a UI-thread rebuild of items that it hands to the adapter. The adapter returns
 * the stored gauge views themselves as grid cells. onDestroy clears the flag so the loop stops.
 */
package com.brarilor

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.LinearLayout
import com.pelsaza.paid.R
import com.tools.tools.DeviceSettings
import com.tools.tools.GaugeView
import com.tools.tp.SystemInfoFragment

class CpuMonitor : Activity() {
    lateinit var gridView: GridView
    private var screenWidth = 0f
    /**
     * Pixel width of each gauge and of its layout params, set once in onCreate: 1080 px portrait
     * gives 1080 × 0.3 = 324, and 2400 px landscape gives 1200 × 0.3 = 360.
     */
    var itemWidth = 0f
        private set
    /**
     * Changed only in onCreate and inside runOnUiThread, so every change happens on the main
     * thread.
     */
    val items: MutableList<GaugeView> = ArrayList()

    var isRunning = false
        private set
    lateinit var myAdapter: CpuAdapter

    /**
     * The check and set of isRunning mean that repeat calls start no second thread while one is
     * looping.
     */
    fun startUpdating() {
        if (!isRunning) {
            isRunning = true
            Thread {
                while (this@CpuMonitor.isRunning) {
                    // Creating views and changing adapter contents must happen on the main thread,
                    // so each pass posts its work here.
                    this@CpuMonitor.runOnUiThread {
                        val cpuFreqList = SystemInfoFragment.getCpuFrequencies()
                        // Fresh GaugeView objects are built each pass to carry the new
                        // frequencies, and an empty frequency list leaves the grid empty.
                        this@CpuMonitor.items.clear()
                        val size = cpuFreqList.size
                        if (size > 0) {
                            for (i in cpuFreqList.indices) {
                                this@CpuMonitor.items.add(
                                    GaugeView(
                                        this@CpuMonitor,
                                        "C P U ${i + 1}",
                                        this@CpuMonitor.itemWidth,
                                        cpuFreqList[i]
                                    )
                                )
                            }
                        }
                        println(this@CpuMonitor.items.size)
                        this@CpuMonitor.myAdapter.setItems(this@CpuMonitor.items)
                    }
                    // An interrupt is swallowed, and the loop then rechecks isRunning.
                    try {
                        Thread.sleep(1500L)
                    } catch (ignored: InterruptedException) {
                    }
                }
            }.start()
        }
    }

    /**
     * The simple_list_item_1 layout passed here is never inflated, because getView returns the
     * GaugeView stored at that position.
     */
    inner class CpuAdapter(context: Context) :
        ArrayAdapter<GaugeView>(context, android.R.layout.simple_list_item_1) {
        /**
         * Clears and refills the adapter from the list, and the ArrayAdapter methods notify the
         * grid after each change.
         */
        fun setItems(list: List<GaugeView>) {
            super.clear()
            for (gaugeView in list) {
                super.add(gaugeView)

            }
        }

        /**
         * Ignores the recycled view and sizes the gauge to itemWidth wide by its own arcSize tall.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            println(i)
            val item = getItem(i) as GaugeView
            item.layoutParams =
                LinearLayout.LayoutParams(this@CpuMonitor.itemWidth.toInt(), item.arcSize)
            item.setBackgroundColor(
                DeviceSettings.getThemeColor(
                    this@CpuMonitor,
                    R.attr.color_item_background
                )
            )
            return item
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.cpumonitor)
        val linearLayout = findViewById<LinearLayout>(R.id.linearLayout)
        linearLayout.setBackgroundColor(
            DeviceSettings.getThemeColor(
                this,
                R.attr.color_item_background
            )
        )
        gridView = findViewById(R.id.gridView)
        val cpuFreqList = SystemInfoFragment.getCpuFrequencies()
        val displayMetrics = DisplayMetrics()
        windowManager.getDefaultDisplay().getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels.toFloat()
        // Landscape: two columns share the screen width
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth /= 2.0f
        }

        // Each gauge gets 30 % of the usable width.
        itemWidth = screenWidth * 0.3f
        val size = cpuFreqList.size
        if (size > 0) {
            for (i in cpuFreqList.indices) {
                items.add(GaugeView(this, "CPU$i", itemWidth, cpuFreqList[i]))
            }
        }
        println(items.size)
        // The adapter must exist before startUpdating, since the loop calls myAdapter.setItems and
        // an uninitialised lateinit would throw.
        myAdapter = CpuAdapter(this)
        gridView.setAdapter(myAdapter)
        myAdapter.setItems(items)
        startUpdating()
    }

    override fun onDestroy() {
        // The thread sees the cleared flag only at its next loop check, up to 1.5 s later.
        super.onDestroy()
        // Ends the refresh thread's loop.
        isRunning = false
    }
}
