/*
 * Lets the user pick a screen-off timeout from a list and shows the current timeout as the title.
 * onItemClick maps the tapped position to milliseconds, writes it to SCREEN_OFF_TIMEOUT and
 * rereads it through updateTimeoutLabel. That method turns the stored value back into minute and
 * second text, or uses the list's last label for -1 and for anything over 30 minutes.
 */
package com.tools.tools

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.pelsaza.paid.R

internal class TimeoutDialog(private val activity: Activity) : Dialog(activity),
    AdapterView.OnItemClickListener {
    private var title: TextView? = null
    private var resources: Resources? = null
    private var items: Array<String?>? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.outtime_control)
        val list = findViewById<ListView>(R.id.list)
        title = findViewById<TextView>(R.id.text1)
        resources = activity.getResources()
        items = resources!!.getStringArray(R.array.array_outTime_item)
        list.setAdapter(
            ArrayAdapter(
                activity, android.R.layout.simple_list_item_1, items!!
            )
        )
        list.setOnItemClickListener(this)
        this.show()
        updateTimeoutLabel()
    }

    fun updateTimeoutLabel() {
        var timeout = ""
        // A missing setting reads as -2, which falls to the arithmetic branch: -2 / 1000 is 0,
        // both parts are zero, and the label is left empty.
        val value = Settings.System.getInt(
            this.getContext().getContentResolver(),
            Settings.System.SCREEN_OFF_TIMEOUT, -2
        )

        if (value == -1 || value > 1800000) {
            timeout = items!![9]!!
        } else {
            // Example: 90000 ms gives 90 s, then 1 minute and 30 seconds, so the label is "1" plus
            // the minute text followed by "30" plus the second text.
            val sec = value / 1000
            val second = sec % 60
            val min = sec / 60
            if (min != 0) timeout += min.toString() + (resources!!.getString(R.string.minute))
            if (second != 0) timeout += second.toString() + (resources!!.getString(R.string.second))
        }
        title!!.text = timeout
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // A position outside 0–9 leaves value at 0, and 0 is what gets written.
        var value = 0
        when (position) {
            0 -> value = 6000
            1 -> value = 15000
            2 -> value = 30000
            3 -> value = 60000
            4 -> value = 120000
            5 -> value = 300000
            6 -> value = 600000
            7 -> value = 900000
            8 -> value = 1800000
            // Above API level 16 the last entry writes 172800000 ms (48 hours), and otherwise -1;
            // both display as the list's last label.
            9 -> value = if (Build.VERSION.SDK_INT > 16) 172800000 else -1
            else -> {}
        }

        Settings.System.putInt(
            this.getContext().getContentResolver(),
            Settings.System.SCREEN_OFF_TIMEOUT, value
        )
        updateTimeoutLabel()
        this.dismiss()
    }
}
