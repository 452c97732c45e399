/*
 * Configures a home-screen widget with five slots ("locations"), each showing one of the functions
 * listed in itemResources. Choices are stored in a preferences file named from the package name
 * plus the widget id, under "widget6" followed by the slot index, as an index into itemResources;
 * an unset slot falls back to its own index. Tapping a slot opens a single-choice dialog over all
 * functions; the choice is saved and the slot list is rebuilt from preferences. OK updates the
 * widget through MyWidget6 and returns RESULT_OK with the id, while Cancel simply finishes.
 */
package com.tools.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.pelsaza.paid.R
import com.tools.tools.DeviceSettings

class Widget6Configuration : Activity(), AdapterView.OnItemClickListener {
    lateinit var prefs: SharedPreferences
    lateinit var res: Resources
    lateinit var inflater: LayoutInflater
    lateinit var adapter: LocationAdapter
    /**
     * The default is 0, which is the value of AppWidgetManager.INVALID_APPWIDGET_ID, so an intent
     * without extras is treated as having no widget id.
     */
    var appWidgetId = 0
        private set

    /**
     * Each row is {drawable, string}; a row's position is the number stored in preferences, and by
     * default slots 0 to 4 use rows 0 to 4.
     */
    val itemResources = arrayOf(
        intArrayOf(R.mipmap.ic_launcher, R.string.title_tools),
        intArrayOf(R.drawable.pop_saverbattery, R.string.tools_savebattery),
        intArrayOf(R.drawable.pop_process, R.string.title_process),
        intArrayOf(R.drawable.pop_cache, R.string.tools_cache),
        intArrayOf(R.drawable.pop_file, R.string.tools_fileManager),
        intArrayOf(R.drawable.pop_uninstall, R.string.tools_uninstall),
        intArrayOf(R.drawable.pop_install, R.string.tools_installer),
        intArrayOf(R.drawable.pop_clean, R.string.tools_clean),
        intArrayOf(R.drawable.pop_app2sd, R.string.tools_app2sd)
    )

    /**
     * The UI is built in code. It must be called after res and prefs are set, because
     * populateItems creates LocationItems that read prefs.
     */
    fun createLayout(): LinearLayout {
        val layout: LinearLayout

        // listview
        val listView = ListView(this)
        listView.divider = res.getDrawable(android.R.drawable.divider_horizontal_dim_dark)
        listView.cacheColorHint = Color.TRANSPARENT
        listView.onItemClickListener = this
        adapter = LocationAdapter(this)
        listView.setAdapter(adapter)
        // Filling the adapter after attaching it lets notifyDataSetChanged redraw the list.
        adapter.populateItems()

        // buttons
        val buttonLayout = LinearLayout(this)
        buttonLayout.orientation = LinearLayout.HORIZONTAL
        buttonLayout.setBackgroundColor(Color.parseColor("#606060"))
        val okButton = Button(this)
        val cancelButton = Button(this)
        okButton.setText(android.R.string.ok)
        cancelButton.setText(android.R.string.cancel)
        okButton.setOnClickListener { view -> onOkClicked(this@Widget6Configuration, view) }
        cancelButton.setOnClickListener { view -> onCancelClicked(this@Widget6Configuration, view) }
        // Both buttons have weight 1, so they split the bar's width equally.
        buttonLayout.addView(okButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        buttonLayout.addView(cancelButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        LinearLayout.LayoutParams.MATCH_PARENT, 1f))

        layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(DeviceSettings.getThemeColor(this, R.attr.color_background))


        // With weight 1 the list takes all the height the button bar leaves free, which keeps the
        // buttons at the bottom.
        layout.addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        LinearLayout.LayoutParams.MATCH_PARENT, 1f))

        layout.addView(buttonLayout)

        return layout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val extras: Bundle?
        super.onCreate(savedInstanceState)

        // The theme is applied before any view is created, so theme colour lookups resolve against
        // it.
        DeviceSettings.applyTheme(this)

        // find the widget id from the intent.
        res = getResources()
        inflater = LayoutInflater.from(this)
        extras = getIntent().getExtras()
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        // Without a valid widget id there is nothing to configure, so the activity finishes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish if no widget id.
            finish()
        }

        // Find the widgets preferences
        prefs = getSharedPreferences(getPackageName() + appWidgetId,
                MODE_PRIVATE)

        // Build the activity view
        setContentView(createLayout())
    }

    private fun onOkClicked(c: Widget6Configuration, v: View) {
        // Get widget entries and set preferences
        MyWidget6.updateWidget(c, appWidgetId)

        // Set the result to ok
        val resultValue = Intent()
        // The widget host expects the widget id in the result extras together with RESULT_OK.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    private fun onCancelClicked(c: Widget6Configuration, v: View) {
        finish()
    }

    /**
     * The preselected row is the stored choice or, if none is stored, the slot's own index. For
     * example, an unset slot 2 shows row 2 (process) as checked.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // popup list to choose between the icons
        val adapter = IconAdapter(this)
        AlertDialog.Builder(this)
                .setTitle(R.string.select)
                .setSingleChoiceItems(adapter, prefs.getInt("widget6" + position, position)) { dialog, which -> onChoiceSelected(adapter, this@Widget6Configuration, position, dialog, which) }
                .show()
    }

    // shortcut item select dialog listener
    private fun onChoiceSelected(adapter: IconAdapter, c: Widget6Configuration, position: Int,
                                 dialog: DialogInterface, which: Int) {
        // IconAdapter holds one entry per itemResources row in the same order, so which is a row
        // index. For example, choosing row 3 for slot 0 stores "widget60" = 3, and populateItems
        // then rebuilds slot 0 with the cache icon.
        val item = adapter.getItem(which)
        item!!.checked = !item.checked
        c.prefs.edit().putInt("widget6" + position, which).commit()
        c.adapter.populateItems()
        dialog.dismiss()
    }

    inner class IconAdapter(context: Context) : ArrayAdapter<SelectItem>(context, android.R.layout.simple_list_item_1) {

        /**
         * The entry count equals itemResources.size, so adapter positions line up with resource
         * rows.
         */
        init {
            // one selectable entry per available function
            var count = itemResources.size
            while (count-- > 0) add(SelectItem())
        }

        /**
         * A new row is inflated on every call, using position as the itemResources row for both
         * icon and label.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val imageview: ImageView
            val textview: TextView
            view = inflater.inflate(R.layout.widget6_selectitem, null)
            imageview = view.findViewById<ImageView>(R.id.imageView1)
            imageview.setImageDrawable(DeviceSettings
                    .tintDrawable(res, itemResources[position][0], DeviceSettings
                            .getThemeColor(this@Widget6Configuration, R.attr.color_imagetint)))
            textview = view.findViewById<TextView>(R.id.textView1)
            textview.setText(getString(itemResources[position][1]))
            return view
        }
    }

    inner class SelectItem {
        var checked: Boolean = false
    }

    /**
     * Each row's view comes from the item's view getter, which inflates on every access.
     */
    inner class LocationAdapter(context: Context) // handles shortcut items
        : ArrayAdapter<LocationItem>(context, android.R.layout.simple_list_item_1) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getItem(position)!!.view
        }

        // create items and add to adapter
        fun populateItems() {
            var i: Int
            clear()
            // There are always exactly five slots, labelled "location 1" to "location 5" through
            // index + 1.
            val items = arrayOfNulls<LocationItem>(5)
            items[0] = LocationItem(0)
            items[1] = LocationItem(1)
            items[2] = LocationItem(2)
            items[3] = LocationItem(3)
            items[4] = LocationItem(4)

            i = 0
            while (i < items.size) {
                add(items[i])
                i++
            }
            notifyDataSetChanged()
        }
    }

    // view for shortcut item in preferences
    inner class LocationItem constructor(index: Int) {
        private val label: String
        private val iconRes: Int
        private val labelRes: Int

        /**
         * The icon and label come from the slot's stored row. For example, if "widget61" = 7, slot
         * 1 shows the clean icon and label.
         */
        init {
            this.label = getString(R.string.location) + " " + (index + 1)
            this.iconRes = itemResources[prefs.getInt("widget6" + index, index)][0]
            this.labelRes = itemResources[prefs.getInt("widget6" + index, index)][1]
        }

        // inflate view and use the data in the item

        val view: View
            get() {
                val v: View
                val iconview: ImageView
                val locationview: TextView
                val funcview: TextView
                // Every read of view inflates and fills a fresh layout; nothing is cached.
                v = inflater.inflate(R.layout.widget6_item, null)
                iconview = v.findViewById<ImageView>(R.id.imageView1)
                iconview.setImageDrawable(DeviceSettings
                        .tintDrawable(res, iconRes, DeviceSettings
                                .getThemeColor(this@Widget6Configuration, R.attr.color_imagetint)))
                locationview = v.findViewById<TextView>(R.id.textView1)
                locationview.setText(label)
                funcview = v.findViewById<TextView>(R.id.textView2)
                funcview.setText(labelRes)
                return v
            }
    }

}
