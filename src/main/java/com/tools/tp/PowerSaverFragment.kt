/*
 * Shows a grid of quick-setting tiles (Bluetooth, Wi‑Fi, mobile data, sync, location, rotation,
 * haptics, airplane mode, plus brightness, timeout, volume and ringer shortcuts) whose icons are
 * tinted by on/off state. onCreateView inflates the grid and wires clicks by position. onStart
 * builds a fresh adapter from current device state and registers a broadcast receiver, which
 * onStop unregisters. Each tile is a ToggleItem whose only changing state is a checked flag, and
 * the adapter rebuilds views from that flag, so every state change is followed by
 * notifyDataSetChanged. The click handler, populateItems and the update methods all depend on the
 * order of the items array.
 */
package com.tools.tp

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.pelsaza.paid.R
import com.tools.powersaving.SaveBatteryScreenActivity
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.RingerModeDialog
import com.tools.tools.TimeoutDialog
import com.tools.tools.VolumeDialog
import com.tools.widget.ClearTask

class PowerSaverFragment : Fragment() {

    private lateinit var adapter: PowerSaverAdapter
    private lateinit var gridView: GridView
    private lateinit var layout: LinearLayout
    /**
     * Holds the write-settings permission dialog from checkWriteSettings, which onDestroyView
     * dismisses if it is still showing; it is also passed to VolumeDialog.
     */
    private var dialog: AlertDialog? = null
    private lateinit var res: Resources
    /**
     * Tint colors for checked and unchecked icons, read from the theme in onCreateView and applied
     * in ToggleItem.createView.
     */
    private var selectedColor = 0
    private var unselectedColor = 0
    /**
     * Icon edge and vertical padding in pixels, resolved from dimension resources in onCreateView.
     */
    private var iconSize = 0
    private var padding = 0

    /**
     * Each row is {icon drawable, label string}, and the row index is the grid position, so
     * reordering rows breaks the position-based logic in the click handler and populateItems.
     */
    private val items = arrayOf(
            intArrayOf(R.drawable.pop_bluetooth, R.string.systeminfo_bluetooth),
            intArrayOf(R.drawable.pop_wifi, R.string.systeminfo_wifi),
            intArrayOf(R.drawable.shortcuts_mobilenetworks_on, R.string.powersaving_mobile),
            intArrayOf(R.drawable.pop_sync, R.string.savebattery_autosync),
            intArrayOf(R.drawable.pop_gps, R.string.systeminfo_gps),
            intArrayOf(R.drawable.shortcuts_orientation_on, R.string.savebattery_orientation),
            intArrayOf(R.drawable.shortcuts_hapticfeedback_on, R.string.savebattery_hapticfeedback),
            intArrayOf(R.drawable.pop_airport, R.string.powersaver_airplane),
            intArrayOf(R.drawable.pop_brightness, R.string.powersaving_brightness),
            intArrayOf(R.drawable.pop_sleep, R.string.txt_outTime),
            intArrayOf(R.drawable.pop_volume, R.string.txt_volume),
            intArrayOf(R.drawable.pop_volume, R.string.txt_volumeMode)
    )

    /**
     * Keeps the Bluetooth and Wi‑Fi tiles in step with system broadcasts, including changes made
     * outside this screen or that finish after a tile click.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            System.out.println(action)
            if(action != null){
            when (action) {
                // Airplane-mode changes are logged here but do not touch the tile; that tile is
                // refreshed on click or in populateItems.
                Intent.ACTION_AIRPLANE_MODE_CHANGED -> System.out.println(action)
                // adapter states 10 (off) and 12 (on) map to 0 and 2
                BluetoothAdapter.ACTION_STATE_CHANGED -> updateBluetoothToggle(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) % 10)
                // EXTRA_WIFI_STATE already uses the WIFI_STATE_* values that updateWifiToggle
                // checks; a missing extra gives -1, which changes nothing.
                WifiManager.WIFI_STATE_CHANGED_ACTION -> updateWifiToggle(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1))
                "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED" -> updateBluetoothToggle(intent.getIntExtra("android.bluetooth.intent.BLUETOOTH_STATE", -1))
            }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // These locals shadow the fields of the same name, so the setters are what store them for
        // later use.
        val layout = inflater.inflate(R.layout.powersaver_main, container, false) as LinearLayout
        setLayout(layout)
        val gridView = layout.findViewById<GridView>(R.id.list)
        setGridView(gridView)
        setRes(resources)

        selectedColor = DeviceSettings.getThemeColor(activity, R.attr.color_imagetint_selected)
        unselectedColor = DeviceSettings.getThemeColor(activity, R.attr.color_imagetint_unselected)
        iconSize = getRes().getDimensionPixelSize(R.dimen.size_30)
        padding = getRes().getDimensionPixelSize(R.dimen.size_6)

        var width = BitmapUtils.getScreenWidth(activity)
        // One column per 100 pixels of screen width, e.g. a 1080-pixel-wide screen gives 10
        // columns, with integer division dropping the remainder.
        var columnCount = (width / 100)

        gridView.numColumns = columnCount

        gridView.setOnItemClickListener { adapterView, view, position, l ->
            when (position) {
                // Bluetooth and Wi‑Fi tiles are not set here; the receiver updates them when the
                // state broadcast arrives. A click during an intermediate state (turning on or
                // off) does nothing.
                0 -> {
                    val bluetoothState = DeviceSettings.getBluetoothState(activity)
                    if (bluetoothState == 0) {
                        DeviceSettings.setBluetoothEnabled(activity, true)
                    } else if (bluetoothState == 2) {
                        DeviceSettings.setBluetoothEnabled(activity, false)
                    }
                }
                1 -> {
                    val wifiState = DeviceSettings.getWifiState(activity)
                    if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        DeviceSettings.setWifiEnabled(activity, true)
                    } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        DeviceSettings.setWifiEnabled(activity, false)
                    }
                }
                2 -> {
                    try {
                        val dataManager = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                        // The tile is flipped before the change is tried, so the grid shows the
                        // requested state at once.
                        val dataItem = adapter.getItem(2)!!
                        dataItem.setChecked(!(isMobileDataEnabled(activity!!)))

                        // hidden API, reached by reflection; falls back to the phone settings screen
                        if (isMobileDataEnabled(activity!!)) {
                            dataManager.javaClass.getMethod("setMobileDataEnabled", Boolean::class.javaPrimitiveType).invoke(dataManager, false)
                        } else {
                            dataManager.javaClass.getMethod("setMobileDataEnabled", Boolean::class.javaPrimitiveType).invoke(dataManager, true)
                        }

                    } catch (e: Exception) {
                        try {
                            val intent = Intent()
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.setClassName("com.android.phone", "com.android.phone.Settings")
                            startActivity(intent)
                        } catch (ex: Exception) {
                            // Nothing could change it, so the tile shows the real state again.
                            adapter.getItem(2)!!.setChecked(isMobileDataEnabled(activity!!))
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
                3 -> {
                    // Shows the opposite of the sync state read just before the toggle, so the
                    // tile matches the expected result.
                    adapter.getItem(3)!!.setChecked(!(DeviceSettings.isMasterSyncEnabled(activity)))
                    DeviceSettings.toggleMasterSync(activity)
                    adapter.notifyDataSetChanged()
                }
                4 -> {
                    // Location is not switched from here: the tile shows the expected new state
                    // and the user makes the change in system settings.
                    adapter.getItem(4)!!.setChecked(!(DeviceSettings.isGpsEnabled(activity)))
                    DeviceSettings.openLocationSettings(activity)

                    adapter.notifyDataSetChanged()
                }
                5 -> {
                    // checkWriteSettings shows the permission dialog and returns false when write
                    // access is missing, so nothing changes on this click.
                    if (checkWriteSettings()) {
                        // Write first, then read the setting again, so the tile reflects what the
                        // system actually stored.
                        DeviceSettings.setAutoRotate(activity, !DeviceSettings.isAutoRotateEnabled(activity))
                        adapter.getItem(5)!!.setChecked(DeviceSettings.isAutoRotateEnabled(activity))
                        adapter.notifyDataSetChanged()
                    }
                }
                6 -> {
                    if (checkWriteSettings()) {
                        DeviceSettings.setHapticFeedback(activity, !DeviceSettings.isHapticFeedbackEnabled(activity))
                        adapter.getItem(6)!!.setChecked(DeviceSettings.isHapticFeedbackEnabled(activity))
                        adapter.notifyDataSetChanged()
                    }
                }
                7 -> {
                    // Same write-then-read order as rotation and haptics, but without the
                    // write-settings check.
                    DeviceSettings.setAirplaneMode(activity, !DeviceSettings.isAirplaneModeOn(activity))
                    adapter.getItem(7)!!.setChecked(DeviceSettings.isAirplaneModeOn(activity))
                    adapter.notifyDataSetChanged()
                }
                8 -> {
                    // Brightness is handled by a separate screen rather than toggled.
                    val intent = Intent(activity, SaveBatteryScreenActivity::class.java)
                    startActivity(intent)
                }
                9 -> {
                    if (checkWriteSettings()) {
                        // The timeout, volume and ringer tiles open dialogs and have no on/off
                        // state of their own.
                        TimeoutDialog(activity!!)
                    }
                }
                10 -> {
                    VolumeDialog(dialog, activity!!)
                }
                11 -> {
                    // The ringer dialog opens only when the helper reports that
                    // notification-policy access is granted.
                    if (RingerModeDialog.ensureNotificationPolicyAccess(activity!!)) {
                        RingerModeDialog(activity!!)
                    }

                }
            }
        }

        return getLayout()
    }

    public override fun onStart() {
        super.onStart()
        // A new adapter on every start reads all states again, so changes made while the screen
        // was stopped show up when it returns.
        adapter = PowerSaverAdapter(activity!!)
        adapter.populateItems()
        gridView.adapter = adapter

        val filter = IntentFilter()
        filter.addAction("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED")
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        // Registered after the adapter exists because the receiver's handlers call
        // adapter.getItem; onStop unregisters it, so start and stop must stay paired.
        DeviceSettings.registerReceiverNotExported(activity!!, receiver, filter)
    }

    public override fun onStop() {
        super.onStop()
        activity!!.unregisterReceiver(receiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing here keeps the dialog from outliving the view it was shown over.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }

    }

    inner class PowerSaverAdapter(context: Context) : ArrayAdapter<ToggleItem>(context, android.R.layout.simple_list_item_checked) {

        /**
         * Must run once on an empty adapter: rows are appended, and the fixed indices below assume
         * they start at 0.
         */
        fun populateItems() {
            for (i in 0..items.size - 1)
                add(ToggleItem(items[i]))

            updateBluetoothToggle(DeviceSettings.getBluetoothState(activity))
            updateWifiToggle(DeviceSettings.getWifiState(activity))
            getItem(2)!!.setChecked(isMobileDataEnabled(activity!!))
            getItem(3)!!.setChecked(DeviceSettings.isMasterSyncEnabled(activity))
            getItem(4)!!.setChecked(DeviceSettings.isGpsEnabled(activity))
            getItem(5)!!.setChecked(DeviceSettings.isAutoRotateEnabled(activity))
            getItem(6)!!.setChecked(DeviceSettings.isHapticFeedbackEnabled(activity))
            getItem(7)!!.setChecked(DeviceSettings.isAirplaneModeOn(activity))
            // Shortcut tiles 8 to 11 always draw with the selected tint.
            getItem(8)!!.setChecked(true)
            getItem(9)!!.setChecked(true)
            getItem(10)!!.setChecked(true)
            getItem(11)!!.setChecked(true)
        }

        /**
         * Builds a new view from the item's current state on each call, so a checked change
         * becomes visible only after notifyDataSetChanged.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)!!
            return item.createView()
        }
    }

    /**
     * SRC_ATOP paints the color over the drawable's opaque pixels and keeps its transparency, so
     * the icon shape stays while its color changes.
     */
    fun tintDrawable(resource: Int, color: Int): Drawable {
        val result = getRes().getDrawable(resource)
        result.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        return result
    }

    /**
     * item needs at least two entries: the icon resource at index 0 and the label string at index
     * 1.
     */
    inner class ToggleItem(item: IntArray) {
        private var iconRes = 0
        private var textRes = 0
        private var checked = false

        init {
            iconRes = item[0]
            textRes = item[1]
        }

        fun createView(): View {
            val view = TextView(activity)
            view.setText(textRes)
            val icon = tintDrawable(iconRes, (if (checked) selectedColor else unselectedColor))
            view.setPadding(0, padding, 0, padding)
            icon.setBounds(0, 0, iconSize, iconSize)
            view.setCompoundDrawables(null, icon, null, null)
            view.gravity = Gravity.CENTER_HORIZONTAL
            view.setSingleLine(true)
            // The theme's reference_selector drawable gives the tile its touch-feedback
            // background; the typed array is recycled once it has been read.
            val selectTypedArray = activity!!.obtainStyledAttributes(intArrayOf(R.attr.reference_selector))
            view.setBackgroundDrawable(selectTypedArray.getDrawable(0))
            selectTypedArray.recycle()
            return view
        }

        fun setChecked(checked: Boolean) {
            this.checked = checked
        }
    }


    /**
     * Takes 0 for off and 2 for on, which the receiver's modulo produces from adapter states.
     * Other values, e.g. 11 % 10 = 1 for turning on, leave the tile as it is but still refresh the
     * grid.
     */
    fun updateBluetoothToggle(state: Int) {
        when (state) {
            0 -> adapter.getItem(0)!!.setChecked(false)
            2 -> adapter.getItem(0)!!.setChecked(true)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Only the settled DISABLED and ENABLED states change the tile; ENABLING, DISABLING and
     * UNKNOWN keep the previous tint.
     */
    fun updateWifiToggle(state: Int) {
        when (state) {
            WifiManager.WIFI_STATE_DISABLED -> adapter.getItem(1)!!.setChecked(false)
            WifiManager.WIFI_STATE_ENABLED -> adapter.getItem(1)!!.setChecked(true)
        }
        adapter.notifyDataSetChanged()
    }


    /**
     * Plain accessors over the fields; the lateinit ones throw if read before onCreateView or
     * onStart assigns them.
     */
    fun getAdapter(): PowerSaverAdapter {
        return adapter
    }


    fun getItems(): Array<IntArray> {
        return items
    }

    fun getDialog(): AlertDialog? {
        return dialog
    }

    fun getLayout(): LinearLayout {
        return layout
    }

    fun setLayout(l: LinearLayout) {
        layout = l
    }


    fun getGridView(): GridView {
        return gridView
    }

    fun setGridView(gv: GridView) {
        gridView = gv
    }

    fun setAdapter(a: PowerSaverAdapter) {
        adapter = a
    }


    fun setRes(res: Resources) {
        this.res = res
    }

    fun getRes(): Resources {
        return res
    }

    fun getSelectedColor(): Int {
        return selectedColor
    }

    fun getUnselectedColor(): Int {
        return unselectedColor
    }

    fun getIconSize(): Int {
        return iconSize
    }

    fun getPadding(): Int {
        return padding
    }

    /**
     * Returns true when the app may write system settings. Otherwise it shows a permission dialog
     * leading to the write-settings page and returns false.
     */
    fun checkWriteSettings(): Boolean {
        if (!Settings.System.canWrite(activity)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            // The package: URI points the settings screen at this app's own entry.
            intent.setData(Uri.parse("package:" + activity!!.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            dialog = ClearTask.showPermissionDialog(activity!!, false, intent, R.string.writesettings_p)
            return false
        } else
            return true
    }

    /**
     * Reads the mobile-data switch through the hidden getMobileDataEnabled method by reflection.
     */
    fun isMobileDataEnabled(context: Context): Boolean {
        var retval = false
        try {
            val dataManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val getter = dataManager.javaClass.getDeclaredMethod("getMobileDataEnabled")
            // A result that is not a Boolean fails the cast, which also lands in the fallback.
            retval = getter.invoke(dataManager) as Boolean
        } catch (e: Exception) {
            System.out.println("ddddd")
            // fall back to whether the active network is a mobile one
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            // With no active network the result is false.
            retval = activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE
        }

        return retval
    }

}
