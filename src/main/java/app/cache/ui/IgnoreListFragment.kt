/*
 * Shows the installed apps whose package names are stored in the "ignore" shared preferences, in a
 * grid sorted by app label, and lets the user remove each one. onCreateView wires up the views and
 * the adapter. onResume then calls IgnoreAdapter.reload, which reads the package names from
 * IgnoreStore and looks each one up in the PackageManager to build IgnoreItem rows. Each row
 * lazily loads and caches its icon. Its remove button writes to IgnoreStore and reloads the whole
 * list. A separate button opens the settings screen that edits the same store.
 */
package app.cache.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.cache.ui.IgnoreListSettingsFragment.IgnoreEntry
import com.brarilor.ToolsFramageManager
import com.pelsaza.paid.R
import com.tools.tools.BitmapUtils
import imageloader.FormatUtils
import adapter.ListItem
import adapter.ListItemAdapter
import java.text.Collator

class IgnoreListFragment : Fragment() {
    val appResources: Resources? = null
    /**
     * Used by IgnoreItem to load labels and icons, so it must be set in onCreateView before any
     * reload runs.
     */
    lateinit var packageManager: PackageManager
        internal set
    internal lateinit var layoutInflater: LayoutInflater
    lateinit var gridView: GridView
        internal set
    lateinit var textView: TextView
        internal set
    lateinit var adapter: IgnoreAdapter
        internal set

    internal lateinit var layout: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layout = inflater.inflate(R.layout.zzz_ignore_list, container, false)

        // activity!! throws if the fragment is not attached.
        packageManager = activity!!.packageManager
        layoutInflater = LayoutInflater.from(activity)
        gridView = layout.findViewById(R.id.gridView)
        textView = layout.findViewById(R.id.textView1)
        adapter = IgnoreAdapter(activity!!)
        gridView.adapter = adapter
        layout.findViewById<Button>(R.id.button1).setOnClickListener { view -> openIgnoreSettings(this, view) }
        return layout
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made in the settings screen appear after returning to
        // this one.
        adapter.reload(null)
    }


    inner class IgnoreAdapter(context: Context) : ListItemAdapter<ListItem>(context) {

        /**
         * Rebuilds the rows from IgnoreStore on every call, starting from an empty adapter.
         */
        fun reload(list: List<IgnoreItem>?) {
            clear()
            var applicationInfo: ApplicationInfo?
            for (packageName in IgnoreStore.getIgnoredPackages(activity!!)) {
                // Reset on each pass so a failed lookup does not reuse the previous package's
                // info.
                applicationInfo = null
                try {
                    applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES)
                } catch (e: PackageManager.NameNotFoundException) {
                    // package no longer installed: skipped
                }

                // Packages that are no longer installed are left out of the grid but stay in the
                // store.
                if (applicationInfo != null) {
                    add(IgnoreItem(applicationInfo))
                }
            }
            // Sorts with the locale's Collator on lowercased labels, so "apple" comes before
            // "Banana" regardless of case. The sort is needed because the store's keys come back
            // in map order.
            sort { lhs, rhs -> Collator.getInstance().compare((lhs as IgnoreItem).label.toLowerCase(), (rhs as IgnoreItem).label.toLowerCase()) }
            // With no rows, the text view takes the grid's place as the empty-state message.
            if (count == 0) {
                textView.visibility = View.VISIBLE
                gridView.visibility = View.GONE
            } else {
                gridView.visibility = View.VISIBLE
                textView.visibility = View.GONE
            }
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Inflates a new view for every call, so each row gets a fresh remove listener.
            return getItem(position)!!.createView()
        }
    }

    inner class IgnoreItem internal constructor(private val applicationInfo: ApplicationInfo) : ListItem() {
        private var icon: Bitmap? = null

        val packageName: String = applicationInfo.packageName ?: "Unkown"

        /**
         * Loaded once, when the item is built, through the fragment's packageManager.
         */
        val label: String = applicationInfo.loadLabel(packageManager).toString() ?: "Unkown"

        private fun removeIgnoreItem(fragment: IgnoreListFragment, ignoreItem: IgnoreItem, v: View) {
            // Deletes the package from the store first, so the following reload no longer lists
            // it.
            IgnoreStore.removePackage(fragment.activity!!, ignoreItem.packageName)
            fragment.adapter.reload(null)
        }

        override fun createView(): View {
            val v = layoutInflater.inflate(R.layout.zzz_ignore_item, null)
            v.findViewById<ImageView>(R.id.imageView1).setImageBitmap(getIcon())
            v.findViewById<TextView>(R.id.textView1).text = label

            val button = v.findViewById<ImageView>(R.id.imageView2)
            button.setOnClickListener { view ->
                removeIgnoreItem(this@IgnoreListFragment,
                    this@IgnoreItem,
                    view)
            }
            return v
        }

        internal fun getIcon(): Bitmap? {
            // The icon is built once and cached for later rows and views.
            if (icon == null) {
                try {
                    icon =
                        BitmapUtils.drawableToBitmap(applicationInfo.loadIcon(packageManager), FormatUtils.getSmallIconSize(activity))
                } catch (e: Exception) {
                    // Any failure while loading or converting the app icon falls back to the
                    // bundled default icon.
                    icon = BitmapFactory.decodeResource(resources, R.drawable.default_icon)
                }

            }
            return icon
        }
    }

    /**
     * Keeps one entry per ignored app in the private "ignore" preferences. The key is the package
     * name and the value is a display name. commit writes each change synchronously.
     */
    companion object IgnoreStore {
        fun addPackage(context: Context, name: String, packageName: String) {
            context.getSharedPreferences("ignore", Context.MODE_PRIVATE).edit()
                .putString(packageName, name).commit()
        }

        /**
         * Clears the store before writing, so packages missing from content are dropped. If
         * content holds a package name twice, the later entry wins.
         */
        fun replaceAll(context: Context, content: List<IgnoreEntry>) {
            val sp = context.getSharedPreferences("ignore", Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.clear()
            for (entry in content) {
                editor.putString(entry.packageName, entry.name)
            }
            editor.commit()
        }

        fun removePackage(context: Context, packageName: String?) {
            context.getSharedPreferences("ignore", Context.MODE_PRIVATE).edit()
                .remove(packageName).commit()
        }

        /**
         * Copies out the stored keys only; the display names are not returned.
         */
        fun getIgnoredPackages(context: Context): List<String> {
            val packages = context.getSharedPreferences("ignore", Context.MODE_PRIVATE)
                .all.keys.iterator()
            val result = ArrayList<String>()
            while (packages.hasNext()) {
                result.add(packages.next())
            }
            return result
        }
    }

    private fun openIgnoreSettings(fragment: IgnoreListFragment, view: View) {
        val intent = Intent(fragment.activity, ToolsFramageManager::class.java)
        // Passes the settings string's resource id as the "fragmentId" extra to the launched
        // activity.
        intent.putExtra("fragmentId", R.string.ignorelist_settings)
        fragment.activity!!.startActivity(intent)
    }
}
