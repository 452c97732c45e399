/*
 * Provides a one-button widget whose tap opens ClearTask. The click target is set again on each
 * update broadcast and pushed to all instances of this provider.
 */
package com.tools.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.pelsaza.paid.R

class MyWidget2 : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val remoteViews = RemoteViews(context.packageName, R.layout.widget_2)
                // ClearTask Class Start
                val clickIntent = PendingIntent.getActivity(context, 0, Intent(context, ClearTask::class.java).putExtra("isHome", false), PendingIntent.FLAG_IMMUTABLE)
                remoteViews.setOnClickPendingIntent(R.id.imageView12, clickIntent)
                AppWidgetManager.getInstance(context).updateAppWidget(ComponentName(context, MyWidget2::class.java), remoteViews)
            }
            clearAction -> {
            }
        }
    }

    companion object {
        private val clearAction = "com.tools.widget2.clear"
    }
}
