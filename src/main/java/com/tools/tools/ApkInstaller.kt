package com.tools.tools

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.pelsaza.paid.R
import java.io.File
import java.util.Locale

/**
 * Hands files to other apps through the app's FileProvider.
 */
object ApkInstaller {
    const val AUTHORITY = "com.pelsaza.paid.provider"
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * Opens the file with the app that handles its MIME type (from the extension; unknown
     * extensions go out as any type).
     */
    fun openFile(activity: Activity, path: String) {
        val extension = File(path).name.substringAfterLast('.', "").lowercase(Locale.getDefault())
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: if (extension == "apk") APK_MIME else "*/*"
        view(activity, path, mime)
    }

    /**
     * Starts the system package installer for the APK at path.
     */
    fun install(activity: Activity, path: String) {
        view(activity, path, APK_MIME)
    }

    private fun view(activity: Activity, path: String, mime: String) {
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, File(path))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show()
        }
    }
}
