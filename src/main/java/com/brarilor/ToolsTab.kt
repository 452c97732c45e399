/*
 * Builds and runs a tab of tool tiles. Each tile is a TextView whose id is a string resource, and
 * whose top icon shows a device setting or opens a screen. initialize() does its work only once:
 * it reads theme tints, picks the tile table, restores the saved tile order, builds the tiles,
 * registers a receiver for Bluetooth, Wi-Fi and airplane broadcasts, and hands grid setup to the
 * UI thread. createView() must set layout before the grid or native ad are attached, because both
 * look up containers inside it. A click goes to handleItemClick, which toggles a setting, opens a
 * dialog or starts an activity, and may recolor the tile. A drag reorders itemIndex and saves it,
 * and applyItemIcon keeps the airplane, Bluetooth and Wi-Fi tiles in fields so broadcast callbacks
 * can redraw them.
 */
package com.brarilor

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView

import com.pelsaza.paid.R
import com.mopub.ad.AdControl
import com.tools.grid.DynamicGridView
import com.tools.powersaving.SaveBatteryScreenActivity
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.tools.RingerModeDialog
import com.tools.tools.TimeoutDialog
import com.tools.tools.VolumeDialog
import com.tools.widget.ClearTask

import adapters.TextListAdapter

/**
 * Holds state shared between the one-time build in initialize() and the later click, drag and
 * broadcast callbacks. The activity supplies resources, preferences, dialogs, the ad layout and
 * startActivity.
 */
class ToolsTab(val activity: MainActivity) {
// region Fields

    lateinit var airplaneView: TextView
    /**
     * Screen width in pixels divided by columns, used only to center labels with spaces; for
     * example 1080 px over 3 columns gives 360.
     */
    private var itemWidth: Int = 0
    /**
     * Tiles get twice this as top padding and once as bottom padding.
     */
    private var padding: Int = 0
    /**
     * Used for both the vertical and the horizontal gap of the grid.
     */
    var spacing: Int = 0
        private set
    /**
     * Gap between a tile's top icon and its label.
     */
    private var drawablePadding: Int = 0
    /**
     * Screen width in dp divided by 100, capped at 3 when the screen is taller than wide and at 4
     * otherwise.
     */
    var columns: Int = 0
        private set
    /**
     * Set by applyItemIcon for the Bluetooth tile and redrawn by onBluetoothStateChanged.
     */
    lateinit var bluetoothView: TextView
    /**
     * Paint of a plain TextView, used to measure label widths for centering.
     */
    lateinit var textPaint: Paint
    /**
     * Tint for tiles that have no on or off state and for any tile whose state icon could not be
     * built.
     */
    var defaultTint: Int = 0
        private set

    /**
     * Rows of [label string id, icon drawable id]. Click, icon and receiver code read rows 0 to 7
     * by fixed position (Bluetooth, Wi-Fi, mobile data, sync, GPS, rotation, haptic feedback,
     * airplane), so those rows must keep their places.
     */
    lateinit var drawAndNameRes: Array<IntArray>
    /**
     * Stays null until initialize() runs, and also serves as its run-once guard.
     */
    private var resources: Resources? = null

    /**
     * Row indices into drawAndNameRes, kept as strings in display order and saved comma-separated
     * under "order_tools".
     */
    lateinit var itemIndex: MutableList<String>

    /**
     * Inflated by createView(), then searched for the grid and ad containers.
     */
    lateinit var layout: View
    /**
     * Pixel size used for the bounds of every tile icon.
     */
    var iconSize: Int = 0
        private set
    /**
     * The app's private preferences file, named after the package.
     */
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Tint for a setting that is on.
     */
    var selectedTint: Int = 0
        private set

    /**
     * Tint for a setting that is off.
     */
    var unselectedTint: Int = 0
        private set
    /**
     * Width of one space in textPaint, the unit used for the centering padding in createItemView.
     */
    private var spaceWidth: Float = 0.toFloat()
    lateinit var wifiView: TextView
    /**
     * Created and registered once in initialize(). It routes the three broadcast kinds to the tile
     * redraw code.
     */
    lateinit var toolsReceiver: BroadcastReceiver
// endregion

// region Methods

    private fun handleItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        // Dispatches on the tile's id. Each branch first passes a fixed event name to
        // AdControl.sendMessage, then acts. Screen tools start this intent with "fragmentId" set
        // to the tile's own string id. Toggle tiles build a new tinted icon, and the shared step
        // at the end applies it only when drawable is not null.
        val intent = Intent(this.activity, ToolsFramageManager::class.java)
        this.setPlaceholderView(view)
        var drawable: Drawable? = null
        // createItemView set this id to the label's string resource, so string ids act as tile
        // keys here.
        val tileId = view.id
        if (tileId == R.string.powersaver_airplane) {
            AdControl.sendMessage(this.activity, "tools_airplanemode")
            // Writes the opposite of the current airplane state, then reads the state again to
            // choose the tint, so the icon shows what the system reports after the write.
            DeviceSettings.setAirplaneMode(
                this.activity,
                !DeviceSettings.isAirplaneModeOn(this.activity)
            )
            drawable = this.loadTintedDrawable(
                this.drawAndNameRes[7][1],
                if (DeviceSettings.isAirplaneModeOn(this.activity)) {
                    this.selectedTint
                } else {
                    this.unselectedTint
                }
            )
        } else {
            // Brightness opens its own activity and returns, so the tile's icon stays as it is.
            if (tileId == R.string.powersaving_brightness) {
                AdControl.sendMessage(this.activity, "tools_brightness")
                this.activity.startActivity(
                    Intent(
                        this.activity,
                        SaveBatteryScreenActivity::class.java
                    )
                )
                return
            }
            // Every tile except mobile data goes down this chain; mobile data is handled in the
            // final else.
            if (tileId != R.string.powersaving_mobile) {
                if (tileId == R.string.removeads) {
                    AdControl.sendMessage(this.activity, "tools_removeads")
                    // The remove-ads tile opens the app's store listing through DeviceSettings and
                    // returns without an icon change.
                    DeviceSettings.openPlayStoreListing(this.activity)
                    return
                }
                if (tileId == R.string.savebattery_autosync) {
                    AdControl.sendMessage(this.activity, "tools_autosync")
                    // The tint is chosen before toggling, so the mapping is reversed: sync enabled
                    // now gives unselectedTint, matching the state after toggleMasterSync turns it
                    // off.
                    drawable = this.loadTintedDrawable(
                        this.drawAndNameRes[3][1],
                        if (DeviceSettings.isMasterSyncEnabled(this.activity)) {
                            this.unselectedTint
                        } else {
                            this.selectedTint
                        }
                    )
                    DeviceSettings.toggleMasterSync(this.activity)
                } else {
                    if (tileId == R.string.savebattery_hapticfeedback) {
                        AdControl.sendMessage(this.activity, "tools_vibrateontouch")
                        // Without write-settings permission, ensureWriteSettings shows a
                        // permission dialog and returns false. drawable then stays null and the
                        // icon is left unchanged.
                        drawable = if (ensureWriteSettings()) {
                            DeviceSettings.setHapticFeedback(
                                this.activity,
                                !DeviceSettings.isHapticFeedbackEnabled(this.activity)
                            )
                            this.loadTintedDrawable(
                                this.drawAndNameRes[6][1],
                                if (DeviceSettings.isHapticFeedbackEnabled(this.activity)) {
                                    this.selectedTint
                                } else {
                                    this.unselectedTint
                                }
                            )
                        } else {
                            null
                        }
                    } else {
                        // drawable2 collects the result of the remaining branches and is copied
                        // into drawable near the end.
                        var drawable2: Drawable?
                        var state: Int
                        if (tileId == R.string.savebattery_orientation) {
                            AdControl.sendMessage(this.activity, "tools_autorotatescreen")
                            if (ensureWriteSettings()) {
                                // Same pattern as haptic feedback: write the opposite state, then
                                // read it back for the tint.
                                DeviceSettings.setAutoRotate(
                                    this.activity,
                                    !DeviceSettings.isAutoRotateEnabled(this.activity)
                                )
                                drawable2 = this.loadTintedDrawable(
                                    this.drawAndNameRes[5][1],
                                    if (DeviceSettings.isAutoRotateEnabled(this.activity)) {
                                        this.selectedTint
                                    } else {
                                        this.unselectedTint
                                    }
                                )
                            } else {
                                drawable2 = null
                            }
                        } else {
                            if (tileId == R.string.systeminfo_bluetooth) {
                                AdControl.sendMessage(this.activity, "tools_bluetooth")
                                // Only settled values act: 0 turns Bluetooth on, 2 turns it off,
                                // and any other value does nothing. No icon is set here;
                                // onBluetoothStateChanged redraws the tile when the state
                                // broadcast arrives.
                                state = DeviceSettings.getBluetoothState(this.activity)
                                if (state != 0) {
                                    if (state == 2) {
                                        DeviceSettings.setBluetoothEnabled(this.activity, false)
                                    }
                                } else {
                                    DeviceSettings.setBluetoothEnabled(this.activity, true)
                                }
                                return
                            }
                            if (tileId == R.string.systeminfo_gps) {
                                AdControl.sendMessage(this.activity, "tools_gps")
                                // This branch only opens location settings and does not change GPS
                                // itself. The icon is pre-tinted with the opposite of the current
                                // state, before the user does anything there.
                                drawable2 = this.loadTintedDrawable(
                                    this.drawAndNameRes[4][1],
                                    if (DeviceSettings.isGpsEnabled(this.activity)) {
                                        this.unselectedTint
                                    } else {
                                        this.selectedTint
                                    }
                                )
                                DeviceSettings.openLocationSettings(this.activity)
                            } else {
                                if (tileId == R.string.systeminfo_wifi) {
                                    AdControl.sendMessage(this.activity, "tools_wifi")
                                    state = DeviceSettings.getWifiState(this.activity)
                                    // This follows the same pattern as Bluetooth: disabled turns
                                    // Wi-Fi on, enabled turns it off, other values do nothing, and
                                    // onWifiStateChanged redraws the tile.
                                    if (state != WifiManager.WIFI_STATE_DISABLED) {
                                        if (state == WifiManager.WIFI_STATE_ENABLED) {
                                            DeviceSettings.setWifiEnabled(this.activity, false)
                                        }
                                    } else {
                                        DeviceSettings.setWifiEnabled(this.activity, true)
                                    }
                                    return
                                }
                                if (tileId == R.string.tools_app2sd) {
                                    AdControl.sendMessage(this.activity, "tools_app2sd")
                                    // The screen-opening branches differ only in the event name
                                    // and in the fragmentId they put on the shared intent.
                                    intent.putExtra("fragmentId", R.string.tools_app2sd)
                                    this.activity.startActivity(intent)
                                } else if (tileId == R.string.tools_appbackup) {
                                    AdControl.sendMessage(this.activity, "tools_backuprestore")
                                    intent.putExtra("fragmentId", R.string.tools_appbackup)
                                    this.activity.startActivity(intent)
                                } else if (tileId == R.string.tools_batteryuse) {
                                    AdControl.sendMessage(this.activity, "tools_batteryusage")
                                    intent.putExtra("fragmentId", R.string.tools_batteryuse)
                                    this.activity.startActivity(intent)
                                } else {
                                    if (tileId == R.string.tools_cache) {
                                        AdControl.sendMessage(this.activity, "tools_cacheclear")
                                        intent.putExtra("fragmentId", R.string.tools_cache)
                                        this.activity.startActivity(intent)
                                        return
                                    }
                                    if (tileId == R.string.tools_clean) {
                                        AdControl.sendMessage(this.activity, "tools_systemclear")
                                        intent.putExtra("fragmentId", R.string.tools_clean)
                                        this.activity.startActivity(intent)
                                        return
                                    } else if (tileId != R.string.tools_fileManager) {
                                        if (tileId == R.string.tools_installer) {
                                            AdControl.sendMessage(this.activity, "tools_batchinstall")
                                            intent.putExtra("fragmentId", R.string.tools_installer)
                                            this.activity.startActivity(intent)
                                            return
                                        }
                                        if (tileId == R.string.tools_permission) {
                                            AdControl.sendMessage(this.activity, "tools_permissions")
                                            intent.putExtra("fragmentId", R.string.tools_permission)
                                            this.activity.startActivity(intent)
                                            return
                                        }
                                        if (tileId == R.string.tools_startup) {
                                            AdControl.sendMessage(this.activity, "tools_starupmanager")
                                            intent.putExtra("fragmentId", R.string.tools_startup)
                                            this.activity.startActivity(intent)
                                        } else if (tileId == R.string.tools_systeminfo) {
                                            AdControl.sendMessage(this.activity, "tools_systeminfo")
                                            intent.putExtra("fragmentId", R.string.tools_systeminfo)
                                            this.activity.startActivity(intent)
                                            return
                                        } else {
                                            if (tileId == R.string.tools_uninstall) {
                                                AdControl.sendMessage(
                                                    this.activity,
                                                    "tools_batchuninstall"
                                                )
                                                intent.putExtra("fragmentId", R.string.tools_uninstall)
                                                this.activity.startActivity(intent)
                                                return
                                            }
                                            // Cleared so that the dialog branches below never
                                            // change the tile icon.
                                            drawable2 = null
                                            if (tileId == R.string.txt_outTime) {
                                                AdControl.sendMessage(this.activity, "tools_sleep")
                                                // The timeout dialog opens only with write-settings
                                                // permission; otherwise ensureWriteSettings has
                                                // already shown its own dialog.
                                                if (ensureWriteSettings()) {
                                                    TimeoutDialog(this.activity)
                                                }
                                            } else if (tileId == R.string.txt_volume) {
                                                AdControl.sendMessage(
                                                    this.activity,
                                                    "tools_volumesettings"
                                                )
                                                // Receives the activity's current dialog field along
                                                // with the activity.
                                                VolumeDialog(
                                                    this.activity.dialog,
                                                    this.activity
                                                )
                                                return
                                            } else {
                                                // Any id not matched anywhere in the chain returns
                                                // here with no action.
                                                if (tileId != R.string.txt_volumeMode) return
                                                AdControl.sendMessage(
                                                    this.activity,
                                                    "tools_phoneringtone"
                                                )
                                                // The ringer dialog opens only after
                                                // RingerModeDialog.ensureNotificationPolicyAccess
                                                // returns true.
                                                if (RingerModeDialog.ensureNotificationPolicyAccess(this.activity)) {
                                                    RingerModeDialog(this.activity)
                                                }
                                                return
                                            }
                                            return
                                        }
                                    } else {
                                        AdControl.sendMessage(this.activity, "tools_filemanager")
                                        intent.putExtra("fragmentId", R.string.tools_fileManager)
                                        this.activity.startActivity(intent)
                                        drawable2 = null
                                    }
                                }
                                // Reached after the app2sd, backup, battery-use, startup and
                                // file-manager branches, which only start a screen and leave the
                                // icon unchanged.
                                drawable2 = null
                            }
                        }
                        // Hands the orientation, GPS or null result over to the shared icon update
                        // at the end.
                        drawable = drawable2
                    }
                }
            } else {
                // Cleared first, and again when the toggle fails, so that a failure leaves the
                // tile untouched.
                drawable = null
                try {
                    AdControl.sendMessage(this.activity, "tools_mobilenetworks")
                    val connectivityManager =
                        this.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // As with sync, the tint is chosen before the toggle: data on now gives
                    // unselectedTint, to match the state after it is switched off.
                    drawable = this.loadTintedDrawable(
                        this.drawAndNameRes[2][1],
                        if (isMobileDataEnabled(this.activity)) {
                            this.unselectedTint
                        } else {
                            this.selectedTint
                        }
                    )
                    // Calls ConnectivityManager's setMobileDataEnabled(boolean) through
                    // reflection, reading the state again to pick the opposite value. If the
                    // method is missing or the call throws, control goes to the catch below.
                    if (isMobileDataEnabled(this.activity)) {
                        val method = connectivityManager.javaClass.getMethod(
                            "setMobileDataEnabled",
                            Boolean::class.javaPrimitiveType
                        )
                        method.invoke(connectivityManager, false)
                    } else {
                        val method2 = connectivityManager.javaClass.getMethod(
                            "setMobileDataEnabled",
                            Boolean::class.javaPrimitiveType
                        )
                        method2.invoke(connectivityManager, true)
                    }
                } catch (e: Exception) {
                    // On any failure the icon is left unchanged and settings screens are tried in
                    // order: the phone app's settings, then the data usage summary, then the
                    // generic wireless settings. Each is tried only if the startActivity before it
                    // threw.
                    e.printStackTrace()
                    drawable = null
                    try {
                        val intent2 = Intent()
                        // Only this first fallback intent carries FLAG_ACTIVITY_NEW_TASK.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent2.setClassName("com.android.phone", "com.android.phone.Settings")
                        this.activity.startActivity(intent2)
                    } catch (e2: Exception) {
                        try {
                            val intent3 = Intent()
                            intent3.setComponent(
                                ComponentName(
                                    "com.android.settings",
                                    "com.android.settings.Settings\$DataUsageSummaryActivity"
                                )
                            )
                            this.activity.startActivity(intent3)
                        } catch (e3: Exception) {
                            this.activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                        }
                    }
                }
            }
        }
        // setCompoundDrawables uses the drawable's current bounds, so they are set to iconSize
        // first; without this the icon would not show at its intended size.
        if (drawable != null) {
            drawable.setBounds(0, 0, this.iconSize, this.iconSize)
            (view as TextView).setCompoundDrawables(null, drawable, null, null)
        }
    }


    /**
     * Builds the drag-sortable grid over the prebuilt tiles and adds it to the toolsContainer view
     * inside layout. It must run on the UI thread and after createView(). A long press enters edit
     * mode, a drop leaves it, and each move updates and saves itemIndex.
     */
    private fun setupGrid(
        tiles: ArrayList<TextView>,
        onItemClickListener: AdapterView.OnItemClickListener
    ) {
        var dynamicGridView = DynamicGridView(this.activity)
        // The adapter is given the tile list and the column count.
        dynamicGridView.setAdapter(TextListAdapter(this.activity, tiles, this.columns))
        dynamicGridView.setOnItemClickListener(onItemClickListener)
        dynamicGridView.setNumColumns(this.columns)
        dynamicGridView.setVerticalSpacing(this.spacing)
        dynamicGridView.setHorizontalSpacing(this.spacing)
        dynamicGridView.setFocusable(false)
        dynamicGridView.setOnDropListener(object : DynamicGridView.DropListener {
            override fun onActionDrop() {
                finishDrop(dynamicGridView)
            }
        })

        dynamicGridView.setOnDragListener(object : DynamicGridView.DragListener {
            override fun onItemMoved(from: Int, to: Int) {
                // Moves one entry: removeAt(from) then add(to). For example, ["0","1","2","3"]
                // moved from 0 to 2 becomes ["1","2","0","3"]. itemIndex then matches the grid's
                // new order.
                val moved = itemIndex.removeAt(from)
                if (from < to) {
                    itemIndex.add(to, moved)
                } else {
                    itemIndex.add(to, moved)
                }

                // Persist the new order without the surrounding brackets
                val savedOrder = itemIndex.toString()
                // List.toString gives "[1, 2, 0, 3]", so after trimming the brackets the stored
                // value is "1, 2, 0, 3". initialize() strips the space after each comma when it
                // reads the value back. commit() writes at once, on every move.
                sharedPreferences.edit()
                    .putString("order_tools", savedOrder.substring(1, savedOrder.length - 1)).commit()
            }

            override fun onItemPicked(position: Int) {

            }
        })

        // A long press starts edit mode at the pressed position. startDrag returns true, which
        // marks the long press as handled.
        dynamicGridView.setOnItemLongClickListener { parent, itemView, position, id ->
            startDrag(dynamicGridView, parent, itemView, position, id)
        }
        // Looked up in layout, so createView() must already have run.
        var container = this.layout.findViewById<View>(R.id.toolsContainer) as LinearLayout
        container.setBackgroundColor(
                DeviceSettings.getThemeColor(
                        activity,
                        R.attr.color_background
                )
        )
        container.addView(dynamicGridView)
    }

    /**
     * Called from the drop listener to leave the edit mode started by a long press.
     */
    private fun finishDrop(dynamicGridView: DynamicGridView) {
        dynamicGridView.stopEditMode()
    }

    /**
     * Starts edit mode at the pressed position and returns true to consume the long click.
     */
    private fun startDrag(
        dynamicGridView: DynamicGridView, parent: AdapterView<*>, itemView: View, position: Int,
        id: Long
    ): Boolean {
        dynamicGridView.startEditMode(position)
        return true
    }

    /**
     * Returns true when the app may write system settings. Otherwise it builds a
     * manage-write-settings intent for this package, shows it through ClearTask's permission
     * dialog, stores that dialog in activity.dialog, and returns false. Callers then skip their
     * action, so the user taps again after granting.
     */
    fun ensureWriteSettings(): Boolean {
        if (!Settings.System.canWrite(activity)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + activity.getPackageName())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.dialog = ClearTask.showPermissionDialog(
                    activity,
                    false,
                    intent,
                    R.string.writesettings_p
            )
            return false
        }
        return true
    }

    /**
     * First tries ConnectivityManager's getMobileDataEnabled through reflection. If that throws,
     * it falls back to whether the active network is a mobile one. So with mobile data on but
     * Wi-Fi active, the fallback returns false, and with no active network it also returns false.
     */
    fun isMobileDataEnabled(context: Context): Boolean {
        var isMobile = false
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val managerClass = connectivityManager.javaClass
            // getDeclaredMethod searches only the runtime class itself; a lookup failure lands in
            // the catch fallback.
            val method = managerClass.getDeclaredMethod("getMobileDataEnabled")
            return method.invoke(connectivityManager) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
            val connectivityManager2 =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager2.activeNetworkInfo
            if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                isMobile = true
            }
            return isMobile
        }

    }

    /**
     * Sets a tile's top icon from the current state of its setting; iconRes is the tile's icon
     * drawable id. It also stores the airplane, Bluetooth and Wi-Fi tiles in the fields the
     * receiver redraws, so those tiles must exist before a matching broadcast arrives.
     */
    fun applyItemIcon(view: View, iconRes: Int) {
        var icon: Drawable?
        val tileId = view.id
        // The airplane tile is stored for the receiver and tinted from the current airplane
        // setting.
        if (tileId == R.string.powersaver_airplane) {
            airplaneView = view as TextView
            if (DeviceSettings.isAirplaneModeOn(activity)) {
                icon = loadTintedDrawable(
                        drawAndNameRes[7][1],
                        selectedTint
                )
            } else {
                icon = loadTintedDrawable(
                        drawAndNameRes[7][1],
                        unselectedTint
                )
            }
        } else if (tileId == R.string.powersaving_brightness || tileId == R.string.txt_volume || tileId == R.string.txt_volumeMode || tileId == R.string.txt_outTime) {
            // These four tiles have no on or off state and always use their own icon with
            // selectedTint.
            icon = loadTintedDrawable(iconRes, selectedTint)
        } else if (tileId == R.string.powersaving_mobile) {
            // Tinted from isMobileDataEnabled; an exception leaves icon null, so the default-tint
            // fallback below is used.
            try {
                val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                if (isMobileDataEnabled(activity)) {
                    icon = loadTintedDrawable(
                            drawAndNameRes[2][1],
                            selectedTint
                    )
                } else {
                    icon = loadTintedDrawable(
                            drawAndNameRes[2][1],
                            unselectedTint
                    )
                }
            } catch (exc: Exception) {
                icon = null
            }
        } else if (tileId == R.string.savebattery_autosync) {
            if (DeviceSettings.isMasterSyncEnabled(activity)) {
                icon = loadTintedDrawable(
                        drawAndNameRes[3][1],
                        selectedTint
                )
            } else {
                icon = loadTintedDrawable(
                        drawAndNameRes[3][1],
                        unselectedTint
                )
            }
        } else if (tileId == R.string.savebattery_hapticfeedback) {
            if (DeviceSettings.isHapticFeedbackEnabled(activity)) {
                icon = loadTintedDrawable(
                        drawAndNameRes[6][1],
                        selectedTint
                )
            } else {
                icon = loadTintedDrawable(
                        drawAndNameRes[6][1],
                        unselectedTint
                )
            }
        } else if (tileId == R.string.savebattery_orientation) {
            if (DeviceSettings.isAutoRotateEnabled(activity)) {
                icon = loadTintedDrawable(
                        drawAndNameRes[5][1],
                        selectedTint
                )
            } else {
                icon = loadTintedDrawable(
                        drawAndNameRes[5][1],
                        unselectedTint
                )
            }
        } else if (tileId == R.string.systeminfo_bluetooth) {
            bluetoothView = view as TextView

            val state = DeviceSettings.getBluetoothState(activity)
            // 0 gives unselectedTint; every other value, including transitional ones, gives
            // selectedTint.
            if (state == 0) {
                icon = loadTintedDrawable(
                        drawAndNameRes[0][1],
                        unselectedTint
                )
            } else {
                icon = loadTintedDrawable(
                        drawAndNameRes[0][1],
                        selectedTint
                )
            }

        } else if (tileId == R.string.systeminfo_gps) {
            if (DeviceSettings.isGpsEnabled(activity)) {
                icon = loadTintedDrawable(
                        drawAndNameRes[4][1],
                        selectedTint
                )
            } else {
                icon = loadTintedDrawable(
                        drawAndNameRes[4][1],
                        unselectedTint
                )
            }

        } else if (tileId == R.string.systeminfo_wifi) {

            // The Wi-Fi tile is stored for onWifiStateChanged and always starts with
            // unselectedTint; only a Wi-Fi state broadcast changes its color.
            wifiView = view as TextView
            icon = loadTintedDrawable(
                    drawAndNameRes[1][1],
                    unselectedTint
            )

        } else {
            // Screen tools and the remove-ads tile have no state icon, so they fall through to the
            // default tint.
            icon = null
        }

        // Falls back to the tile's own icon in defaultTint whenever no state icon was built.
        val shownIcon: Drawable = if (icon != null) {
            icon
        } else {
            loadTintedDrawable(iconRes, defaultTint)
        }


        shownIcon.setBounds(0, 0, this.iconSize, this.iconSize)
        (view as TextView).setCompoundDrawables(null, shownIcon, null, null)
    }

    /**
     * WIFI_STATE_DISABLED sets the unselected tint and WIFI_STATE_ENABLED the selected one. Any
     * other value, including -1 for a missing extra, leaves the icon unchanged.
     */
    fun onWifiStateChanged(state: Int) {
        if (state == WifiManager.WIFI_STATE_DISABLED) {
            var d = loadTintedDrawable(
                    drawAndNameRes[1][1],
                    unselectedTint
            )
            d.setBounds(0, 0, iconSize, iconSize)
            wifiView.setCompoundDrawables(null, d, null, null)
        } else if (state == WifiManager.WIFI_STATE_ENABLED) {
            var d = loadTintedDrawable(
                    drawAndNameRes[1][1],
                    selectedTint
            )
            d.setBounds(0, 0, iconSize, iconSize)
            wifiView.setCompoundDrawables(null, d, null, null)
        }
    }

    /**
     * Receives a value from the receiver. For the framework action it is the BluetoothAdapter
     * state modulo 10, so STATE_OFF (10) gives 0 and unselectedTint, and STATE_ON (12) gives 2 and
     * selectedTint. Turning states give 1 or 3, and a missing extra stays -1, so these leave the
     * icon unchanged. The older action's extra is passed through unchanged.
     */
    fun onBluetoothStateChanged(state: Int) {
        if (state == 0) {
            val drawable = this.loadTintedDrawable(
                    this.drawAndNameRes[0][1],
                    this.unselectedTint
            )
            drawable.setBounds(0, 0, this.iconSize, this.iconSize)
            this.bluetoothView.setCompoundDrawables(null, drawable, null, null)
        } else if (state == 2) {
            val drawable2 = this.loadTintedDrawable(
                    this.drawAndNameRes[0][1],
                    this.selectedTint
            )
            drawable2.setBounds(0, 0, this.iconSize, this.iconSize)
            this.bluetoothView.setCompoundDrawables(null, drawable2, null, null)
        }
    }

    /**
     * Requires initialize() to have set resources. The color replaces the icon's opaque pixels and
     * transparent ones stay clear, so its shape is kept. The drawable is mutated, so the tint
     * does not reach the icons already loaded from the same resource.
     */
    fun loadTintedDrawable(resId: Int, color: Int): Drawable {
        val drawable = this.resources!!.getDrawable(resId).mutate()
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        return drawable
    }

    /**
     * Inflates main_tools without a parent, applies the theme background, and stores the result in
     * layout. setupGrid and setupNativeAd search this view, so it must be created before they run.
     */
    fun createView(): View {

        val layoutInflater = LayoutInflater.from(this.activity)
        this.layout = layoutInflater.inflate(R.layout.main_tools, null)
        this.layout.setBackgroundColor(
                DeviceSettings.getThemeColor(
                        activity,
                        R.attr.color_background
                )
        )
        return this.layout
    }

    /**
     * Builds a tile from a drawAndNameRes row. The label comes from row[0], which also becomes
     * the view id, and the icon from row[1].
     */
    fun createItemView(row: IntArray): TextView {
        var label = this.activity.getString(row[0])
        val textView = TextView(this.activity)
        textView.setSingleLine(true)
        textView.setPadding(0, this.padding * 2, 0, this.padding)
        textView.setCompoundDrawablePadding(this.drawablePadding)
        textView.setBackgroundResource(
                DeviceSettings.getThemeColor(
                        this.activity,
                        R.attr.reference_selector
                )
        )
        // The centering uses textPaint's size, not the tile's own text size.
        val labelWidth = this.textPaint.measureText(label)
        val spareWidth = this.itemWidth - labelWidth
        // Pad the label with spaces so it roughly centers within the item width
        if (spareWidth > 0.0f) {
            // Each pass adds one space before the label and six after it. For example, itemWidth
            // 360, label width 120 and space width 10 give (360 - 120) / 10 / 2 = 12 passes, so 12
            // leading spaces.
            val count = (spareWidth / this.spaceWidth / 2.0f).toInt()
            var i = 0
            while (i < count) {
                val padded = StringBuilder()
                padded.append(" ")
                padded.append(label)
                padded.append("      ")
                label = padded.toString()
                ++i
            }
        }
        // Set before applyItemIcon at the end, because that method and handleItemClick decide
        // everything from this id.
        textView.setId(row[0])
        val text = StringBuilder()
        text.append(label)
        text.append("                                                    ")
        textView.setText(text.toString())
        // Also records the airplane, Bluetooth and Wi-Fi tiles in their fields as a side effect.
        this.applyItemIcon(textView, row[1])
        return textView
    }

    fun setPlaceholderView(view: View) {

    }

    /**
     * Themes the nativeAdContainer in layout and requests an ad only while the container is empty.
     * A repeated call after an ad is shown does not load a second one. The container is also
     * handed to activity.adLayout.
     */
    fun setupNativeAd() {

        var adView = layout.findViewById<View>(R.id.nativeAdContainer) as LinearLayout
        adView.setBackgroundColor(
                DeviceSettings.getThemeColor(
                        activity,
                        R.attr.color_item_background
                )
        )
        if (adView.getChildCount() == 0) {
            adView.removeAllViews()
            activity.adLayout = adView
            AdControl.getAdForHome(activity, adView, false)
        }

    }

    /**
     * Does its work only on the first call, because resources is set first and checked each time.
     * Order matters: tints and drawAndNameRes must exist before itemIndex is parsed and tiles are
     * built. textPaint, spaceWidth and itemWidth must be ready before createItemView. The receiver
     * is registered only after the tiles have set the fields it writes.
     */
    fun initialize() {
        if (resources == null) {
            resources = activity.resources
            toolsReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action
                    if (action == null) return;
                    // Two Bluetooth actions are accepted: the framework one and an older string
                    // action, and each reads its own extra.
                    if (action == BluetoothAdapter.ACTION_STATE_CHANGED || action == "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED") {
                        if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                            // Modulo 10 turns the framework states 10 to 13 into 0 to 3, the
                            // values onBluetoothStateChanged checks; the -1 default stays -1.
                            onBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) % 10)
                        } else if (action == "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED") {
                            onBluetoothStateChanged(intent.getIntExtra("android.bluetooth.intent.BLUETOOTH_STATE", -1))
                        }
                    } else if (action == WifiManager.WIFI_STATE_CHANGED_ACTION) {

                        onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1))
                    } else if (action == Intent.ACTION_AIRPLANE_MODE_CHANGED) {
                        // The airplane icon is rebuilt from the current setting rather than from
                        // the broadcast's extras.
                        val icon = loadTintedDrawable(
                                drawAndNameRes[7][1],
                                if (DeviceSettings.isAirplaneModeOn(activity)) {
                                    selectedTint
                                } else {
                                    unselectedTint
                                }
                        )
                        icon.setBounds(0, 0, iconSize, iconSize)
                        airplaneView.setCompoundDrawables(null, icon, null, null)
                    }
                }

            }

            defaultTint = DeviceSettings.getThemeColor(activity, R.attr.color_imagetint)
            selectedTint = DeviceSettings.getThemeColor(activity, R.attr.color_imagetint_selected)
            unselectedTint = DeviceSettings.getThemeColor(activity, R.attr.color_imagetint_unselected)
            sharedPreferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
            // Both tables share the same first 23 rows. The first table adds a remove-ads row as a
            // 24th, so the saved order's length depends on which table is in use.
            if (DeviceSettings.isGooglePlayAvailable(activity)) {
                drawAndNameRes = arrayOf(
                        intArrayOf(R.string.systeminfo_bluetooth, R.drawable.pop_bluetooth),
                        intArrayOf(R.string.systeminfo_wifi, R.drawable.pop_wifi),
                        intArrayOf(R.string.powersaving_mobile, R.drawable.shortcuts_mobilenetworks_on),
                        intArrayOf(R.string.savebattery_autosync, R.drawable.pop_sync),
                        intArrayOf(R.string.systeminfo_gps, R.drawable.pop_gps),
                        intArrayOf(R.string.savebattery_orientation, R.drawable.shortcuts_orientation_on),
                        intArrayOf(R.string.savebattery_hapticfeedback, R.drawable.shortcuts_hapticfeedback_on),
                        intArrayOf(R.string.powersaver_airplane, R.drawable.pop_airport),
                        intArrayOf(R.string.powersaving_brightness, R.drawable.pop_brightness),
                        intArrayOf(R.string.txt_outTime, R.drawable.pop_sleep),
                        intArrayOf(R.string.txt_volume, R.drawable.pop_volume),
                        intArrayOf(R.string.txt_volumeMode, R.drawable.pop_ringtone),
                        intArrayOf(R.string.tools_uninstall, R.drawable.pop_uninstall),
                        intArrayOf(R.string.tools_installer, R.drawable.pop_install),
                        intArrayOf(R.string.tools_appbackup, R.drawable.pop_backup),
                        intArrayOf(R.string.tools_app2sd, R.drawable.pop_app2sd),
                        intArrayOf(R.string.tools_startup, R.drawable.pop_startup),
                        intArrayOf(R.string.tools_batteryuse, R.drawable.pop_batteryusage),
                        intArrayOf(R.string.tools_fileManager, R.drawable.pop_file),
                        intArrayOf(R.string.tools_cache, R.drawable.pop_cache),
                        intArrayOf(R.string.tools_clean, R.drawable.pop_clean),
                        intArrayOf(R.string.tools_systeminfo, R.drawable.pop_systeminfo),
                        intArrayOf(R.string.tools_permission, R.drawable.pop_permission),
                        intArrayOf(R.string.removeads, R.drawable.pop_removead)
                )
            } else {

                drawAndNameRes = arrayOf(
                        intArrayOf(R.string.systeminfo_bluetooth, R.drawable.pop_bluetooth),
                        intArrayOf(R.string.systeminfo_wifi, R.drawable.pop_wifi),
                        intArrayOf(R.string.powersaving_mobile, R.drawable.shortcuts_mobilenetworks_on),
                        intArrayOf(R.string.savebattery_autosync, R.drawable.pop_sync),
                        intArrayOf(R.string.systeminfo_gps, R.drawable.pop_gps),
                        intArrayOf(R.string.savebattery_orientation, R.drawable.shortcuts_orientation_on),
                        intArrayOf(R.string.savebattery_hapticfeedback, R.drawable.shortcuts_hapticfeedback_on),
                        intArrayOf(R.string.powersaver_airplane, R.drawable.pop_airport),
                        intArrayOf(R.string.powersaving_brightness, R.drawable.pop_brightness),
                        intArrayOf(R.string.txt_outTime, R.drawable.pop_sleep),
                        intArrayOf(R.string.txt_volume, R.drawable.pop_volume),
                        intArrayOf(R.string.txt_volumeMode, R.drawable.pop_ringtone),
                        intArrayOf(R.string.tools_uninstall, R.drawable.pop_uninstall),
                        intArrayOf(R.string.tools_installer, R.drawable.pop_install),
                        intArrayOf(R.string.tools_appbackup, R.drawable.pop_backup),
                        intArrayOf(R.string.tools_app2sd, R.drawable.pop_app2sd),
                        intArrayOf(R.string.tools_startup, R.drawable.pop_startup),
                        intArrayOf(R.string.tools_batteryuse, R.drawable.pop_batteryusage),
                        intArrayOf(R.string.tools_fileManager, R.drawable.pop_file),
                        intArrayOf(R.string.tools_cache, R.drawable.pop_cache),
                        intArrayOf(R.string.tools_clean, R.drawable.pop_clean),
                        intArrayOf(R.string.tools_systeminfo, R.drawable.pop_systeminfo),
                        intArrayOf(R.string.tools_permission, R.drawable.pop_permission)
                )
            }

            itemIndex = ArrayList()
            // With no saved order, the else branch at the end gives the table order 0 to size - 1.
            val savedOrder = sharedPreferences.getString("order_tools", null)
            if (savedOrder != null) {
                // Splits the saved order on commas, then drops trailing empty entries. If every
                // entry is empty, entries stays null and becomes an empty array.
                var split = Regex(",").split(savedOrder, 0)
                var entries: Array<String>? = null
                // Drop trailing empty entries
                if (!split.isEmpty()) {
                    var listIterator = split.listIterator(split.size)
                    while (listIterator.hasPrevious()) {
                        if (listIterator.previous().length != 0) {
                            // After previous(), nextIndex() is the index of the last non-empty
                            // entry. For example, "1, 2, 0,," splits to ["1", " 2", " 0", "", ""],
                            // and take(3) keeps ["1", " 2", " 0"].
                            split = split.take(listIterator.nextIndex() + 1)
                            entries = split.toTypedArray()
                            break
                        }
                    }
                }
                if (entries == null) {
                    entries = emptyList<String>().toTypedArray()
                }
                // The saved order is used only when its count equals the table size. For example,
                // 23 saved entries with the 24-row table reset the order to 0 to 23.
                if (entries.size != drawAndNameRes.size) {
                    var last = drawAndNameRes.size - 1
                    if (0 <= last) {
                        var index = 0
                        // The do/while with index++ < last adds every index from 0 to last
                        // inclusive, so 24 rows give "0" to "23".
                        do {
                            itemIndex.add(index.toString())
                        } while (index++ < last)
                    }
                } else {
                    var last = entries.size - 1
                    if (0 <= last) {
                        var index = 0
                        do {
                            val entry = entries[index]
                            // Trims characters at or below a space from both ends: start first
                            // moves past the leading ones, then end moves back past the trailing
                            // ones. For example, " 2" becomes "2", and an all-blank entry becomes
                            // "".
                            var start = 0
                            var end = entry.length - 1
                            var startFound = false
                            while (start <= end) {
                                var match = entry[if (!startFound) start else end] <= ' '
                                if (!startFound) {
                                    if (!match) {
                                        startFound = true
                                    } else {
                                        start++
                                    }
                                } else {
                                    if (!match) break
                                    end--
                                }
                            }
                            itemIndex.add(entry.subSequence(start, end + 1).toString())
                        } while (index++ < last)
                    }
                }
            } else {
                var last = drawAndNameRes.size - 1
                if (0 <= last) {
                    var index = 0
                    do {
                        itemIndex.add(index.toString())
                    } while (index++ < last)
                }
            }
            // Pixel sizes come from dimension resources, so they follow the screen density.
            iconSize = resources!!.getDimensionPixelSize(R.dimen.size_30)
            padding = resources!!.getDimensionPixelSize(R.dimen.size_6)
            spacing = resources!!.getDimensionPixelSize(R.dimen.size_1)
            resources!!.getDimensionPixelSize(R.dimen.size_2)
            drawablePadding = resources!!.getDimensionPixelSize(R.dimen.size_3)

            // For example, 411 dp gives 4, which is capped to 3 in portrait; 731 dp in landscape
            // gives 7, which is capped to 4.
            columns = BitmapUtils.getScreenWidthDp(activity) / 100

            if (BitmapUtils.getScreenHeightDp(activity) > BitmapUtils.getScreenWidthDp(activity)) {
                if (columns > 3) columns = 3
            } else if (columns > 4) columns = 4
            itemWidth = BitmapUtils.getScreenWidthPixels(activity) / columns
            val appNameTextView = TextView(activity)
            // A throwaway TextView supplies the default text paint that createItemView uses to
            // measure labels.
            textPaint = appNameTextView.paint
            spaceWidth = textPaint.measureText(" ")
            appNameTextView.lineHeight
            val tiles = ArrayList<TextView>()
            var last = this.itemIndex.size - 1
            if (0 <= last) {
                var index = 0
                do {
                    // Each saved entry is parsed as a row index, so tiles are built in the saved
                    // order. An entry that is not a number makes toInt() throw.
                    tiles.add(createItemView(drawAndNameRes[itemIndex[index].toInt()]))
                } while (index++ < last)
            }

            val intentFilter = IntentFilter()
            intentFilter.addAction("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED")
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            try {
                // A failed registration is only printed. The tiles still show, but they are not
                // redrawn by broadcasts.
                DeviceSettings.registerReceiverNotExported(activity, toolsReceiver, intentFilter)
            } catch (e: Exception) {
                println("Ini Tools Exception")
            }

            // Wraps handleItemClick so the grid's click callback passes its arguments straight
            // through.
            val listener = AdapterView.OnItemClickListener { parent, view, position, id ->
                handleItemClick(parent, view, position, id)
            }
            // runOnUiThread runs setupGrid at once when already on the UI thread, and posts it
            // otherwise.
            activity.runOnUiThread { setupGrid(tiles, listener) }
        }
    }


// endregion
}
