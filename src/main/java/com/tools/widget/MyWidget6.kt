/*
 * Builds a five-slot shortcut widget whose slots are chosen separately for each widget instance.
 * onUpdate calls updateWidget for each id. updateWidget reads that instance's preferences and maps
 * each slot's stored choice, from 0 to 8, to a launch intent, an icon and a title; bindSlot then
 * writes these into the slot's views. The finished views go only to that widget id, and
 * updateWidget needs nothing but a Context and an id.
 */
package com.tools.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.widget.RemoteViews
import com.brarilor.MainActivity
import com.brarilor.ToolsFramageManager
import com.pelsaza.paid.R

class MyWidget6 : AppWidgetProvider() {
    /**
     * The system passes the ids of the instances to refresh, and each one gets its own views built
     * from its own preferences.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        var i = 0
        while (i < appWidgetIds.size) {
            updateWidget(context, appWidgetIds[i])
            i++
        }
    }

    companion object {

        fun updateWidget(context: Context, appWidgetId: Int) {
            val resources = context.resources
            val views = RemoteViews(context.packageName,
                    R.layout.widget_6)
            // The preference file name is the package name with the widget id appended, e.g. id 17
            // in package "p" gives "p17", so each instance keeps its own slot choices.
            val prefs = context.getSharedPreferences(context.packageName + appWidgetId, Context.MODE_PRIVATE)
            // Each row is one slot: the container that takes the click, the image for the icon and
            // the text for the title, in the order bindSlot reads them. Row order matches slot
            // numbers 0 to 4.
            val ids = arrayOf(intArrayOf(R.id.linearlayout1, R.id.imageView1, R.id.textView1), intArrayOf(R.id.linearlayout2, R.id.imageView2, R.id.textView2),
                    intArrayOf(R.id.linearlayout3, R.id.imageView3, R.id.textView3), intArrayOf(R.id.linearlayout4, R.id.imageView4, R.id.textView4),
                    intArrayOf(R.id.linearlayout5, R.id.imageView5, R.id.textView5))
            // The do-while runs exactly five times, for slots 0 to 4, one for each row of ids.
            var i = 0
            do {
                // The key is "widget6" plus the slot number. With nothing stored, slot i shows
                // choice i, so a new widget shows choices 0 to 4 in order; choices 5 to 8 appear
                // only when stored.
                val index = prefs.getInt("widget6$i", i)
                // A stored value outside 0 to 8 leaves that slot's views as the layout defines
                // them, with no click action.
                when (index) {
                    0 -> {
                        val mainActivity = Intent()
                        mainActivity.setClass(context, MainActivity::class.java)
                        // MainActivity receives index 2 here and index 1 for choice 2.
                        mainActivity.putExtra("index", 2)
                        // PendingIntent matching ignores extras, and every intent here uses
                        // request code 0. The data URI and the target class together keep each
                        // choice's PendingIntent distinct, so one choice does not reuse another's
                        // extras.
                        mainActivity.data = Uri.parse("SHORTCUTS://widget/id/" + 0)
                        val mainPending = PendingIntent.getActivity(context, 0, mainActivity, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.mipmap.ic_launcher, context.getString(R.string.title_tools), mainPending)
                    }
                    1 -> {
                        val savebattery = Intent()
                        savebattery.setClass(context, ToolsFramageManager::class.java)
                        // ToolsFramageManager receives a string resource id as fragmentId; here it
                        // is the same id that supplies the slot's title.
                        savebattery.putExtra("fragmentId", R.string.tools_savebattery)
                        savebattery.data = Uri.parse("SHORTCUTS://widget/id/" + 2)
                        val savebatteryPending = PendingIntent.getActivity(context, 0, savebattery, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.drawable.pop_saverbattery, context.getString(R.string.tools_savebattery), savebatteryPending)
                    }
                    2 -> {
                        val process = Intent(context, MainActivity::class.java).putExtra("index", 1)
                        process.data = Uri.parse("SHORTCUTS://widget/id/2")
                        val processPending = PendingIntent.getActivity(context, 0, process, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.drawable.pop_process, context.getString(R.string.title_process), processPending)
                    }
                    3 -> {
                        val cache = Intent()
                        cache.setClass(context, ToolsFramageManager::class.java)
                        cache.putExtra("fragmentId", R.string.tools_cache)
                        cache.data = Uri.parse("SHORTCUTS://widget/id/3")
                        val cachePending = PendingIntent.getActivity(context, 0, cache, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.drawable.pop_cache, context.getString(R.string.tools_cache), cachePending)
                    }
                    4 -> {
                        val fileManager = Intent()
                        fileManager.setClass(context, ToolsFramageManager::class.java)
                        fileManager.putExtra("fragmentId", R.string.tools_fileManager)
                        fileManager.data = Uri.parse("SHORTCUTS://widget/id/4")
                        val fileManagerPending = PendingIntent.getActivity(context, 0, fileManager, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.drawable.pop_file, context.getString(R.string.tools_fileManager), fileManagerPending)
                    }
                    5 -> {
                        val unInstall = Intent()
                        unInstall.setClass(context, ToolsFramageManager::class.java)
                        unInstall.putExtra("fragmentId", R.string.tools_uninstall)
                        unInstall.data = Uri.parse("SHORTCUTS://widget/id/5")
                        val unInstallPending = PendingIntent.getActivity(context, 0, unInstall, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.drawable.pop_uninstall, context.getString(R.string.uninstall_uninstall), unInstallPending)
                    }
                    6 -> {
                        val installer = Intent()
                        installer.setClass(context, ToolsFramageManager::class.java)
                        installer.putExtra("fragmentId", R.string.tools_installer)
                        installer.data = Uri.parse("SHORTCUTS://widget/id/6")
                        val installerPending = PendingIntent.getActivity(context, 0, installer, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.drawable.pop_install, context.getString(R.string.tools_installer), installerPending)
                    }
                    7 -> {
                        val clean = Intent()
                        clean.setClass(context, ToolsFramageManager::class.java)
                        clean.putExtra("fragmentId", R.string.tools_clean)
                        clean.data = Uri.parse("SHORTCUTS://widget/id/7")
                        val cleanPending = PendingIntent.getActivity(context, 0, clean, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.drawable.pop_clean, context.getString(R.string.tools_clean), cleanPending)
                    }
                    8 -> {
                        val app2sd = Intent()
                        app2sd.setClass(context, ToolsFramageManager::class.java)
                        app2sd.putExtra("fragmentId", R.string.tools_app2sd)
                        app2sd.data = Uri.parse("SHORTCUTS://widget/id/8")
                        val app2sdPending = PendingIntent.getActivity(context, 0, app2sd, PendingIntent.FLAG_IMMUTABLE)
                        bindSlot(resources, views,
                                ids[i], R.drawable.pop_app2sd, context.getString(R.string.tools_app2sd), app2sdPending)
                    }
                    else -> {
                    }
                }
                i++
            } while (i <= 4)
            // Updating by id rather than by component leaves other instances, which may hold other
            // choices, unchanged.
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        }

        /**
         * Writes one slot's click action, icon and title into the shared views. Nothing reaches
         * the screen until updateWidget calls updateAppWidget.
         */
        private fun bindSlot(resources: Resources, views: RemoteViews,
                             ids: IntArray, resId: Int, title: String, pendingIntent: PendingIntent) {
            views.setOnClickPendingIntent(ids[0], pendingIntent)
            views.setImageViewResource(ids[1], resId)
            views.setTextViewText(ids[2], title)
        }
    }
}
