package com.tools.tp

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brarilor.CpuMonitor
import com.pelsaza.paid.R
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import java.io.File

/**
 * The system information screen (device, Android version, CPU cores with usage and temperature,
 * memory, storage), and the CPU readers that the status pages and CpuMonitor use. Everything is
 * read from /proc and /sys; the CPU rows refresh every two seconds while the screen is shown.
 */
class SystemInfoFragment : Fragment() {
    private lateinit var list: LinearLayout
    private var cpuUsageView: TextView? = null
    private var cpuTemperatureView: TextView? = null
    private val coreViews = ArrayList<TextView>()
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            updateCpu()
            handler.postDelayed(this, 2000L)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.systeminfo_fragment, container, false)
        view.setBackgroundColor(DeviceSettings.getThemeColor(requireContext(), R.attr.color_background))
        list = view.findViewById(R.id.systeminfo_list)

        addHeader(R.string.systeminfo_device)
        addRow(getString(R.string.systeminfo_device), Build.MANUFACTURER + " " + Build.MODEL)
        addRow(getString(R.string.systeminfo_android), Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")

        addHeader(R.string.systeminfo_cpu)
        readCpuName()?.let { addRow(getString(R.string.systeminfo_cpu), it) }
        val frequencies = getCpuFrequencies()
        // The cores row opens the per-core gauges.
        (addRow(getString(R.string.systeminfo_cores), frequencies.size.toString()).parent as View).setOnClickListener {
            startActivity(Intent(requireContext(), CpuMonitor::class.java))
        }
        cpuUsageView = addRow(getString(R.string.systeminfo_cpu_usage), "")
        cpuTemperatureView = addRow(getString(R.string.systeminfo_cpu_temperature), "")
        for (i in frequencies.indices) {
            coreViews.add(addRow(getString(R.string.systeminfo_core, i), ""))
        }
        updateCpu()

        addHeader(R.string.systeminfo_memory)
        val memory = readMemory()
        addRow(getString(R.string.status_used, BitmapUtils.formatMemory(memory[0] - memory[1])), "")
        addRow(getString(R.string.status_free, BitmapUtils.formatMemory(memory[1])), "")
        addRow(getString(R.string.status_total, BitmapUtils.formatMemory(memory[0])), "")

        val volumes = DeviceSettings.getStorageVolumes(requireContext())
        for (i in volumes.indices) {
            val volume = volumes[i]
            if (i == 0) addHeader(R.string.systeminfo_interna)
            else if (i == 1) addHeader(R.string.app2sd_table2)
            else addHeader(volume.name)
            addRow(getString(R.string.status_used, BitmapUtils.formatMemory(volume.totalSpace - volume.freeSpace)), "")
            addRow(getString(R.string.status_free, BitmapUtils.formatMemory(volume.freeSpace)), "")
            addRow(getString(R.string.status_total, BitmapUtils.formatMemory(volume.totalSpace)), "")
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        handler.postDelayed(refresh, 2000L)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refresh)
    }

    private fun updateCpu() {
        cpuUsageView?.text = getCpuUsage().toString() + "%"
        val temperature = getCpuTemperature()
        cpuTemperatureView?.text = if (temperature > 0) "$temperature°C" else "-"
        val frequencies = getCpuFrequencies()
        for (i in coreViews.indices) {
            coreViews[i].text = (if (i < frequencies.size) frequencies[i] else 0).toString() + "%"
        }
    }

    private fun addHeader(textRes: Int) = addHeader(getString(textRes))

    private fun addHeader(text: String) {
        val header = TextView(requireContext())
        header.text = text
        header.setTextColor(DeviceSettings.getThemeColor(requireContext(), R.attr.color_highlightColor))
        val padding = DeviceSettings.dpToPx(requireContext(), 8).toInt()
        header.setPadding(padding, padding * 2, padding, padding / 2)
        list.addView(header)
    }

    /**
     * One row: the label on the left, the value on the right.
     */
    private fun addRow(label: String, value: String): TextView {
        val context = requireContext()
        val padding = DeviceSettings.dpToPx(context, 8).toInt()
        val row = LinearLayout(context)
        row.setBackgroundColor(DeviceSettings.getThemeColor(context, R.attr.color_item_background))
        row.setPadding(padding, padding, padding, padding)
        val labelView = TextView(context)
        labelView.text = label
        row.addView(labelView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val valueView = TextView(context)
        valueView.text = value
        row.addView(valueView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        list.addView(row)
        return valueView
    }

    companion object {
        private const val CPU_DIR = "/sys/devices/system/cpu"
        private var lastIdle = 0L
        private var lastTotal = 0L

        /**
         * Each core's current frequency as a percent of its maximum, in core order; 0 for a core
         * whose frequency cannot be read (offline, or no cpufreq on this kernel).
         */
        @JvmStatic
        fun getCpuFrequencies(): List<Int> {
            val cores = File(CPU_DIR).listFiles { f -> f.name.matches(Regex("cpu[0-9]+")) }
            val count = cores?.size ?: Runtime.getRuntime().availableProcessors()
            val frequencies = ArrayList<Int>()
            for (i in 0 until count) {
                val current = readLong("$CPU_DIR/cpu$i/cpufreq/scaling_cur_freq")
                val max = readLong("$CPU_DIR/cpu$i/cpufreq/cpuinfo_max_freq")
                frequencies.add(if (current > 0 && max > 0) (current * 100 / max).toInt().coerceAtMost(100) else 0)
            }
            return frequencies
        }

        /**
         * Percent of CPU time spent busy, from the "cpu" line of /proc/stat: since the previous
         * call, or since boot on the first one. Where /proc/stat cannot be read (newer Android),
         * the mean of the cores' frequency percents stands in.
         */
        @JvmStatic
        @Synchronized
        fun getCpuUsage(): Int {
            val line = try {
                File("/proc/stat").bufferedReader().use { it.readLine() }
            } catch (e: Exception) {
                null
            }
            if (line == null || !line.startsWith("cpu ")) {
                val frequencies = getCpuFrequencies()
                return if (frequencies.isEmpty()) 0 else frequencies.sum() / frequencies.size
            }
            // user nice system idle iowait irq softirq steal
            val fields = line.trim().split(Regex("\\s+")).drop(1).take(8).map { it.toLong() }
            val idle = fields[3] + (if (fields.size > 4) fields[4] else 0L)
            val total = fields.sum()
            val deltaTotal = total - lastTotal
            val deltaIdle = idle - lastIdle
            lastIdle = idle
            lastTotal = total
            if (deltaTotal <= 0) return 0
            return (100 * (deltaTotal - deltaIdle) / deltaTotal).toInt().coerceIn(0, 100)
        }

        /**
         * CPU temperature in °C from the thermal zone whose type names the CPU (else the first
         * zone that reads); 0 where the device has none.
         */
        @JvmStatic
        fun getCpuTemperature(): Int {
            val zones = File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }
                ?: return 0
            zones.sortBy { it.name }
            var first: Long? = null
            for (zone in zones) {
                val temp = readLong(zone.path + "/temp")
                if (temp == -1L) continue
                val type = try {
                    File(zone, "type").readText().trim().lowercase()
                } catch (e: Exception) {
                    ""
                }
                if (type.contains("cpu") || type.contains("x86_pkg") || type.contains("soc") || type.contains("tsens")) {
                    return toCelsius(temp)
                }
                if (first == null) first = temp
            }
            return if (first == null) 0 else toCelsius(first)
        }

        /** Zones report millidegrees on most kernels and whole degrees on some. */
        private fun toCelsius(value: Long): Int = (if (value > 1000) value / 1000 else value).toInt()

        /** The first number in the file, or -1 when it cannot be read. */
        private fun readLong(path: String): Long = try {
            File(path).readText().trim().split(Regex("\\s+"))[0].toLong()
        } catch (e: Exception) {
            -1L
        }

        private fun readCpuName(): String? = try {
            File("/proc/cpuinfo").readLines()
                .firstOrNull { it.startsWith("Hardware") || it.startsWith("model name") }
                ?.substringAfter(':')?.trim()
        } catch (e: Exception) {
            null
        }

        /**
         * [total, available] bytes from /proc/meminfo (MemAvailable, else MemFree).
         */
        private fun readMemory(): LongArray {
            var total = 0L
            var free = -1L
            var available = -1L
            try {
                for (line in File("/proc/meminfo").readLines()) {
                    val kb = line.substringAfter(':').trim().split(Regex("\\s+"))[0].toLongOrNull() ?: continue
                    when (line.substringBefore(':')) {
                        "MemTotal" -> total = kb * 1024
                        "MemFree" -> free = kb * 1024
                        "MemAvailable" -> available = kb * 1024
                    }
                }
            } catch (e: Exception) {
            }
            return longArrayOf(total, if (available >= 0) available else maxOf(free, 0L))
        }
    }
}
