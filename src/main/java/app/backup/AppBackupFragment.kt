/*
 * Shows a two-page pager for app backup and app restore, displays the backup target directory and
 * lets the user change it, and asks for storage access. onCreateView must run before
 * onActivityCreated, because onActivityCreated looks up the pager and label in the inflated
 * layout. The backup path is kept under the key "backupto" in a preferences file named after the
 * package. The file chooser writes that same key, then updates the label and refreshes both
 * controllers. Storage results that come back through onActivityResult are passed on to the backup
 * controller's handler.
 */
package app.backup

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.filebrowser2.FileChooserDialog
import com.pelsaza.paid.R
import com.tools.tools.DeviceSettings
import com.tools.tools.PagerSlidingTabStrip
import com.tools.tools.StoragePermissionHelper
import com.tools.tools.ViewPagerAdapter
import java.io.File

class AppBackupFragment : Fragment() {
    lateinit var viewPager: ViewPager
    lateinit var tabStrip: PagerSlidingTabStrip
    lateinit var textView: TextView
    lateinit var prefs: SharedPreferences
    var backupPath: String? = null
    lateinit var appBackupTab: AppBackupController
    lateinit var appRestoreTab: AppRestoreController
    lateinit var layout: LinearLayout


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // These are the activity's own preferences; the backup path lives in a separate
        // package-named preferences file.
        prefs = getActivity()!!.getPreferences(Context.MODE_PRIVATE)
        appBackupTab = AppBackupController(this)
        appRestoreTab = AppRestoreController(this)
        viewPager = layout.findViewById(R.id.pager)
        textView = layout.findViewById(R.id.textView)
        // If nothing is stored yet, the default is a PelsaZa_appbackup folder under the external
        // storage root.
        backupPath = getActivity()!!
                .getSharedPreferences(getActivity()!!.getPackageName(), Context.MODE_PRIVATE)
                .getString("backupto", Environment.getExternalStorageDirectory().getAbsolutePath() + "/PelsaZa_appbackup")
        textView.text = backupPath
        textView.setOnClickListener { v -> onBackupClicked(this@AppBackupFragment, v) }

        val titles = arrayOf<CharSequence>(getString(R.string.appbackup_backup), getString(R.string.appbackup_restore))
        // Page order must match the titles: index 0 is the backup controller's view and index 1 is
        // the restore controller's view.
        val pages = arrayOf<View>(appBackupTab.createView(), appRestoreTab.createView())
        val adapter = ViewPagerAdapter(titles, pages)
        viewPager.setAdapter(adapter)

        // The tab strip is looked up in the host activity's layout rather than in this fragment's
        // layout, so the activity must contain tablayout1.
        tabStrip = getActivity()!!.findViewById(R.id.tablayout1)
        tabStrip.setViewPager(viewPager)
        // pageIndex lives in the companion object, so every instance shares it; it starts at 0,
        // which opens the backup page.
        viewPager.setCurrentItem(pageIndex)

        // Loading both lists runs on a separate thread so that onActivityCreated returns without
        // waiting for the reload.
        object : Thread() {
            override fun run() {
                refreshTabs()
            }
        }.start()
        requestStoragePermission(getActivity()!!, 111)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handleTreeResult reports whether it recognised and consumed this result; only then is
        // message 4 sent to the backup controller.
        if (StoragePermissionHelper.handleTreeResult(getActivity(), requestCode, resultCode, data)) {
            appBackupTab.handler.sendEmptyMessage(4)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.appbackupandrestore_main, container, false) as LinearLayout
        layout.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(), R.attr.color_background))
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Checks the permissions in array order and stops at the first one that is not granted, so an
     * empty array yields true. For example, with WRITE granted and READ denied: i=0 passes, next=1
     * is not past lastIndex 1, so i becomes 1; READ fails, missing becomes true and false is
     * returned.
     */
    protected fun hasAllPermissions(activity: Activity, permissions: Array<String>): Boolean {
        val lastIndex = permissions.size - 1
        var missing = false
        if (lastIndex >= 0) {
            var i = 0
            while (true) {
                val next = i + 1
                if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    missing = true
                    break
                } else if (next > lastIndex) {
                    break
                } else {
                    i = next
                }
            }
        }
        System.out.println(missing)
        return !missing
    }

    fun refreshTabs() {
        appBackupTab.reload()
        appRestoreTab.loadApps()
    }

    // asks for all-files access on Android 11+, otherwise for the storage permissions
    fun requestStoragePermission(activity: Activity, requestID: Int) {
        // On API 30 and above this opens the all-files-access settings screen, and its result
        // returns through onActivityResult with requestID. Any exception from the check or the
        // launch falls back to the runtime permission request.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                if (!Environment.isExternalStorageManager()) {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.setData(Uri.parse("package:" + activity.getPackageName()))
                    startActivityForResult(intent, requestID)
                }
            } catch (e: Exception) {
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                // Permissions are requested only when not all are granted and both individual
                // checks also fail, so if either one is granted nothing is requested.
                if (!hasAllPermissions(activity, permissions) && activity.checkCallingOrSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED && activity.checkCallingOrSelfPermission(permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(permissions, requestID)
                }
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            val permissions: Array<String>
            permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (!hasAllPermissions(activity, permissions) && activity.checkCallingOrSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED && activity.checkCallingOrSelfPermission(permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, requestID)
            }
        }
    }

    companion object {
        private var pageIndex = 0
        private fun onBackupClicked(fragment: AppBackupFragment, v: View) {
            // The chooser opens at the current backup path, which must be non-null by this point.
            object : FileChooserDialog(fragment.getActivity(), File(fragment.backupPath!!), R.string.backup_backupto) {

                /**
                 * The path is committed first, then the field and label are updated, and then both
                 * tabs reload on the thread delivering this callback.
                 */
                override fun onPathSelected(path: String) {
                    fragment.getActivity()!!.getSharedPreferences(fragment.getActivity()!!.getPackageName(), Context.MODE_PRIVATE)
                            .edit().putString("backupto", path).commit()
                    fragment.backupPath = path
                    fragment.textView.setText(fragment.backupPath)
                    fragment.refreshTabs()
                }
            }
        }
    }

}
