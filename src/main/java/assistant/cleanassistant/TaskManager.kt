/*
 * Runs a clean-up pass over selected apps by opening the system Settings details page of each
 * package in turn, and then reports how many were handled and their total size. queryRecentApps
 * and taskList build the candidate list from usage stats, filtered by launch intent, stopped
 * state, the ignore list and the PackageRegistry sets, and wrap each package in an AppItem for
 * display and selection. killSelectedTasks registers a receiver for the "aa_finish" broadcast and
 * stores the run type in shared preferences. Each broadcast then opens the next page, while a
 * Timer abandons the run when broadcasts stop. The companion holds the singleton made by init, the
 * stored task type, the Settings ids and texts, and the accessibility check that must pass before
 * any run starts.
 */
package assistant.cleanassistant

import adapter.ListItem
import android.app.Activity
import android.app.AlertDialog
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import apps.PackageRegistry
import app.cache.ui.CacheCleanFragment
import app.cache.ui.IgnoreListFragment
import com.brarilor.MainActivity
import com.brarilor.ToolsFramageManager
import com.pelsaza.paid.R
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import com.tools.widget.ClearTask
import com.tools.widget.MyWidget
import imageloader.FormatUtils
import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * The constructor is private, so instances come only from the companion's init. The shared fields
 * below hold per-run state for killSelectedTasks, which resets them at the start of every run.
 */
class TaskManager private constructor(val context: Context) {

    val packageManager: PackageManager = context.packageManager
    val resources: Resources = context.resources
    /**
     * Inflates the rows built by AppItem.createView and AppItem.createTrashChildView.
     */
    val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * True until the first "aa_finish" broadcast of a run arrives. That broadcast only flips it to
     * false and records no stop time.
     */
    var running = true


    /**
     * Value in milliseconds. It is both the timer period and half the silence after which a run is
     * abandoned.
     */
    val timeout = 4000
    /**
     * Refreshed by every broadcast, so the timer measures the time since the last one.
     */
    var startTime: Long = 0
    /**
     * Set once the final Settings page has been opened. The broadcast after that ends the run.
     */
    var finished = false
    /**
     * Counts the items whose page was opened, not confirmed results. Nothing is shown while it is
     * 0.
     */
    var killedCount = 0
    /**
     * Sum of AppItem.size over the opened items. For items from taskList, this is the APK file
     * length.
     */
    var totalSize = 0L

    private fun loadRecentPackages(): ArrayList<Pair<Long, String>> {
        return queryRecentApps(context.packageManager)
    }

    /**
     * Shows a result only when at least one app was handled. For the RAM type the widget is told
     * to refresh first. If the activity is not a ClearTask, or the dialog fails, a toast with the
     * same text replaces it. fromDialog is not read.
     */
    fun showClearResult(activity: Activity, type: Int, fromDialog: Boolean) {
        println("showClearResult: $killedCount")
        if (killedCount > 0) {
            val newline = "\n"
            // The same formatted size goes into both the dialog and the toast. The dialog version
            // wraps the count and size in newlines, while the toast version does not.
            val clearSize = BitmapUtils.formatSize(totalSize)
            println(type)
            if (type == ramType) {
                val intent = Intent(MyWidget.updateAction)
                // The explicit component limits the update broadcast to the MyWidget receiver in
                // this package.
                val name = ComponentName(activity, MyWidget::class.java)
                intent.component = name
                activity.sendBroadcast(intent)
                try {
                    (activity as ClearTask).dialog = (
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.booster)
                            .setMessage(
                                newline + activity.getString(
                                    R.string.status_clear_ram,
                                    killedCount.toString() + newline,
                                    clearSize + newline
                                )
                            )
                            .setOnCancelListener(DialogInterface.OnCancelListener { activity.finish() })
                            .setPositiveButton(
                                android.R.string.ok
                            ) { dialog, which -> activity.finish() }
                            .setNegativeButton(
                                R.string.settings_autoignore
                            ) { dialog, which ->
                                val intent = Intent(activity, ToolsFramageManager::class.java)
                                // The negative button sends the user to the ignore list, so apps
                                // can be excluded from later runs before this activity closes.
                                intent.putExtra("fragmentId", R.string.ignorelist_title)
                                activity.startActivity(intent)
                                activity.finish()
                            }
                            .show()
                    )
                } catch (e: Exception) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.status_clear_ram, killedCount.toString(), clearSize),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else if (type == cacheType) {
                println("CLEARCACHE-----------------------")
                activity.runOnUiThread(
                    Runnable {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.status_cachecount, killedCount.toString(), clearSize),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                )
                // The activity is finished for every cache result, whereas the RAM path finishes
                // only from the dialog's buttons or cancel.
                activity.finish()
            }
        }
    }

    /**
     * Returns (foreground time, package) pairs, most used first. The pairs cover packages that
     * have a launch intent, are not in the stopped state, are not ignored, and were used after
     * their recorded stop time.
     */
    fun queryRecentApps(pm: PackageManager): ArrayList<Pair<Long, String>> {
        // Holds per-package timestamps, written by the receiver in killSelectedTasks when a page
        // reports isEnable false during a RAM run.
        val stopTimes = context.getSharedPreferences("e_usm", Context.MODE_PRIVATE)
        val packages: MutableList<PackageInfo> = ArrayList(pm.getInstalledPackages(0))
        val ignores = IgnoreListFragment.getIgnoredPackages(context)
        val launchable: MutableList<String> = ArrayList()
        run {
            var i = 0
            val m = packages.size
            while (i < m) {
                // The contains check keeps a package from being added twice if the installed list
                // repeats it.
                if (!ignores.contains(packages[i].packageName) && !launchable.contains(packages[i].packageName)) {
                    val launchIntent = pm.getLaunchIntentForPackage(packages[i].packageName)
                    // Packages without a launcher entry, or already flagged FLAG_STOPPED, are left
                    // out of the list.
                    if (launchIntent != null && packages[i].applicationInfo.flags and ApplicationInfo.FLAG_STOPPED == 0) {
                        launchable.add(packages[i].packageName)
                    }
                }
                i++
            }
        }
        launchable.sort()
        val recentApps = ArrayList<Pair<Long, String>>()

        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // The window starts at boot. Wall-clock now minus uptime gives the boot time: with now =
        // 1,000,000 ms and elapsedRealtime = 300,000 ms, stats are queried from 700,000 ms.
        val lists = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_BEST, System.currentTimeMillis() - SystemClock.elapsedRealtime(),
            System.currentTimeMillis()
        )

        // Most used apps first
        if (lists.size > 1) {
            lists.sortWith(compareByDescending<UsageStats> { it.totalTimeInForeground })
        }
        for (usagestats in lists) {
            // A package may have several entries. Each matching entry removes its package from
            // launchable, so only the first entry, the one with the largest foreground time, is
            // ever checked. A package with no stored time reads -1 and passes whenever
            // lastTimeUsed is above that.
            if (launchable.contains(usagestats.packageName)) {
                // Skip apps not used again since they were last stopped
                if (stopTimes.getLong(
                        usagestats.packageName,
                        -1
                    ) < usagestats.lastTimeUsed
                ) {
                    recentApps.add(Pair(usagestats.totalTimeInForeground, usagestats.packageName))
                } else {
                    println(usagestats.packageName + "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
                }

                launchable.remove(usagestats.packageName)
            }
        }
        return recentApps
    }

    /**
     * Rebuilt on every read. It turns the recent list into AppItems, keeping the order of
     * queryRecentApps and dropping packages that are no longer installed.
     */
    val taskList: List<AppItem>
        get() {
            val taskList = ArrayList<AppItem>()
            val list = loadRecentPackages()
            // The PackageRegistry sets are loaded lazily, the first time they are needed.
            if (PackageRegistry.essentialApps == null) {
                PackageRegistry.loadPackageLists(context)
            }

            for (entry in list) {
                var app: ApplicationInfo? = null
                val pkg = entry.second
                try {
                    // A package uninstalled since the usage query throws here and leaves app null,
                    // so it is skipped.
                    app = packageManager.getApplicationInfo(pkg, PackageManager.GET_ACTIVITIES)
                } catch (e: PackageManager.NameNotFoundException) {
                }

                if (app != null) {
                    // && binds tighter than ||. A package is excluded when it is this app, is both
                    // labelled and a time-set receiver, or is in essentialApps or homePackages.
                    // Inverting the result gives true for kept packages, which also pre-checks
                    // their items.
                    var enable = pkg == context.packageName ||
                            PackageRegistry.labelsByPackage
                                .containsKey(pkg) && PackageRegistry.timeSetReceivers.contains(pkg) ||
                            PackageRegistry.essentialApps.contains(pkg) ||
                            PackageRegistry.homePackages.contains(pkg)

                    enable = !enable
                    if (enable && (pkg != context.packageName)) {
                        // Every item made here is passed true, so it starts checked and, as
                        // systemApp, hides textView2 in createView.
                        taskList.add(AppItem(app, enable))
                    }
                }
            }
            return taskList
        }

    /**
     * Returns false only when the accessibility check fails and its dialog has been shown.
     * Otherwise it returns true: either the list was empty, or the run has started and continues
     * asynchronously. The list is consumed from its head as pages are opened, so the caller must
     * not reuse it.
     */
    fun killSelectedTasks(
        activity: Activity,
        taskList: MutableList<AppItem>,
        type: Int,
        fromDialog: Boolean
    ): Boolean {
        if (!checkAccessibility(activity, fromDialog)) {
            return false
        }
        // An empty list only shows a toast for the known types. With fromDialog the activity stays
        // open.
        if (taskList.size == 0) {
            if (type == ramType) {
                Toast.makeText(activity, R.string.task_noapps, Toast.LENGTH_SHORT).show()
            } else if (type == cacheType) {
                Toast.makeText(activity, R.string.cache_noapps, Toast.LENGTH_SHORT).show()
            }
            if (!fromDialog) {
                activity.finish()
            }
            return true
        }


        // Drop Settings packages from the list
        var i = taskList.size - 1
        // The loop walks backwards so that a removal does not shift the items still to be visited.
        while (i >= 0) {
            val appItem = taskList[i]
            if (appItem.packageName!!.startsWith("com.android.settings")) {
                taskList.remove(appItem)
            }
            i--
        }


        // Each run gets its own Timer. It is cancelled on the last broadcast or when the run is
        // abandoned.
        val timer = Timer()
        running = true
        finished = false
        killedCount = 0
        totalSize = 0L
        // This is the package whose page is currently open. It is the key used when a stop time is
        // recorded.
        var currentPkg: String? = null
        var appSize = 0L
        // Opens the details page of each app in turn, one per "aa_finish" broadcast
        val catcher: BroadcastReceiver = object : BroadcastReceiver() {
            // Runs on a separate thread. It waits 2000 ms and then clears the stored type to -1,
            // swallowing any error.
            private fun resetAccessibility(activity: Activity) {
                try {
                    Thread.sleep(2000)
                    System.out.println("setAccessibilityType")
                    saveTaskType(activity, -1)
                } catch (e: Exception) {
                }
            }

            override fun onReceive(context: Context, broadcast: Intent) {
                if (running) {
                    running = false
                } else if (!broadcast.getBooleanExtra("isEnable", true) && type == ramType) {
                    activity.getSharedPreferences("e_usm", Context.MODE_PRIVATE)
                        .edit()
                        .putLong(currentPkg, System.currentTimeMillis())
                        .commit()
                }
                // Any broadcast counts as progress and holds off the timer's abandonment check.
                startTime = System.currentTimeMillis()
                if (taskList.isNotEmpty()) {
                    val appItem = taskList[0]
                    // Count and size are added when a page is opened, before any result for that
                    // package is known.
                    appSize = appItem.size
                    currentPkg = appItem.packageName
                    totalSize += appSize
                    killedCount++
                    taskList.removeAt(0)
                    val packageURI = Uri.parse("package:" + currentPkg!!)
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        )
                    }
                    // The explicit class pins the intent to this Settings component, rather than
                    // whichever app handles the action.
                    intent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails")
                    activity.startActivity(intent)
                } else if (!finished) {
                    // After the last item, the Settings app's own details page is opened once,
                    // with the stored type switched to ramType even for cache runs.
                    finished = true
                    saveTaskType(activity, ramType)
                    println("exit")
                    val packageURI = Uri.parse("package:com.android.settings")
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        )
                    }
                    intent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails")
                    activity.startActivity(intent)
                } else {
                    println("finish")
                    // The third branch runs on the broadcast after that extra page. It stops the
                    // timer, drops the receiver, shows the result, and resets the stored type in
                    // the background.
                    timer.cancel()
                    try {
                        // Unregister errors, such as the receiver already being removed, are
                        // ignored.
                        context.unregisterReceiver(this)
                    } catch (e: Exception) {
                    }
                    showClearResult(activity, type, fromDialog)
                    Thread(Runnable { resetAccessibility(activity) }).start()
                }
            }
        }

        // The receiver is registered and the type is stored before the first broadcast, so that
        // broadcast is caught and starts the first page.
        // Only this app's accessibility service sends "aa_finish".
        DeviceSettings.registerReceiverNotExported(activity, catcher, IntentFilter("aa_finish"))
        // The type is stored before the first broadcast is sent, and the receiver is registered
        // before that.
        saveTaskType(activity, type)
        activity.sendBroadcast(Intent("aa_finish"))
        startTime = System.currentTimeMillis()
        val timerTask: TimerTask = object : TimerTask() {
            // Clears the run: it cancels the timer, resets the type to -1, and unregisters the
            // receiver. It finishes the activity unless the run came from a dialog.
            private fun cleanUp(timer: Timer, activity: Activity, catcher: BroadcastReceiver, fromDialog: Boolean) {
                timer.cancel()
                saveTaskType(activity, -1)
                try {
                    activity.unregisterReceiver(catcher)
                } catch (e: Exception) {
                }
                if (!fromDialog) {
                    activity.finish()
                }
            }

            private fun showWaitToast(activity: Activity) {
                Toast.makeText(activity, R.string.wait, Toast.LENGTH_LONG).show()
            }

            override fun run() {
                // Ticks start after 4000 ms and repeat every 4000 ms. When more than 8000 ms
                // (timeout * 2) pass without a broadcast, the run is abandoned: cleanup, home
                // screen, process exit. The cleanup runs here, since a task posted to the UI
                // thread would not run before the exit. Any tick before that only shows the wait
                // toast.
                if (System.currentTimeMillis() - startTime > (timeout * 2)) {
                    println("Exception deal")
                    cleanUp(timer, activity, catcher, fromDialog)
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    intent.addCategory(Intent.CATEGORY_HOME)
                    activity.startActivity(intent)
                    activity.finish()
                    System.exit(0)
                } else {
                    // TimerTask runs on the timer's own thread, so the toast is posted to the UI
                    // thread.
                    activity.runOnUiThread(Runnable { showWaitToast(activity) })
                }
            }
        }
        timer.schedule(
            timerTask, timeout.toLong(), timeout.toLong()
        )
        // True here means the run was started, not that any app was handled.
        return true
    }

    /**
     * A list row for one app, made either from an ApplicationInfo (task list) or from a package
     * name and size (cache list). The check state lives in checked, and each view's checkbox
     * writes back to it.
     */
    inner class AppItem : ListItem {
        /**
         * Decides whether the first constructor pre-checks the item, and whether createView shows
         * textView2.
         */
        private var systemApp: Boolean
        private var applicationInfo: ApplicationInfo? = null
        /**
         * Filled lazily by icon and reused by later views.
         */
        private var iconBitmap: Bitmap? = null
        var packageName: String? = null
            private set
        var label: String? = null
            private set
        var size: Long = 0
            private set
        var checked = false
        /**
         * Points to the checkbox of the most recently created view. Each view creation replaces
         * it.
         */
        var checkBox: CheckBox? = null
            private set

        constructor(appInfo: ApplicationInfo, systemApp: Boolean) : super() {
            applicationInfo = appInfo
            // File.length gives 0 when the APK path cannot be read, so such items add nothing to
            // totalSize.
            size = File(appInfo.sourceDir).length()
            this.systemApp = systemApp
            checked = systemApp
            packageName = appInfo.packageName
            label = appInfo.loadLabel(packageManager).toString()
        }

        /**
         * The size comes from the caller. The label falls back to the package name when the lookup
         * fails, and applicationInfo then stays null.
         */
        constructor(packageName: String?, size: Long) : super() {
            this.packageName = packageName
            this.size = size
            this.systemApp = false
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName!!, 0)
                label = applicationInfo!!.loadLabel(packageManager).toString()
            } catch (ignore: PackageManager.NameNotFoundException) {
            }
            if (label == null) {
                label = packageName
            }
            // A null name is looked up under this fixed string instead.
            val pkg = packageName ?: "Unkown"
            // Items start checked unless their package is whitelisted in CacheCleanFragment.
            checked = !CacheCleanFragment.isWhitelisted(pkg)
        }

        /**
         * Loads the icon once, at small-icon size. Any error, including a null applicationInfo,
         * falls back to default_icon.
         */
        val icon: Bitmap?
            get() {
                if (iconBitmap == null) {
                    try {
                        iconBitmap = BitmapUtils.drawableToBitmap(
                            applicationInfo!!.loadIcon(packageManager),
                            FormatUtils.getSmallIconSize(context)
                        )
                    } catch (e: Exception) {
                        iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.default_icon)
                    }
                }

                return iconBitmap
            }

        override fun createView(): View {
            val root = inflater.inflate(R.layout.zzz_task_item, null)
            val icon = root.findViewById<ImageView>(R.id.imageView1)
            val label = root.findViewById<TextView>(R.id.textView1)
            icon.setImageBitmap(this.icon)
            label.text = this.label
            checkBox = root.findViewById(R.id.checkBox1)
            checkBox!!.isFocusable = false
            // For this app's own row the checkbox is disabled and never takes the checked state or
            // a listener.
            if (packageName == context.packageName) {
                checkBox!!.isEnabled = false
            } else {
                checkBox!!.isChecked = checked
                // The listener copies each toggle into checked, which isSelected reads.
                checkBox!!.setOnCheckedChangeListener { buttonView, isChecked ->
                    checked = isChecked
                    checkBox!!.invalidate()
                }
            }

            // textView2 is shown only for items created with systemApp false.
            if (!systemApp) {
                root.findViewById<View>(R.id.textView2).visibility = View.VISIBLE
            }
            return root
        }

        fun isSelected(): Boolean {
            return checked
        }

        /**
         * Builds the cache-list row with the formatted size. It hides textView2.
         */
        fun createTrashChildView(): View {
            val root = inflater.inflate(R.layout.zzz_trash_child_item, null)
            root.setBackgroundColor(
                DeviceSettings.getThemeColor(
                    context,
                    R.attr.color_item_background
                )
            )
            val icon = root.findViewById<ImageView>(R.id.imageView1)
            val label = root.findViewById<TextView>(R.id.textView1)
            val text2 = root.findViewById<TextView>(R.id.textView2)
            val text3 = root.findViewById<TextView>(R.id.textView3)
            icon.setImageBitmap(this.icon)
            label.text = this.label
            text2.visibility = View.GONE
            text3.text = FormatUtils.formatFileSize(size)
            checkBox = root.findViewById(R.id.checkBox1)
            // Above LOLLIPOP_MR1 the checkbox is shown. Unchecking whitelists the package and
            // checking removes it, so the choice carries over to items built later by the second
            // constructor. On older versions it is hidden and checked keeps its constructor value.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                checkBox!!.isFocusable = false
                checkBox!!.isChecked = checked
                checkBox!!.setOnCheckedChangeListener { buttonView, isChecked ->
                    checked = isChecked
                    checkBox!!.invalidate()
                    if (!checked) {
                        CacheCleanFragment.whitelist(
                            packageName!!
                        )
                    } else {
                        CacheCleanFragment.removeFromWhitelist(packageName!!)
                    }
                }
            } else {
                checkBox!!.visibility = View.GONE
            }
            return root
        }
    }

    companion object {
        /**
         * Replaced by every init call. It is null until the first call.
         */
        var instance: TaskManager? = null
        /**
         * Filled by the first getResourceIds call and reused afterwards, whatever context later
         * calls pass.
         */
        var resourceIds: Array<Array<String>>? = null
        private val TYPE_CACHE = 0
        private val TYPE_RAM = 1

        /**
         * Each call creates a new instance bound to the given context and makes it the shared one.
         */
        fun init(activity: Context): TaskManager {
            instance = TaskManager(activity)
            return instance!!
        }

        /**
         * Reads the stored run type: 0 for cache, 1 for RAM, or -1 when none is stored.
         */
        fun getTaskType(context: Context): Int {
            val prefs = context.getSharedPreferences("acs_type", Context.MODE_MULTI_PROCESS)
            return prefs.getInt("tas_type", -1)
        }

        fun saveTaskType(context: Context, type: Int) {
            val prefs = context.getSharedPreferences("acs_type", Context.MODE_MULTI_PROCESS)
            // commit writes synchronously, so the value is stored before the broadcast that
            // follows saveTaskType in killSelectedTasks.
            prefs.edit().putInt("tas_type", type).commit()
        }

        val cacheType: Int
            get() = TYPE_CACHE
        val ramType: Int
            get() = TYPE_RAM

        /**
         * Returns two rows of view ids and Settings texts. Entries without ":id/" are replaced by
         * the Settings app's text for that resource name, or by "" when the name is not found. For
         * example, slot [0][4] starts as "dlg_ok" and becomes strings[0][0].
         */
        fun getResourceIds(context: Context): Array<Array<String>> {
            if (resourceIds == null) {
                resourceIds =
                    arrayOf(
                        arrayOf(
                            "com.htc:id/button1",
                            "android:id/button1",
                            "dlg_ok",
                            "com.android.settings:id/button1",
                            "dlg_ok",
                            "force_stop",
                            "common_force_stop",
                            "finish_application"
                        ),
                        arrayOf(
                            "com.android.settings:id/force_stop_button",
                            "force_stop",
                            "common_force_stop",
                            "finish_application",
                            "com.android.settings:id/button3"
                        )
                    )
                var strings =
                    resolveStrings(context, arrayOf(arrayOf("dlg_ok", "force_stop", "common_force_stop", "finish_application")))
                // Only slots 4 to 7 of row 0 and slots 1 to 3 of row 1 take resolved texts. The
                // view-id slots keep their literal values.
                resourceIds!![0][4] = strings[0][0]
                resourceIds!![0][5] = strings[0][1]
                resourceIds!![0][6] = strings[0][2]
                resourceIds!![0][7] = strings[0][3]

                // On S_V2 only, slots 3 and 5 of row 0 are blanked after resolution.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) {
                    resourceIds!![0][3] = ""
                    resourceIds!![0][5] = ""

                }
                strings = resolveStrings(context, arrayOf(arrayOf("force_stop", "common_force_stop", "finish_application")))
                resourceIds!![1][1] = strings[0][0]
                resourceIds!![1][2] = strings[0][1]
                resourceIds!![1][3] = strings[0][2]
            }
            return resourceIds!!
        }

        // Translates string resource names into the Settings app's texts; view ids are kept as they are
        fun resolveStrings(context: Context, names: Array<Array<String>>): Array<Array<String>> {
            // Rows start as four empty strings. If the Settings package is missing, callers still
            // get "" in indexes 0 to 3.
            val strings = Array(names.size) {
                    Array(4) { "" }
                }

            try {
                val packageManager = context.packageManager
                val res = packageManager.getResourcesForApplication("com.android.settings")
                var i = 0
                val m = names.size
                while (i < m) {
                    // Once Settings resources load, each row is resized to the length of its input
                    // row.
                    strings[i] = Array(names[i].size) { "" }
                    var j = 0
                    val n = names[i].size
                    while (j < n) {
                        if (names[i][j].contains(":id/")) {
                            strings[i][j] = names[i][j]
                        } else {
                            val id = res.getIdentifier(names[i][j], "string", "com.android.settings")
                            // An id of 0 means the name is not defined there, so the slot stays
                            // "".
                            if (id != 0) {
                                val resource = packageManager.getText("com.android.settings", id, null)
                                strings[i][j] = resource as String
                            }
                        }
                        j++
                    }
                    i++
                }
            } catch (ignore: PackageManager.NameNotFoundException) {
                ignore.printStackTrace()
            }

            return strings
        }

        /**
         * Returns true only when accessibility is on and this app's MyAccessibilityService is
         * listed among the enabled services. Otherwise it shows a dialog offering the
         * accessibility settings and returns false.
         */
        fun checkAccessibility(mContext: Activity, fromDialog: Boolean): Boolean {
            var accessibilityEnabled = 0
            val service = mContext.packageName + "/" + MyAccessibilityService::class.java.canonicalName
            var accessibilityFound = false

            try {
                accessibilityEnabled = Settings.Secure.getInt(
                    mContext.applicationContext.contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED
                )
            } catch (e: Settings.SettingNotFoundException) {
                // A missing setting leaves accessibilityEnabled at 0, which counts as off.
                println("JJ: " + e.localizedMessage)
            }
            // The enabled-services setting is a colon-separated list of "package/class" names,
            // compared case-insensitively. For example, "p/q.S:r/t.U" yields "p/q.S" and then
            // "r/t.U".
            val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')
            if (accessibilityEnabled == 1) {
                val settingValue = Settings.Secure.getString(
                    mContext.applicationContext.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue)
                    while (mStringColonSplitter.hasNext()) {
                        val accessibilityService = mStringColonSplitter.next()
                        if (accessibilityService.equals(service, ignoreCase = true)) {
                            // Our service is enabled
                            accessibilityFound = true
                            break
                        }
                    }
                }
            }
            if (accessibilityFound) return true else {
                val dialogView = LayoutInflater.from(mContext).inflate(R.layout.zzz_accessibility_settings_dialog, null)
                val msg = mContext.getString(
                    R.string.permisson_accessibility, mContext.getString(
                        R.string.app_name
                    )
                )
                val messageView = dialogView!!.findViewById<TextView>(R.id.textView)

                messageView.text = msg
                val dialog = AlertDialog.Builder(mContext)
                    .setView(dialogView)
                    .setNegativeButton(android.R.string.cancel) { dialog, whichButton -> }
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, whichButton ->
                        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        mContext.startActivity(intent)
                    }.show()
                // The dialog is handed to the caller. That caller must be a MainActivity when
                // fromDialog is true and a ToolsFramageManager otherwise, or the cast throws.
                if (fromDialog) {
                    (mContext as MainActivity).dialog = dialog
                } else {
                    (mContext as ToolsFramageManager).dialog = dialog
                }

                // Returns right after showing the dialog, without waiting for the user's choice.
                return false
            }
        }
    }
}
