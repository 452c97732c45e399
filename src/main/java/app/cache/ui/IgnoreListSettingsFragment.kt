package app.cache.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import java.text.Collator

/**
 * Chooses the apps the booster ignores: every installed app, the ignored ones checked. Each tap
 * is saved at once to the store that IgnoreListFragment reads.
 */
class IgnoreListSettingsFragment : Fragment() {
    lateinit var listView: ListView
    val entries = ArrayList<IgnoreEntry>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        listView = ListView(activity)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.setOnItemClickListener { _, _, position, _ -> save(position) }
        return listView
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    fun reload() {
        val pm = activity!!.packageManager
        entries.clear()
        for (app in pm.getInstalledApplications(0)) {
            if (app.packageName != activity!!.packageName) {
                entries.add(IgnoreEntry(app.packageName, app.loadLabel(pm).toString()))
            }
        }
        entries.sortWith(compareBy(Collator.getInstance()) { it.name })
        listView.adapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_multiple_choice, entries.map { it.name })
        val ignored = IgnoreListFragment.getIgnoredPackages(activity!!)
        for (i in entries.indices) {
            listView.setItemChecked(i, ignored.contains(entries[i].packageName))
        }
    }

    /**
     * A checked app is added; an unchecked one is saved by storing the checked apps only.
     */
    fun save(position: Int) {
        val entry = entries[position]
        if (listView.isItemChecked(position)) {
            IgnoreListFragment.addPackage(activity!!, entry.name, entry.packageName)
        } else {
            IgnoreListFragment.replaceAll(activity!!, entries.filterIndexed { i, _ -> listView.isItemChecked(i) })
        }
    }

    class IgnoreEntry(val packageName: String, val name: String)
}
