/*
 * Shows one tool screen at a time inside a single container. onCreate reads the integer
 * "fragmentId" extra. showFragment maps that string-resource id to a new fragment, shows or hides
 * the tab strip and title, and replaces the contents of R.id.relativeLayout. The id kept in
 * fragmentId then steers onBackPressed, which first lets the current fragment handle the press and
 * otherwise falls back to the default. Permission results call showFragment again for the tool
 * tied to each request code, and the latest dialog opened here is kept in dialog so onPause can
 * dismiss it.
 */
package com.brarilor

import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import app.app2sd.App2sdFragment
import app.app2sd.AppPermissionFragment
import app.app2sd.InstallerFragment
import app.app2sd.ProcessUsageFragment
import app.app2sd.StartupManagerFragment
import app.app2sd.UninstallFragment
import app.backup.AppBackupFragment
import app.cache.ui.CacheCleanFragment
import app.cache.ui.IgnoreListFragment
import app.cache.ui.IgnoreListSettingsFragment
import app.cache.ui.TrashFragment
import app.imageclear.ImageClearFragment
import app.imageclear.ImageClearFragment2
import app.imageclear.ImageClearFragment3
import app.storage.StorageAnalysisFragment

import com.pelsaza.paid.R
import com.mopub.ad.AdControl
import com.tools.tools.DeviceSettings
import com.tools.tools.PagerSlidingTabStrip
import com.tools.tp.FileManagerFragment
import com.tools.tp.PowerSaverFragment
import com.tools.tp.SystemInfoFragment
import com.tools.widget.ClearTask

/**
 * Hosts a single tool fragment, chosen by the "fragmentId" intent extra.
 */
@Suppress("DEPRECATION")
class ToolsFramageManager : FragmentActivity() {
    /**
     * Container passed to both ad calls in onCreate; it is assigned after showFragment runs, which
     * never reads it.
     */
    lateinit var adLinearLayout: LinearLayout
    /**
     * Holds only the most recent dialog from the usage-access check, help, review or permission
     * paths; earlier ones are no longer referenced here.
     */
    var dialog: AlertDialog? = null
    /**
     * Taken from the intent in onCreate, 0 when the extra is absent; showFragment does not write
     * it, so onBackPressed keeps using the id the activity was started with.
     */
    private var fragmentId = 0
    /**
     * Reassigned in every branch of showFragment; being lateinit, any read before onCreate's first
     * showFragment call throws.
     */
    lateinit var fragment: Fragment
    /**
     * Must be assigned before showFragment runs, because most of its branches change this view's
     * visibility and text.
     */
    lateinit var titleView: TextView
    lateinit var tabStrip: PagerSlidingTabStrip

    /**
     * Builds a new fragment instance on every call, and the replace at the end drops whatever
     * fragment was in the container. The ids are string resources, so
     * titleView.setText(fragmentId) shows the tool's own name; for example, R.string.tools_cache
     * produces a CacheCleanFragment with that string as its title and the intent extras as its
     * arguments.
     */
    fun showFragment(fragmentId: Int) {
        // The transaction is opened first but committed only after the when has set fragment, so
        // every branch must assign it.
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        when (fragmentId) {
            R.string.tools_installer -> {
                fragment = InstallerFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.tools_uninstall -> {
                fragment = UninstallFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.tools_fileManager -> {
                fragment = FileManagerFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
                // A failure while passing the extras is swallowed, and the file manager is shown
                // anyway. The cache and storage branches below set the arguments without a guard,
                // so their exceptions leave showFragment before the commit.
                try {
                    fragment.arguments = intent.extras
                } catch (e: Exception) {
                }

            }
            // This branch, like the appbackup and startup branches, leaves the tab strip and title
            // as the layout or an earlier call left them.
            R.string.tools_app2sd -> {
                fragment = App2sdFragment()
            }
            R.string.tools_savebattery -> {
                fragment = PowerSaverFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.tools_appbackup -> {
                fragment = AppBackupFragment()
            }
            R.string.tools_bigfileclear -> {
                fragment = ImageClearFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.tools_startup -> {
                fragment = StartupManagerFragment()
            }
            R.string.tools_permission -> {
                fragment = AppPermissionFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.tools_clean -> {
                fragment = TrashFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.tools_systeminfo -> {
                fragment = SystemInfoFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.tools_cache -> {
                fragment = CacheCleanFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
                fragment.arguments = intent.extras
            }
            R.string.tools_imageclear -> {
                fragment = ImageClearFragment2()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.tools_videoclear -> {
                fragment = ImageClearFragment3()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            // Both ids open the same storage analysis screen with the intent extras, and
            // onBackPressed handles them in the same way.
            R.string.systeminfo_interna, R.string.app2sd_table2 -> {
                fragment = StorageAnalysisFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
                fragment.arguments = intent.extras
            }
            R.string.tools_batteryuse -> {
                fragment = ProcessUsageFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
                // Asks the app-ops service whether this uid may read usage stats, without throwing
                // when the op is unknown.
                val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                val mode: Int = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
                // Any mode other than MODE_ALLOWED, such as MODE_IGNORED or MODE_DEFAULT, opens a
                // dialog that leads to the usage access settings; the fragment is still committed
                // below.
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    dialog = ClearTask.showPermissionDialog(this, true, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), R.string.usagestate_p)
                }
            }
            R.string.ignorelist_title -> {
                fragment = IgnoreListFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            R.string.ignorelist_settings -> {
                fragment = IgnoreListSettingsFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(fragmentId)
            }
            else -> {
                // Reached for 0, the value used when the extra is missing, and for any id not
                // listed; the title is set to the file manager's name rather than to the unknown
                // id.
                fragment = FileManagerFragment()
                tabStrip.visibility = View.GONE
                titleView.visibility = View.VISIBLE
                titleView.setText(R.string.tools_fileManager)
                try {
                    fragment.arguments = intent.extras
                } catch (e: Exception) {
                }

            }
        }
        // commit schedules the replace on the fragment manager instead of running it at once.
        ft.replace(R.id.relativeLayout, fragment).commit()
    }

    /**
     * On API 30 and later the result is only passed to super, and the activity closes when
     * all-files access is still not granted. On older versions the result goes straight to the
     * current fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            super.onActivityResult(requestCode, resultCode, intent)
            if (!Environment.isExternalStorageManager()) {
                finish()
            }
            return
        }
        fragment.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Each branch casts fragment to the type showFragment creates for that id. When the fragment's
     * method returns false, the press goes to the default handling; showFragment adds nothing to
     * the back stack, so that default ends the activity.
     */
    override fun onBackPressed() {
        when (fragmentId) {
            R.string.app2sd_table2, R.string.systeminfo_interna -> if (!(fragment as StorageAnalysisFragment).navigateToParent()) {
                super.onBackPressed()
            }
            R.string.tools_bigfileclear -> if (!(fragment as ImageClearFragment).dismissPreviewIfShown()) {
                super.onBackPressed()
            }
            R.string.tools_fileManager -> if (!(fragment as FileManagerFragment).navigateUp()) {
                super.onBackPressed()
            }
            R.string.tools_imageclear -> if (!(fragment as ImageClearFragment2).handleBackPress()) {
                super.onBackPressed()
            }
            R.string.tools_videoclear -> if (!(fragment as ImageClearFragment3).hideVideo()) {
                super.onBackPressed()
            }
            // showFragment's fallback shows the file manager for a missing or unknown id too
            else -> if (fragment !is FileManagerFragment || !(fragment as FileManagerFragment).navigateUp()) {
                super.onBackPressed()
            }
        }
    }

    /**
     * titleView and tabStrip are looked up before showFragment because its branches use them, and
     * the first fragment is in place before the ad and menu setup.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        DeviceSettings.applyTheme(this)
        setContentView(R.layout.pop_tools)
        titleView = findViewById(R.id.title)
        findViewById<View>(R.id.pop_title).setBackgroundColor(DeviceSettings.getThemeColor(this, R.attr.colorPrimary))
        tabStrip = findViewById(R.id.tablayout1)
        // A missing extra yields 0, which showFragment's fallback turns into the file manager.
        fragmentId = intent.getIntExtra("fragmentId", 0)
        showFragment(fragmentId)
        adLinearLayout = findViewById(R.id.adLinearLayout_tools)
        AdControl.getAdForHome(this, adLinearLayout, true)
        val imageButton: View = findViewById(R.id.menu_more)
        // The more button opens the shared popup menu, anchored on R.id.textView.
        imageButton.setOnClickListener(View.OnClickListener {
            MainActivity.showPopupMenu(this, findViewById(R.id.textView))
        })
        AdControl.displayInterstitialAdForMenu(this, findViewById(R.id.imageView), adLinearLayout)
    }

    /**
     * Both branches add the same items with the same ids: 2 for settings, 3 for help and, when the
     * store check passes, 5 for removing ads. Above GINGERBREAD_MR1, setShowAsAction is available
     * and keeps all of them in the overflow.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            menu.add(0, 2, 0, R.string.menu_settins).setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(0, 3, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_info_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            if (DeviceSettings.isGooglePlayAvailable(this)) {
                menu.add(0, 5, 0, R.string.removeads).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        } else {
            menu.add(0, 2, 0, R.string.menu_settins).setIcon(android.R.drawable.ic_menu_preferences)
            menu.add(0, 3, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_info_details)
            if (DeviceSettings.isGooglePlayAvailable(this)) {
                menu.add(0, 5, 0, R.string.removeads).setIcon(android.R.drawable.ic_menu_close_clear_cancel)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handles the ids added in onCreateOptionsMenu, then always defers to super for the return
     * value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            2 -> startActivity(Intent(this, SettingsTabActivity::class.java))
            3 -> {
                try {
                    // getPackageInfo can throw for the own package name; the catch below swallows
                    // that failure, and then no help dialog appears.
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.menu_help)
                    // For example, versionName "2.1" with versionCode 21 gives "2.1 build 21",
                    // which is formatted into the help text.
                    val build = pInfo.versionName + " build " + pInfo.versionCode
                    builder.setMessage(String.format(getString(R.string.help), build))
                    builder.setNegativeButton(android.R.string.ok) { dialog, which -> }
                    if (DeviceSettings.isGooglePlayAvailable(this)) {
                        builder.setPositiveButton(R.string.removeads) { dialog, which ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelsaza.paid")))
                        }
                    }
                    dialog = builder.show()
                } catch (e: Exception) {
                }

            }
            4 -> {
                dialog = AlertDialog.Builder(this)
                        .setTitle(R.string.write_reviews_title)
                        .setMessage(R.string.write_reviews)
                        .setNegativeButton(android.R.string.cancel) { dialog, which -> }
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            startActivity(Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                        }.show()
                // Runs right after show() returns, without waiting for the user's choice in the
                // dialog.
                DeviceSettings.openPlayStoreListing(this)
            }
            5 -> DeviceSettings.openPlayStoreListing(this)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dismisses whichever dialog was last stored, so none stays attached while the activity is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        if (dialog != null && dialog!!.isShowing()) {
            dialog?.dismiss()
        }
    }

    /**
     * Only the first grant result is checked. An empty array, as from a cancelled request, or a
     * denial opens a dialog that leads to this app's details page in settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.size <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            dialog = ClearTask.showPermissionDialog(this, true, intent, R.string.storage_p, R.string.permissions_p)
            return
        }
        // Each request code reopens the tool that asked for storage access; unlisted codes do
        // nothing, and fragmentId keeps its old value.
        when (requestCode) {
            89 -> showFragment(R.string.tools_fileManager)
            110 -> showFragment(R.string.systeminfo_interna)
            111 -> showFragment(R.string.tools_appbackup)
            120 -> showFragment(R.string.tools_clean)
            130 -> showFragment(R.string.tools_installer)
            140 -> showFragment(R.string.tools_imageclear)
            150 -> showFragment(R.string.tools_videoclear)
            160 -> showFragment(R.string.tools_bigfileclear)
        }
    }
}
