/*
 * Shows the permission prompts a task clean needs, then starts the clean. On each resume, onResume
 * checks usage-stats access first and then whether this app's accessibility service is enabled. A
 * missing grant replaces the held dialog with a prompt whose OK opens the matching settings
 * screen, so coming back from settings runs the check again. Once both grants are present,
 * TaskManager is initialised and killSelectedTasks runs at most once per activity instance,
 * guarded by serviceStarted. showPermissionDialog sits in the companion and works with any
 * Activity.
 */
package com.tools.widget

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.TextView
import assistant.cleanassistant.MyAccessibilityService
import assistant.cleanassistant.TaskManager
import com.pelsaza.paid.R

class ClearTask : Activity() {

    /**
     * Read from the "isHome" extra in onCreate; it is false when the launching intent has no such
     * extra.
     */
    private var isHome = false
    /**
     * Set after the first resume that finds the accessibility service enabled, so later resumes of
     * the same instance do not start the clean again.
     */
    private var serviceStarted = false
    /**
     * Holds the dialog currently shown, so a newer prompt can dismiss it before replacing it and
     * onDestroy can close it.
     */
    var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        isHome = intent.getBooleanExtra("isHome", false)
        println("isHome: $isHome")
        val prefs = getSharedPreferences(packageName, MODE_PRIVATE)
        // A stored theme index of 0 or 1 selects a theme; any other value applies no theme here.
        val index = prefs.getInt("themeIndex", 0)
        when (index) {
            0 -> setTheme(R.style.BaseAppTheme_0)
            1 -> setTheme(R.style.BaseAppTheme_1)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val shownDialog = dialog
        // A dialog still showing when the activity is destroyed leaks its window. Only the
        // usage-access and accessibility dialogs and the clean result are held in this field.
        if (shownDialog?.isShowing == true) {
            shownDialog.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        val appOpsManager = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        // This check runs in onResume rather than onCreate so it repeats when the user returns
        // from a settings screen opened by a dialog. Usage access comes first, and the
        // accessibility check never runs until usage access is allowed.
        if (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName) != AppOpsManager.MODE_ALLOWED) {
            dialog?.dismiss()
            // finishOnDismiss is true, so cancelling this prompt or pressing back closes the
            // activity.
            dialog = showPermissionDialog(this, true, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), R.string.usagestate_p, R.string.app_name)
        } else {
            // Stays 0 when the setting is missing, which is handled the same as accessibility
            // being off.
            var accessibilityEnabled = 0
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                    applicationContext.contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED
                )
            } catch (ignored: Settings.SettingNotFoundException) {
            }
            var accessServiceEnabled = false
            if (accessibilityEnabled == 1) {
                val settingValue = Settings.Secure.getString(
                    applicationContext.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                // The setting is a colon-separated list of "package/class" entries. An entry
                // matches without regard to case against this app's package plus the service's
                // canonical class name, e.g. "p/assistant.cleanassistant.MyAccessibilityService"
                // when packageName is "p".
                val splitter = TextUtils.SimpleStringSplitter(':')
                // A null setting leaves accessServiceEnabled false, which leads to the
                // accessibility prompt.
                if (settingValue != null) {
                    splitter.setString(settingValue)
                    while (splitter.hasNext()) {
                        if (splitter.next().equals("${packageName}/${MyAccessibilityService::class.java.canonicalName}", true)) accessServiceEnabled = true
                    }
                }
            }
            if (accessServiceEnabled) {
                if (!serviceStarted) {
                    val manager = TaskManager.init(this)
                    // Passes a mutable copy of every entry in the manager's taskList, along with
                    // TaskManager.ramType and false. The call happens only on the first resume
                    // that finds the service enabled.
                    manager.killSelectedTasks(this, manager.taskList.toMutableList(), TaskManager.ramType, false)
                }
                serviceStarted = true
            } else {
                val dialogView = View.inflate(this, R.layout.zzz_accessibility_settings_dialog, null)
                dialogView
                        .findViewById<TextView>(R.id.textView)
                        .text = getString(R.string.permisson_accessibility, getString(R.string.app_name))
                dialog?.dismiss()
                // Cancel or back finishes the activity. OK only opens accessibility settings and
                // leaves the activity alive, so onResume checks again on return.
                dialog = AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setOnCancelListener { finish() }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                        .setPositiveButton(android.R.string.ok) { _, _ -> startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                        .show()
            }
        }
    }

    companion object {

        /**
         * finishOnDismiss decides whether cancel or back closes the activity. OK only starts
         * intent and never finishes.
         */
        fun showPermissionDialog(
            activity: Activity,
            finishOnDismiss: Boolean,
            intent: Intent,
            permissionTextId: Int,
            detailTextId: Int = R.string.app_name
        ): AlertDialog {
            // Uses the same layout as the accessibility prompt and writes the message into its
            // textView.
            val dialogView = View.inflate(activity, R.layout.zzz_accessibility_settings_dialog, null)
            // The message resource takes two arguments: the permission text first, then the name
            // from detailTextId.
            val message = activity.getString(R.string.permisson_dialogmessage, activity.getString(permissionTextId), activity.getString(detailTextId))
            dialogView
                    .findViewById<TextView>(R.id.textView)
                    .text = message
            // The dialog is already showing when it is returned; the caller keeps it so it can be
            // dismissed later, as onResume does through the dialog field.
            return AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setOnCancelListener { if (finishOnDismiss) activity.finish() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> if (finishOnDismiss) activity.finish() }
                    .setPositiveButton(android.R.string.ok) { _, _ -> activity.startActivity(intent) }
                    .show()
        }

    }
}
