/*
 * Builds a settings screen in code and keeps each option in step with stored preferences and
 * system state. onCreate creates the preferences, reads the checkbox starting values from the
 * package-named shared preferences, the boot receiver's enabled state or a separate bootItem file,
 * and registers the activity as the one click listener for all of them. onPreferenceClick routes
 * each click by identity: it writes the new checked value back, toggles the boot receiver
 * component, starts another activity, or opens a choice dialog whose companion callbacks save the
 * pick. The companion's sharedPreferences and editor are set in onCreate, so those callbacks need
 * onCreate to have run first, while updateNotification opens its own preferences from the context
 * it is given.
 */
package com.brarilor

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceCategory
import android.preference.PreferenceScreen
import android.provider.Settings
import android.widget.Toast

import com.pelsaza.paid.R
import com.tools.tools.DeviceSettings
import com.tools.widget.ClearTask

import java.util.Locale

class SettingsActivity : PreferenceActivity(), Preference.OnPreferenceClickListener {

    /**
     * Root screen built in code in onCreate; no XML layout feeds it.
     */
    lateinit var screen: PreferenceScreen
    lateinit var themePref: Preference; lateinit var languagePref: Preference; lateinit var defaultTabPref: Preference
    lateinit var bootPref: CheckBoxPreference; lateinit var mute: CheckBoxPreference; lateinit var notification: CheckBoxPreference
    lateinit var ignore: Preference; lateinit var widgetNotification: CheckBoxPreference; lateinit var move2SdNotification: CheckBoxPreference; lateinit var showBootTime: CheckBoxPreference
    lateinit var showWidget: CheckBoxPreference; lateinit var showService: CheckBoxPreference; lateinit var showLuncher: CheckBoxPreference; lateinit var showMain: CheckBoxPreference
    lateinit var privacyPolicy: Preference
    /**
     * Cached in onCreate and used both to read the receiver's starting state and to switch it on
     * or off when bootPref is clicked.
     */
    lateinit var pm: PackageManager; lateinit var receiverComponent: ComponentName
    /**
     * Set only when mute was forced off to wait for the write-settings permission; onRestart reads
     * and clears it once.
     */
    private var muteRevertPending = false
    /**
     * Holds only the most recently shown dialog, so opening another one drops the reference to the
     * previous dialog; onDestroy dismisses whichever is still showing so it is not left attached
     * after the activity is gone.
     */
    private var dialog: AlertDialog? = null

    /**
     * Returns true straight away when the app may already write system settings. Otherwise it
     * points an intent at this package's write-settings screen, hands it to
     * ClearTask.showPermissionDialog, keeps the returned dialog for onDestroy and returns false,
     * leaving the caller to undo the change.
     */
    fun requestWriteSettings(activity: Activity): Boolean {
        if (!Settings.System.canWrite(activity)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + activity.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            dialog = ClearTask.showPermissionDialog(activity, false, intent, R.string.writesettings_p)
            return false
        }
        return true
    }

    /**
     * These helpers set no key, so Android does not persist the preferences they build; every
     * checked value is saved by hand in onPreferenceClick.
     */
    fun createCheckBoxPreference(titleRes: Int, summaryRes: Int): CheckBoxPreference {
        val pref = CheckBoxPreference(this)
        pref.setTitle(titleRes)
        pref.setSummary(summaryRes)
        return pref
    }

    fun createPreference(titleRes: Int): Preference {
        val pref = Preference(this)
        pref.setTitle(titleRes)
        return pref
    }

    fun createPreferenceWithSummary(titleRes: Int, summaryRes: Int): Preference {
        val pref = Preference(this)
        pref.setTitle(titleRes)
        pref.setSummary(summaryRes)
        return pref
    }

    fun createCategory(titleRes: Int): Preference {
        val pref = PreferenceCategory(this)
        pref.setTitle(titleRes)
        return pref
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceSettings.applyTheme(this)
        // These are companion fields, so each new SettingsActivity replaces the instance that the
        // static dialog callbacks and updateNotification's callers share.
        sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        editor = sharedPreferences.edit()
        screen = preferenceManager.createPreferenceScreen(this)
        preferenceScreen = screen
        pm = packageManager
        // The receiver is named by its class name string, so renaming or moving that class stops
        // the boot toggle from matching it.
        receiverComponent = ComponentName(packageName, "com.brarilor.MyReceiver")

        // Display
        screen.addPreference(createCategory(R.string.settings_display))
        themePref = createPreference(R.string.settings_theme)
        themePref.setOnPreferenceClickListener(this)
        screen.addPreference(themePref)
        defaultTabPref = createPreference(R.string.settings_defaulttab)
        defaultTabPref.setOnPreferenceClickListener(this)
        screen.addPreference(defaultTabPref)
        languagePref = createPreferenceWithSummary(R.string.settings_languagetitle, R.string.settings_languages)
        languagePref.setOnPreferenceClickListener(this)
        screen.addPreference(languagePref)

        // Boot Control
        screen.addPreference(createCategory(R.string.settings_boottitle))
        bootPref = createCheckBoxPreference(R.string.settings_boot, R.string.settings_boots)
        bootPref.setOnPreferenceClickListener(this)
        // The default state (as declared in the manifest) or enabled counts as on. Only an explicit
        // disabled state unchecks the box.
        bootPref.setChecked(pm.getComponentEnabledSetting(receiverComponent) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || pm.getComponentEnabledSetting(receiverComponent) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        screen.addPreference(bootPref)
        mute = createCheckBoxPreference(R.string.settings_bootmete, R.string.settings_bootmetes)
        mute.setOnPreferenceClickListener(this)
        // Falls back to the companion defaults when the key has never been written, so a fresh
        // install shows mute off and notification off.
        mute.setChecked(sharedPreferences.getBoolean("mute", defaultMute))
        screen.addPreference(mute)

        // Notification
        screen.addPreference(createCategory(R.string.settings_notificationtitle))
        notification = createCheckBoxPreference(R.string.settings_icon, R.string.settings_icons)
        notification.setOnPreferenceClickListener(this)
        notification.setChecked(sharedPreferences.getBoolean("notification", defaultNotification))
        screen.addPreference(notification)
        showBootTime = createCheckBoxPreference(R.string.settings_boottime, R.string.settings_boottimes)
        showBootTime.setOnPreferenceClickListener(this)
        // Stored in its own bootItem file under isShow rather than the package-named file, and
        // defaults to shown.
        showBootTime.setChecked(getSharedPreferences("bootItem", MODE_PRIVATE).getBoolean("isShow", true))
        screen.addPreference(showBootTime)
        widgetNotification = createCheckBoxPreference(R.string.settings_widgetNotification, R.string.settings_widgetNotifications)
        widgetNotification.setOnPreferenceClickListener(this)
        // These two default to true inline instead of through a companion constant.
        widgetNotification.setChecked(sharedPreferences.getBoolean("widgetNotification", true))
        screen.addPreference(widgetNotification)
        move2SdNotification = createCheckBoxPreference(R.string.settings_move2Sdnotification, R.string.settings_move2Sdnotifications)
        move2SdNotification.setOnPreferenceClickListener(this)
        move2SdNotification.setChecked(sharedPreferences.getBoolean("move2SdNotification", true))
        screen.addPreference(move2SdNotification)
        ignore = createPreferenceWithSummary(R.string.settings_autoignore, R.string.settings_autoignores)
        ignore.setOnPreferenceClickListener(this)
        screen.addPreference(ignore)

        screen.addPreference(createCategory(R.string.settings_showtitle))
        showWidget = createCheckBoxPreference(R.string.settings_showwidget, R.string.settings_showwidgets)
        showWidget.setOnPreferenceClickListener(this)
        showWidget.setChecked(sharedPreferences.getBoolean("showWidget", defaultShowWidget))
        screen.addPreference(showWidget)
        showService = createCheckBoxPreference(R.string.settings_showservice, R.string.settings_showservices)
        showService.setOnPreferenceClickListener(this)
        showService.setChecked(sharedPreferences.getBoolean("showService", defaultShowService))
        screen.addPreference(showService)
        showLuncher = createCheckBoxPreference(R.string.settings_showluncher, R.string.settings_showlunchers)
        showLuncher.setOnPreferenceClickListener(this)
        showLuncher.setChecked(sharedPreferences.getBoolean("showLuncher", defaultShowLuncher))
        screen.addPreference(showLuncher)
        showMain = createCheckBoxPreference(R.string.settings_showmain, R.string.settings_showmains)
        showMain.setOnPreferenceClickListener(this)
        showMain.setChecked(sharedPreferences.getBoolean("showMain", defaultShowMain))
        screen.addPreference(showMain)

        // Applies the same rule as the bootPref click branch: while the boot receiver is off, its
        // two dependent options cannot be changed.
        if (!bootPref.isChecked) {
            mute.setEnabled(false)
            showBootTime.setEnabled(false)
        }
        privacyPolicy = createPreference(R.string.settings_privacy)
        privacyPolicy.setOnPreferenceClickListener(this)
        screen.addPreference(privacyPolicy)
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.let { if (it.isShowing) it.dismiss() }
    }

    /**
     * onRestart runs when the user comes back from the write-settings screen, because opening it
     * stopped this activity.
     */
    override fun onRestart() {
        super.onRestart()
        // Mute was unchecked while the write-settings screen was opened; check it again on return
        // only if the app may now write system settings
        if (muteRevertPending) {
            muteRevertPending = false
            mute.setChecked(Settings.System.canWrite(this))
            // The stored value is overwritten with the result, so on return "mute" ends up true
            // only if permission was granted.
            editor.putBoolean("mute", mute.isChecked).commit()
        }
    }

    /**
     * In android.preference a CheckBoxPreference toggles itself before the listener is called, so
     * each branch reads isChecked as the new value. Returning false leaves the click unconsumed,
     * so PreferenceScreen's normal click handling still follows.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (preference) {
            bootPref -> {
                if (bootPref.isChecked) {
                    // DONT_KILL_APP keeps the running process alive while the receiver's state
                    // changes.
                    pm.setComponentEnabledSetting(receiverComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                    mute.setEnabled(true)
                    showBootTime.setEnabled(true)
                } else {
                    pm.setComponentEnabledSetting(receiverComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                    mute.setEnabled(false)
                    showBootTime.setEnabled(false)
                }
            }
            mute -> {
                // The brand check only runs when mute has just been turned on. If the app cannot
                // write system settings yet, the box is unchecked and marked pending, and the
                // permission dialog is shown. onRestart then checks it again once the user comes
                // back, if they granted the permission there.
                if (mute.isChecked && bannedBrands.contains(Build.BRAND.uppercase(Locale.getDefault()))) {
                    // Example: on a device whose brand is SONY and which lacks the permission,
                    // checking mute puts the box back off, saves "mute" as false and sets the
                    // pending flag for onRestart.
                    if (!requestWriteSettings(this)) {
                        mute.setChecked(false)
                        muteRevertPending = true
                    }
                }
                // Runs on every mute click, saving whatever the box shows after any revert above.
                editor.putBoolean("mute", mute.isChecked).commit()
            }
            notification -> {
                editor.putBoolean("notification", notification.isChecked).commit()
                // The preference is committed first because updateNotification reads
                // "notification" back from storage rather than from the checkbox.
                updateNotification(this)
            }
            showBootTime -> getSharedPreferences("bootItem", MODE_PRIVATE).edit().putBoolean("isShow", showBootTime.isChecked).commit()
            widgetNotification -> editor.putBoolean("widgetNotification", widgetNotification.isChecked).commit()
            move2SdNotification -> editor.putBoolean("move2SdNotification", move2SdNotification.isChecked).commit()
            ignore -> {
                // Opens ToolsFramageManager and passes the ignore-list title resource as
                // fragmentId.
                val intent = Intent(this, ToolsFramageManager::class.java)
                intent.putExtra("fragmentId", R.string.ignorelist_title)
                startActivity(intent)
            }
            languagePref -> {
                // A stored index of -1 means no item is preselected the first time. Tapping an
                // item commits it at once, and OK kills the process whatever was chosen.
                dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.select)
                    .setSingleChoiceItems(R.array.lauguage, sharedPreferences.getInt("lauguage", -1))
                    { di, i -> onLanguageSelected(di, i) }
                    .setNegativeButton(android.R.string.ok)
                    { di, i -> restartProcess(di, i) }
                    .show()
            }
            defaultTabPref -> {
                // Items are indexed 0 status, 1 process and 2 tools, with 0 preselected when
                // nothing is stored. A tap saves immediately and OK only closes the dialog.
                dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.select)
                    .setSingleChoiceItems(arrayOf(getString(R.string.title_status), getString(R.string.title_process), getString(R.string.title_tools)), sharedPreferences.getInt("defaultTab", 0))
                    { di, i -> onDefaultTabSelected(di, i) }
                    .setNegativeButton(android.R.string.ok)
                    { di, i -> ignoreClick(di, i) }
                    .show()
            }
            showWidget -> editor.putBoolean("showWidget", showWidget.isChecked).commit()
            showService -> editor.putBoolean("showService", showService.isChecked).commit()
            showLuncher -> editor.putBoolean("showLuncher", showLuncher.isChecked).commit()
            showMain -> editor.putBoolean("showMain", showMain.isChecked).commit()
            themePref -> {
                // Read before the dialog opens so onThemeConfirmed can compare against it; the
                // default of 1 selects the second item, gray.
                val currentTheme = sharedPreferences.getInt("themeIndex", 1)
                dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.settings_theme)
                    .setSingleChoiceItems(arrayOf(getString(R.string.settings_theme_blue), getString(R.string.settings_theme_gray)), currentTheme)
                    { di, i -> onThemeSelected(this@SettingsActivity, di, i) }
                    .setNegativeButton(android.R.string.ok)
                    { d, which -> onThemeConfirmed(currentTheme, this@SettingsActivity, d, which) }
                    .show()
            }
            // Opens the privacy policy activity.
            privacyPolicy -> startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
        return false
    }

    companion object {
        /**
         * Shared statics filled in by onCreate; reading them before any SettingsActivity has been
         * created throws UninitializedPropertyAccessException.
         */
        lateinit var sharedPreferences: SharedPreferences
        lateinit var editor: SharedPreferences.Editor
        val defaultMute = false
        val defaultNotification = false
        val defaultShowLuncher = true
        val defaultShowMain = false
        val defaultShowService = true
        val defaultShowWidget = true
        /**
         * Compared with Build.BRAND after uppercasing in the default locale, so "Sony" and "SONY"
         * both match.
         */
        val bannedBrands: Array<String> = arrayOf("MOTOROLA", "SONY")

        /**
         * Posts or cancels the app's persistent notification to match the stored "notification"
         * flag, reading from the context's own preferences so it works outside this activity.
         */
        fun updateNotification(context: Context) {
            val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            if (sp.getBoolean("notification", defaultNotification)) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // activeNotifications holds all of this app's posted notifications; only the
                // 19840113 one already showing holds back a new post.
                if (manager.activeNotifications.any { it.id == 19840113 }) return
                // Creating a channel whose id already exists does not reset the importance the
                // user set, so repeated calls are harmless; the channel bypasses Do Not Disturb.
                val channel = NotificationChannel("pelsaZa", "pelsaZa", NotificationManager.IMPORTANCE_HIGH)
                channel.setBypassDnd(true)
                manager.createNotificationChannel(channel)
                val intent = Intent(context, MainActivity::class.java)
                intent.setFlags(Intent.FLAG_FROM_BACKGROUND)
                // Request code 0 and FLAG_IMMUTABLE give a fixed PendingIntent that opens
                // MainActivity when the notification is tapped.
                val contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                val builder = Notification.Builder(context, "pelsaZa")
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notification))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.notification)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                // Posting with the same id as the check above means a later call sees this
                // notification and returns early instead of posting it again.
                manager.notify(19840113, builder.getNotification())
            } else {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(19840113)
            }
        }

        /**
         * Saves the tapped language index on selection, before OK is pressed.
         */
        private fun onLanguageSelected(di: DialogInterface, i: Int) {
            editor.putInt("lauguage", i).commit()
        }
        /**
         * Saves the tapped tab index on selection.
         */
        private fun onDefaultTabSelected(di: DialogInterface, i: Int) {
            editor.putInt("defaultTab", i).commit()
        }
        /**
         * Hands the tapped theme index to DeviceSettings.saveThemeIndex on each tap.
         */
        private fun onThemeSelected(activity: SettingsActivity, d: DialogInterface, themeIndex: Int) {
            DeviceSettings.saveThemeIndex(activity, themeIndex)
        }
        /**
         * Compares the stored themeIndex with the value read when the dialog opened and kills the
         * process only when they differ, so confirming an unchanged theme leaves the app running.
         * If killProcess throws, a toast shows instead.
         */
        private fun onThemeConfirmed(currentTheme: Int, activity: SettingsActivity, d: DialogInterface, which: Int) {
            val selected = sharedPreferences.getInt("themeIndex", 1)
            if (selected != currentTheme) {
                try { android.os.Process.killProcess(android.os.Process.myPid()) } catch (e: Exception) {
                    Toast.makeText(activity, R.string.settings_languages, Toast.LENGTH_SHORT).show()
                }
            }
        }
        /**
         * Ends the process when the language dialog is confirmed.
         */
        private fun restartProcess(di: DialogInterface, i: Int) {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
        /**
         * Empty OK handler: the default tab is already saved when it is tapped.
         */
        private fun ignoreClick(d: DialogInterface, w: Int) {}
    }
}
