/*
 * Drives a home-screen widget that shows two summary lines from StatusTab.getTaskSummary and three
 * tap targets. onReceive handles every broadcast itself. The system update action and this
 * widget's own updateAction both refresh the lines, and for any action the tap targets are bound
 * again and the views are pushed to every instance of this provider. Tapping linear1 sends
 * updateAction back here through createBroadcast, which gives the widget a manual refresh.
 */
package com.tools.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.widget.RemoteViews
import apps.PackageRegistry
import com.brarilor.MainActivity
import com.brarilor.StatusTab
import com.pelsaza.paid.R

class MyWidget : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A new RemoteViews is built for each broadcast, so for any action other than the two
        // handled ones the pushed views carry only the click targets and no summary text.
        val remoteViews = RemoteViews(context.packageName, R.layout.widget_1)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, MyWidget::class.java)
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            //更新数据
            PackageRegistry.loadPackageLists(context)
            // getTaskSummary must return at least two entries: [0] fills the first line and [1]
            // the second.
            val text = StatusTab.getTaskSummary(context)
            // Each value is wrapped in bold italics, and Html.fromHtml turns the markup into
            // styled text; e.g. a value of 12 shows as the label followed by a bold italic 12.
            val s1 = "${context.getString(R.string.widget_clearProcess)} <i><b>${text[0]}</b></i>"
            val s2 = "${context.getString(R.string.widget_releasememory)} <i><b>${text[1]}</b></i>"
            remoteViews.setTextViewText(R.id.textView1, Html.fromHtml(s1))
            remoteViews.setTextViewText(R.id.textView2, Html.fromHtml(s2))
        } else if (action == updateAction) {
            // An early update shows "loading..." before the package lists load and the summary is
            // computed. The final values replace it at the end of onReceive.
            remoteViews.setTextViewText(R.id.textView1, "")
            remoteViews.setTextViewText(R.id.textView2, "loading...")
            appWidgetManager.updateAppWidget(componentName, remoteViews)
            PackageRegistry.loadPackageLists(context)
            //更新数据
            val text = StatusTab.getTaskSummary(context)
            val s1 = "${context.getString(R.string.widget_clearProcess)} <i><b>${text[0]}</b></i>"
            val s2 = "${context.getString(R.string.widget_releasememory)} <i><b>${text[1]}</b></i>"
            remoteViews.setTextViewText(R.id.textView1, Html.fromHtml(s1))
            remoteViews.setTextViewText(R.id.textView2, Html.fromHtml(s2))
        }
        // 主程序
        val openMain = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.imageView1, openMain)
        // 更新
        remoteViews.setOnClickPendingIntent(R.id.linear1, createBroadcast(context, updateAction))
        // Both activity PendingIntents use request code 0 but target different classes, so they
        // stay distinct.
        val openClearTask = PendingIntent.getActivity(context, 0, Intent(context, ClearTask::class.java), PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.imageView2, openClearTask)
        // 更新
        appWidgetManager.updateAppWidget(componentName, remoteViews)
    }

    companion object {
        /**
         * Custom action sent by a tap on linear1; onReceive matches it to run the manual refresh.
         */
        val updateAction = "com.tools.widget1.update"

        fun createBroadcast(context: Context, action: String): PendingIntent {
            val intent = Intent(action)
            intent.putExtra("isHome", false)
            // Setting the component makes the broadcast explicit, so it reaches only this
            // provider.
            intent.component = ComponentName(context, MyWidget::class.java)
            // From API 31 a PendingIntent must declare whether it is mutable. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing matching PendingIntent that has request code 0.
            return if (Build.VERSION.SDK_INT >= 31) {
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }

    }
}
