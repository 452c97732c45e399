/*
 * Scans mounted external storage for files whose names end in "apk", shows them in a sortable grid
 * with checkboxes, and installs or deletes the checked files. onResume wires the views and
 * buttons, then starts ScanTask, which walks the directories breadth-first on a background thread.
 * The task appends each ApkEntry to the shared apkFiles list under its lock and posts messages to
 * the handler, which re-sorts and republishes the adapter on the main thread. The adapter loads an
 * entry's icon, install status and summary only when its row is first drawn. The chosen sort index
 * is kept in the activity's preferences under "sort".
 */
package app.app2sd

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.pelsaza.paid.R
import com.tools.tools.ApkInstaller
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings

import java.io.File
import java.text.Collator
import java.util.Collections
import java.util.Locale

class InstallerFragment  : Fragment() {
	
	internal lateinit var packageManager: PackageManager
	internal lateinit var layoutInflater: LayoutInflater
	internal lateinit var adapter: AppAdapter
	/**
	 * Written by ScanTask's background thread and read on the main thread; clearing, adding and
	 * sorting synchronize on this list, and the button handlers iterate copies taken under the
	 * same lock.
	 */
	internal var apkFiles = mutableListOf<ApkEntry>()
	internal lateinit var preferences: SharedPreferences
	internal lateinit var gridView: GridView
	internal lateinit var progressBar: LinearLayout
	internal lateinit var layout: LinearLayout
	internal lateinit var textView: TextView
	internal lateinit var waitText: String
	internal lateinit var resources: Resources
	private var iconSize: Int = 0
	internal lateinit var task: ScanTask
	/**
	 * Cleared in onDestroy so the directory loop stops at its next pass and progress text is no
	 * longer written.
	 */
	private var scanning = true
	/**
	 * Built with the constructing thread's looper, so messages sent from the scan thread run here:
	 * -1 re-sorts with the stored index and shows the grid, and 0 hides the grid behind the
	 * progress bar. Other codes, such as the 2 sent when a scan ends, match no branch, and any
	 * exception is swallowed.
	 */
	private val handler : Handler= object : Handler() {
		
		override fun handleMessage(m: Message) {
			try {
				when (m.what) {

					-1 -> {
						val sortType = preferences.getInt("sort", 0)
						adapter.sortBy(sortType)
						gridView.visibility = View.VISIBLE
						progressBar.visibility = View.GONE
					}

					0 -> {
						gridView.visibility = View.GONE
						progressBar.visibility = View.VISIBLE
					}

				}
			} catch (_: Exception) {}

		}
	}
	
	/**
	 * Counts every directory entry visited, folders included, and is shown as the denominator of
	 * the progress text.
	 */
	private var fileCount: Int = 0
	/**
	 * Holds the most recently shown dialog so onDestroyView can dismiss it.
	 */
	private var dialog: AlertDialog? = null

	override fun onCreateView(inflater: LayoutInflater,
							  container: ViewGroup?,
							  savedInstanceState: Bundle?): View {

		layout = inflater.inflate(R.layout.installer_main, container, false) as LinearLayout
		layout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background))
		layout.findViewById<View>(R.id.linearLayout).setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_buttonbar))

		textView = layout.findViewById(R.id.textView1)
		resources = super.getResources()
		// Pixel size that entry icons are scaled to by drawableToBitmap.
		iconSize = resources.getDimensionPixelSize(R.dimen.size_20)
		waitText = getString(R.string.wait)
		this.layoutInflater = inflater
		return layout
	}

	override fun onDestroyView() {
		super.onDestroyView()
		if (dialog != null) {
			if (dialog!!.isShowing) {
					dialog!!.dismiss()
			}
		}

	}

	/**
	 * Runs on every resume, so each return to the fragment builds a fresh adapter and starts a
	 * full rescan.
	 */
	override fun onResume() {
		super.onResume()
		this.packageManager = activity!!.packageManager
		this.preferences = activity!!.getPreferences(Context.MODE_PRIVATE)
		this.adapter = AppAdapter(activity!!)

		gridView = layout.findViewById(R.id.listView1)
		progressBar = layout.findViewById(R.id.progressBar)
		gridView.adapter = this.adapter
		// For example, a 1080 px wide screen gives 3 columns; anything under 350 px gives 0, which
		// is raised to 1.
		var columns = BitmapUtils.getScreenWidth(activity) / 350
		if (columns < 1) {
			columns = 1
		}
		gridView.numColumns = columns

		// Flipping the row's checkbox fires its listener, which stores the new state in the
		// entry's checked field.
		gridView.setOnItemClickListener { parent, view, position, id ->
			var item = adapter.getItem(position)!!
			item.checkBox.isChecked = !item.checked
		}

		layout.findViewById<Button>(R.id.button1).setOnClickListener {
			// PopupMenu exists from API 11; older devices get a single-choice dialog instead.
			if (Build.VERSION.SDK_INT > 10) {

				val popup = PopupMenu(activity, it)
				val inflater = popup.menuInflater
				inflater.inflate(R.menu.process_s, popup.menu)
				popup.menu.getItem(0).title = getString(R.string.name)
				popup.menu.getItem(1).title = getString(R.string.time)
				popup.menu.getItem(2).title = getString(R.string.size)
				val sort = preferences.getInt("sort", 0)
				// Only indexes 0 to 2 have a menu item to mark as checked.
				if (sort < 3) {
					popup.menu.getItem(sort).isChecked = true
				}
				popup.setOnMenuItemClickListener { item ->
					val sort = item.order
					preferences.edit().putInt("sort", sort).commit()
					adapter.sortBy(preferences.getInt("sort", 0))
					true
				}
				popup.show()


			} else {
				// Choosing an option saves it at once; OK or cancelling applies whatever is
				// stored.
				dialog = AlertDialog.Builder(activity).setTitle(R.string.select).setSingleChoiceItems(arrayOf(
					getString(R.string.name), getString(R.string.time),
					getString(R.string.size)), preferences.getInt("sort",
					0)) { dialog, which -> preferences.edit().putInt("sort", which).commit() }.setNeutralButton(android.R.string.ok) { dialog, which -> adapter.sortBy(preferences.getInt("sort", 0)) }.setOnCancelListener { adapter.sortBy(preferences.getInt("sort", 0)) }.show()
			}
		}

		layout.findViewById<Button>(R.id.button2).setOnClickListener {
			// Each checked file is handed to ApkInstaller in turn; the copy keeps a running scan
			// from changing the list mid-loop.
			for (apkFile in synchronized(apkFiles) { apkFiles.toList() }) {
				if (apkFile.checked) {
					val activity = this.activity!!
					ApkInstaller.install(activity, apkFile.path)

				}
			}
		}
		// The loop only checks whether any entry is checked, so break leaves exactly one
		// confirmation dialog. Confirming deletes every checked file and starts a new scan, which
		// rebuilds the list.
		layout.findViewById<Button>(R.id.button3).setOnClickListener {
			for (apkFile in synchronized(apkFiles) { apkFiles.toList() }) {
				if (apkFile.checked) {

					dialog = AlertDialog.Builder(activity).setMessage(R.string.confirm_del_file)
							.setPositiveButton(android.R.string.ok) { dialog, which ->

								for (apkFile in synchronized(apkFiles) { apkFiles.toList() }) {
									if (apkFile.checked) {
										File(apkFile.path).delete()
									}
								}
								handler.sendEmptyMessage(0)
								task = ScanTask()
								task.execute("")
							}
							.setNegativeButton(android.R.string.cancel) { dialog, which -> }.show()
					break
				}
			}
		}

		// The scan starts right away, without waiting for the outcome of the permission request.
		handler.sendEmptyMessage(0)
		requestStoragePermission(activity!!, 130)
		task = ScanTask()
		task.execute("")
	}

	override fun onDestroy() {
		scanning = false
		if (this.task != null && task.status === AsyncTask.Status.RUNNING) {
			task.cancel(true)
		}
		super.onDestroy()
	}

	/**
	 * Its content is a copy of apkFiles, refilled by sortBy.
	 */
	inner class AppAdapter(context: Context) :
		ArrayAdapter<ApkEntry>(context, android.R.layout.simple_list_item_1) {
		
		/**
		 * Sorts apkFiles in place while holding its lock, then replaces the adapter's items in
		 * that order. If sorting throws, the message is printed and the list is still republished
		 * in its current order.
		 */
		internal fun sortBy(sortBy: Int) = synchronized(apkFiles) {
			try {
				var comparator: Comparator<ApkEntry>? = null

				when (sortBy) {
					// Case-insensitive by name, compared with the default locale's Collator.
					0 -> comparator = Comparator<ApkEntry> { first, second ->
						val collator = Collator.getInstance()
						val str1 = first.label!!.lowercase(Locale.getDefault())
						val str2 = second.label!!.lowercase(Locale.getDefault())
						collator.compare(str1, str2)
					}
					// Newest modification time first.
					1 ->
						comparator = Comparator<ApkEntry> { first, second ->
							if (first.modified > second.modified) {
								-1
							} else if (first.modified < second.modified) {
								1
							} else {
								0
							}
						}
					// Largest file first.
					2 ->
						comparator = Comparator<ApkEntry> { first, second ->
							if (first.size > second.size) {
								-1
							} else if (first.size < second.size) {
								1
							} else {
								0
							}
						}
				}
				Collections.sort(apkFiles, comparator)
			} catch (e: Exception) {
				println("dddddddddddddddd: " + e.message)
			}

			clear()

			val count = apkFiles.size
			var i = 0

			if (count > 0) {
				do {
					add(apkFiles[i++])
				} while (i < count)
			}

			notifyDataSetInvalidated()
		}

		/**
		 * Ignores convertView and inflates a new row on every call; a null summary marks an entry
		 * whose details are not loaded yet.
		 */
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val entry = getItem(position)!!

			if (entry.summary == null) {
				entry.loadDetails()
			}

			return entry.createView()
		}
	}

	/**
	 * Reads the archive's package info; the label joins the app label and versionName, for example
	 * "Notes 2.1". If parsing fails, info stays unset and the label falls back to the unknown
	 * string.
	 */
	inner class ApkEntry(apkFile: File) {
		internal
		lateinit var info: PackageInfo
		internal var label: String ?= null
		internal var icon: Bitmap ?= null
		internal var summary: String ?= null
		internal var status: String ?= null
		internal var modified: Long = 0
		internal var size: Long = 0
		internal var checked: Boolean = false
		internal lateinit var path: String
		internal lateinit var checkBox: CheckBox


		init {

			try {
				this.path = apkFile.path
        this.info = packageManager.getPackageArchiveInfo(path, PackageManager.GET_UNINSTALLED_PACKAGES)!!
				// Pointing both source paths at the archive lets the PackageManager load its label
				// and icon even though it is not installed.
				info.applicationInfo.sourceDir = path
				info.applicationInfo.publicSourceDir = path

				this.label = info.applicationInfo.loadLabel(packageManager).toString() +
						" " + info.versionName
			} catch (exception: Exception) {

			}

			try {
				if (this.label == null) {
					this.label = getString(R.string.unknown)

				}
			} catch (e: Exception) {

			}
			
			// Set even when parsing failed, so every entry can still be sorted by time and size.
			this.modified = apkFile.lastModified()
			this.size = apkFile.length()

		}




		/**
		 * The entry keeps a reference to this row's checkbox so a grid tap can toggle it, and the
		 * listener mirrors the box into checked. Without a loaded icon, a tinted install drawable
		 * is shown.
		 */
		internal fun createView(): View {
			val textView1: TextView
			val textView2: TextView
			val textView3: TextView
			val imageView: ImageView
			val view = layoutInflater.inflate(R.layout.item_icon_text2v_text_cb, null)
			view.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_item_background))
			if (this.icon == null) {
				view.findViewById<ImageView>(R.id.imageView1).setImageDrawable(DeviceSettings.tintDrawable(resources, R.drawable.pop_install, DeviceSettings.getThemeColor(activity, R.attr.color_imagetint)))
			} else {
				imageView = view.findViewById(R.id.imageView1)
				imageView.setImageBitmap(this.icon)
			}

			textView1 = view.findViewById(R.id.textView1)
			textView1.text = this.label
			textView2 = view.findViewById(R.id.textView2)
			textView2.text = this.summary
			textView3 = view.findViewById(R.id.textView3)
			textView3.text = this.status
			checkBox = view.findViewById(R.id.checkBox1)
			checkBox.isChecked = this.checked
			checkBox.setOnCheckedChangeListener{ buttonView, isChecked ->
				checked = isChecked
				checkBox.invalidate()
			}
			return view

		}

		/**
		 * Status becomes "upgrade" when the installed versionCode is lower than the archive's,
		 * otherwise "installed". If the package is not installed, getPackageInfo throws and status
		 * stays null. The summary is set last, which stops getView from loading again.
		 */
		internal fun loadDetails() {
			try {
				this.icon = BitmapUtils.drawableToBitmap(packageManager.getApplicationIcon(this.info
						.applicationInfo), iconSize)
			} catch (e: Exception) {

			}

			try {
				val pInfo = packageManager.getPackageInfo(this.info.packageName, 0)
				if (pInfo.versionCode < this.info.versionCode) {
					this.status = getString(R.string.installer_upgrade)
				} else {
					this.status = getString(R.string.installer_installed)
				}
			} catch (e: Exception) {

			}

			this.summary = getString(R.string.size) + ": " + BitmapUtils.formatSize(this.size) + ", " + getString(R.string.time) + ": " + BitmapUtils.formatDate(this.modified)
		}
		
	}

	/**
	 * From API 30 it opens the all-files access settings screen when that access is missing. On
	 * API 23 to 29 it asks at runtime only when both read and write are denied.
	 */
	fun requestStoragePermission(activity: Activity, requestCode: Int) {
		if (Build.VERSION.SDK_INT >= 30) {
			if (!Environment.isExternalStorageManager()) {
				val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
				intent.data = Uri.parse("package:" + activity.packageName)
				startActivityForResult(intent, requestCode)
			}
		} else if (Build.VERSION.SDK_INT >= 23) {
			if (!hasPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
				if (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
					activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
				}
			}
		}
	}

	/**
	 * True only if each listed permission is granted; an empty array gives true.
	 */
	protected fun hasPermissions(activity: Activity, permissions: Array<String>): Boolean {
		var hasAllPermissions = true
		val N = permissions.size
		for (i in 0 until N) {
			if (activity.checkSelfPermission(permissions[i]) !== PackageManager.PERMISSION_GRANTED) hasAllPermissions = false
		}
		return hasAllPermissions

	}

	/**
	 * Messages and progress updates reach the main thread while doInBackground walks the storage.
	 */
	inner class ScanTask : AsyncTask<String, Int, String>() {

		override fun onPreExecute() {}

		/**
		 * Resets the count and list and shows the progress bar before walking.
		 */
		override fun doInBackground(vararg params: String): String? {
			if (isCancelled) return null
			val isExternalStorageEnabled: Boolean
			var dirs = mutableListOf<File>()
			var childs:Array<File> ?= null

			fileCount = 0
			synchronized(apkFiles) { apkFiles.clear() }
			publishProgress(0)

			scanning = true
			// Nothing is scanned unless primary external storage is mounted; with no storage
			// volumes reported, the primary external directory is used.
			isExternalStorageEnabled = (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
			if (isExternalStorageEnabled) {
				dirs = DeviceSettings.getStorageVolumes(activity)
				if (dirs.size == 0) {
					dirs.add(Environment.getExternalStorageDirectory())
				}
				do {
					// Directories are taken from the front and children added at the back, so the
					// walk is breadth-first. continue jumps to the while(true) check, so an empty
					// or unreadable folder is just skipped.
					if (dirs.size > 0 && scanning) {
						val file = dirs[0]
						dirs.removeAt(0)
						childs = file.listFiles()
						if (childs == null || childs.size == 0) continue
					} else break

					for (child in childs!!) {
						if (child.isDirectory) {
							dirs.add(child)
						} else if (child.name.endsWith("apk")) {
							val entry =  ApkEntry(child)
							synchronized(apkFiles) { apkFiles.add(entry) }
							handler.sendEmptyMessage(-1)
						}
						fileCount += 1
						publishProgress(0)
					}

				} while (true)

			}
			handler.sendEmptyMessage(2)
			return null
		}

		override fun onProgressUpdate(vararg progress: Int?) {
			if (scanning) {

				// For example "( 3/120 ) " followed by the wait text.
				textView.text = ("( " + apkFiles.size + "/" + fileCount +
						" ) " + waitText)
			}
		}

		override fun onPostExecute(s: String?) {
			// When nothing was found, the spinner is hidden and the "no file" message is shown.
			if (scanning && apkFiles.size == 0) {
				layout.findViewById<View>(R.id.progressBar1).visibility = View.GONE
				textView.text = getString(R.string.systemcleaner_info_no, getString(R.string.file_details_file))
			}
		}

		override fun onCancelled() {
	
		}
	}
}
