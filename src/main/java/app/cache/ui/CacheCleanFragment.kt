/*
 * Lists installed packages whose cache exceeds 100 KiB, lets the user tick some, and hands the
 * ticked ones to TaskManager for clearing. onResume calls loadCache, which starts a worker thread:
 * it shows the progress bar, runs scanCaches, then hides the bar and, in auto-clear mode, passes
 * the whole list on. scanCaches first checks usage-stats access and shows a settings prompt when
 * it is missing. Otherwise it reads per-package cache bytes and, on the UI thread, swaps the
 * results into cacheList, sorts them and feeds the adapter. The companion's "cachelist"
 * preferences hold the whitelist flags, the sort choice and the last clear time.
 */
package app.cache.ui

import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.storage.StorageManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import assistant.cleanassistant.TaskManager
import com.pelsaza.paid.R
import com.tools.tools.DeviceSettings
import java.util.ArrayList

class CacheCleanFragment : Fragment() {
	lateinit var layout: RelativeLayout
	lateinit var gridView: GridView
	lateinit var button: Button
	lateinit var progressBar: LinearLayout
	lateinit var textView: TextView
	lateinit var buttonbar: View
	lateinit var adapter: CacheAdapter
	/**
	 * Filled only on the UI thread by scanCaches; the sort menu reorders it in place and hands it
	 * back to the adapter.
	 */
	val cacheList = mutableListOf<TaskManager.AppItem>()
	lateinit var taskManager: TaskManager

	companion object CacheSettings {
		/**
		 * Assigned in onCreate, so the companion functions throw
		 * UninitializedPropertyAccessException if called before any instance is created.
		 */
		lateinit var cacheSp: SharedPreferences
		fun whitelist(packageName: String) {
			// commit writes synchronously, so the flag is on disk before this returns.
			cacheSp.edit().putBoolean(packageName, true).commit()
		}

		fun isWhitelisted(packageName: String): Boolean {
			return cacheSp.getBoolean(packageName, false)
		}

		fun removeFromWhitelist(packageName: String) {
			cacheSp.edit().remove(packageName).commit()
		}

	}

	/**
	 * Read from the "isAutoClear" argument; when true, the list is passed to TaskManager as soon
	 * as a scan finishes.
	 */
	var autoClear = false
	var loaded = false
	/**
	 * Index 0 counts the packages found and index 1 sums their cache bytes.
	 */
	private var sizes: LongArray? = null
	/**
	 * Ensures the usage-access prompt is added only once; a later scan with access granted removes
	 * it.
	 */
	private var permissionShown = false
	/**
	 * True while scanCaches runs, so onResume does not start a second scan.
	 */
	private var checkingUsage = false
	/**
	 * Starts true so the first loadCache scans; after that it holds the last killSelectedTasks
	 * result, and while false loadCache does nothing.
	 */
	var clearing = true
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		cacheSp = activity!!.getSharedPreferences("cachelist", Context.MODE_PRIVATE)

		// arguments!! throws if the fragment was created without an arguments bundle.
		autoClear = arguments!!.getBoolean("isAutoClear")

		taskManager = TaskManager.init(activity!!)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		layout = inflater.inflate(R.layout.zzz_task_main, container, false) as RelativeLayout

		layout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background))
		buttonbar = layout.findViewById<View>(R.id.buttonBar)
		buttonbar.setBackgroundColor(
				DeviceSettings.getThemeColor(activity, R.attr.color_buttonbar))
		setInflater(LayoutInflater.from(activity))

		setPackageManager(activity!!.packageManager)
		setResources(resources)

		gridView = layout.findViewById(R.id.gridView)
		textView = layout.findViewById(R.id.textView1)
		progressBar = layout.findViewById(R.id.progressBar)
		adapter = CacheAdapter(activity!!)
		gridView.adapter = adapter
		// Tapping a cell toggles its checkbox, but only on API levels above 22.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			gridView.setOnItemClickListener { _, _, position, _ ->
				val item = adapter.getItem(position) as TaskManager.AppItem
				item.checkBox!!.isChecked = !item.checkBox!!.isChecked
				if (position == 0) adapter.notifyDataSetInvalidated()
			}
		}
		layout.findViewById<Button>(R.id.button3).apply {
			setText(R.string.checkall)
			setOnClickListener {
				// The button's current label decides the direction, and each press flips it
				// between check all and uncheck all.
				if (text == this@CacheCleanFragment.getString(R.string.checkall)) {
					setText(R.string.uncheckall)
					adapter.checkAll(true)
				} else {
					adapter.checkAll(false)
					setText(R.string.checkall)
				}
			}
		}
		layout.findViewById<Button>(R.id.button2).setOnClickListener {
			val menu = PopupMenu(activity, it)
			menu.menuInflater.inflate(R.menu.cache_s, menu.menu)
			val checked = cacheSp.getInt("cacheSort", 0)
			// The stored value is a menu item order; only 0 and 1 preselect an item.
			if (checked < 2) menu.menu.getItem(checked).isChecked = true
			menu.setOnMenuItemClickListener { item ->
				cacheSp.edit().putInt("cacheSort", item.order).commit()
				try {
					if (cacheSp.getInt("cacheSort", 0) == 0) {

						if (cacheList.size > 1) cacheList.sortWith(Comparator<TaskManager.AppItem> { p, p2 ->
							compareValues(p.label, p2.label)
						})
					} else {
						// Arguments are swapped for descending order: with sizes 300 000 and 2 000
						// 000, the 2 000 000 item comes first.
						if (cacheList.size > 1) cacheList.sortWith(Comparator<TaskManager.AppItem> { p, p2 ->
							compareValues(p2.size, p.size)
						})
					}
					adapter.setItems(cacheList)
					if (cacheList.size == 0) {
						gridView.visibility = View.GONE
						textView.visibility = View.VISIBLE
					} else {
						gridView.visibility = View.VISIBLE
						textView.visibility = View.GONE
					}
				} catch (e: Exception) {
				}
				true
			}
			menu.show()
		}
		button = layout.findViewById(R.id.button1)
		button.setOnClickListener {
			// A visible progress bar means a scan is running, so the button is ignored until it
			// finishes.
			if (progressBar.visibility == View.GONE) {
				val list = mutableListOf<TaskManager.AppItem>().apply {
					val count = adapter.count
					if (count > 0) {
						// Only adapter items that report isSelected are collected for clearing.
						for (i in 0 until count) if (adapter.getItem(i)!!.isSelected()) add(
								adapter.getItem(i)!!)
					}
				}
				clearing = taskManager.killSelectedTasks(activity!!, list, TaskManager.cacheType,
						false)
				// The saved time makes scanCaches skip the package query for the next hour.
				if (clearing) {
					cacheSp.edit().putLong("precleartime", System.currentTimeMillis()).commit()
				}
			}
		}
		return layout
	}

	fun setInflater(inflater: LayoutInflater) {}

	fun setPackageManager(packageManager: PackageManager) {}

	fun setResources(resources: Resources) {}

	override fun onResume() {
		super.onResume()
		if (!checkingUsage) loadCache()
	}

	fun loadCache() {
		// Once a scan has filled cacheList, returning to the fragment does not rescan.
		if (!loaded && cacheList.size == 0) {
			object : Thread() {
				override fun run() {
					try {
						if (clearing) {
							activity!!.runOnUiThread {
								progressBar.visibility = View.VISIBLE
							}
							scanCaches()
							activity!!.runOnUiThread {
								progressBar.visibility = View.GONE
								// Both runnables are posted from the same worker thread, so the
								// one in scanCaches that fills cacheList runs before this one.
								if (!loaded) if (autoClear) {
									taskManager.killSelectedTasks(activity!!, cacheList,
											TaskManager.cacheType, false)
								}
							}
						}
					} catch (e: Exception) {
					}
				}
			}.start()
		}
	}

	/**
	 * Runs on the worker thread from loadCache; every view change is posted to the UI thread.
	 */
	fun scanCaches() {
		checkingUsage = true
		val appops = activity!!.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
		val uid = Process.myUid()
		// checkOpNoThrow reports the mode instead of throwing, so a missing grant becomes a mode
		// other than MODE_ALLOWED.
		val mode = appops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid,
				activity!!.packageName)
		if (mode != AppOpsManager.MODE_ALLOWED) {
			// Without usage access, show a prompt that leads to the usage access settings
			if (!permissionShown) {
				permissionShown = true
				activity!!.runOnUiThread {
					var view = LayoutInflater.from(activity)
							.inflate(R.layout.zzz_accessibility_settings_view, null)
					view.findViewById<TextView>(R.id.textView).text = activity!!.getString(
							R.string.permisson_dialogmessage, activity!!.getString(
							R.string.usagestate_p), activity!!.getString(R.string.app_name))
					view.findViewById<LinearLayout>(R.id.linearLayout).setBackgroundColor(
							DeviceSettings.getThemeColor(activity, R.attr.color_item_background))
					// The prompt is added to the root layout, and the grid and button bar are
					// hidden beneath it.
					layout.setGravity(Gravity.CENTER)

					layout.addView(view)
					buttonbar.visibility = View.GONE
					gridView.visibility = View.GONE
					view.findViewById<View>(R.id.button1).setOnClickListener {
						activity!!.startActivity(
								Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS))
					}
				}
			}
		} else {
			if (permissionShown) {
				activity!!.runOnUiThread {
					buttonbar.visibility = View.VISIBLE
					// Removes the prompt view by its id once access has been granted.
					var view = layout.findViewById<LinearLayout>(R.id.linearLayout_usage)
					gridView.visibility = View.VISIBLE
					layout.removeView(view)
				}
			}
			try {
				sizes = LongArray(2)
				// A fresh list, filled here and swapped into cacheList on the UI thread. It starts
				// empty before the time check, so a scan within an hour of a clear shows an empty
				// list and the "no items" text.
				val found = ArrayList<TaskManager.AppItem>()
				// A default of -1 means that with no recorded clear the elapsed time always
				// exceeds an hour.
				val preclearTime = cacheSp.getLong("precleartime", -1)
				// Rescan only when the last clear is more than an hour ago
				if (System.currentTimeMillis() - preclearTime > 3600000) {
					val list = activity!!.packageManager.getInstalledPackages(0)
					val storageStats = activity!!.getSystemService(
							Context.STORAGE_STATS_SERVICE) as StorageStatsManager
					// Packages that are never offered for cache clearing
					val whiteListPackages = ArrayList<String>()
					whiteListPackages.add("com.android.vending")
					whiteListPackages.add("com.google.android.gms")
					for (info in list) {
						// Stats come from the default internal volume for the current user.
						// A package whose stats cannot be read (gone, or not on this volume) is skipped.
						val stats: StorageStats = try {
							storageStats.queryStatsForPackage(StorageManager.UUID_DEFAULT,
									info.packageName, Process.myUserHandle())
						} catch (e: Exception) {
							continue
						}
						// The threshold is 102 400 bytes: a package with 150 000 cache bytes is
						// listed, and one with 80 000 is not.
						if (!whiteListPackages.contains(info.packageName) && stats.cacheBytes > 100 * 1024) {
							sizes!![0]++
							sizes!![1] += stats.cacheBytes
							// Each listed package adds one to sizes[0] and its cache bytes to
							// sizes[1].
							found.add(taskManager.AppItem(info.packageName, stats.cacheBytes))
						}
					}
				}
				// Results are published only while loaded is false.
				if (!loaded) {
					activity!!.runOnUiThread {
						try {
							cacheList.clear()
							cacheList.addAll(found)
							if (cacheSp.getInt("cacheSort", 0) == 0) {
								if (cacheList.size > 1) cacheList.sortWith(Comparator<TaskManager.AppItem> { p, p2 ->
									compareValues(p.label, p2.label)
								})
							} else {
								if (cacheList.size > 1) cacheList.sortWith(Comparator<TaskManager.AppItem> { p, p2 ->
									compareValues(p2.size, p.size)
								})
							}
							adapter.setItems(cacheList)
							if (cacheList.size == 0) {
								gridView.visibility = View.GONE
								textView.visibility = View.VISIBLE
							} else {
								gridView.visibility = View.VISIBLE
								textView.visibility = View.GONE
							}
						} catch (e: Exception) {
						}
					}
				}
			} catch (e: Exception) {
				// Any failure during the scan is printed and leaves the current list unchanged.
				println("-------------   " + e.message)
			}
		}
		// Reset after both the prompt path and the scan path, so the next onResume may scan again.
		checkingUsage = false
	}

	inner class CacheAdapter(context: Context) :
			ArrayAdapter<TaskManager.AppItem>(context, android.R.layout.simple_list_item_1) {

		fun setItems(cache: List<TaskManager.AppItem>) {
			// Replaces the adapter's contents with a copy of the given list's items.
			clear()
			for (i in cache) add(i)
			notifyDataSetChanged()
		}


		fun checkAll(all: Boolean) {
			// Sets checked on every item and then redraws so each checkbox shows the new state.
			for (i in 0 until count) getItem(i)!!.checked = all
			notifyDataSetChanged()
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val item = getItem(position)
			// Each row comes from the item itself, and convertView is never reused.
			return item!!.createTrashChildView()
		}
	}
}
