/*
 * Chooses and shows an icon for a file from its name's extension. Folders get a fixed drawable,
 * and most extensions map directly to a drawable resource ID. APKs and common images get small
 * marker values instead, so their icon is loaded from the file itself. getFileType sorts names
 * into numeric categories, and the index of each category matches its MIME pattern in mimeTypes.
 */
package app.app2sd

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Resources
import android.widget.ImageView
import com.pelsaza.paid.R
import com.tools.tools.BitmapUtils
import com.tools.tools.DeviceSettings
import java.io.File
import java.util.Locale

object FileIconHelper {
    // Markers for files whose icon is loaded from the file itself rather than from a drawable
    private const val KIND_APK = 1
    /**
     * These markers share the Int result with drawable IDs; aapt-generated resource IDs are large
     * (0x7f...), so 1 and 2 can't clash with them.
     */
    private const val KIND_PREVIEW = 2
    private val mimeTypes = arrayOf(
        "*/*",
        "image/*",
        "video/*",
        "application/vnd.android.package-archive",
        "audio/*",
        "text/*"
    )

    fun setFileIcon(
        context: Activity,
        pm: PackageManager,
        res: Resources,
        file: File,
        imageView: ImageView
    ) {
        val icon: Int = if (file.isDirectory) {
            R.drawable.kk
        } else {
            val name = file.name
            // Takes everything after the last dot: "a.tar.gz" gives "gz". With no dot, lastIndexOf
            // is -1, so the whole name is used and a file named "apk" counts as an APK.
            val extension = name.substring(name.lastIndexOf(".") + 1, name.length)
                .lowercase(Locale.getDefault())
            when (extension) {
                "apk" -> KIND_APK
                "avi", "mp4", "rmvb" -> R.drawable.ic_mp4
                "bmp", "gif", "ico", "jpg", "jpeg", "png" -> KIND_PREVIEW
                "doc", "docx" -> R.drawable.ic_wold
                "jar" -> R.drawable.ic_jar
                "m4a", "mid", "mp3", "ogg", "wav", "xmf" -> R.drawable.pop_ringtone
                "pdf" -> R.drawable.ic_pdf
                "rar", "zip" -> R.drawable.ic_zip
                "txt" -> R.drawable.ic_txt
                "xls", "xlsx" -> R.drawable.ic_excel
                else -> R.drawable.ic_unknow_file
            }
        }
        if (icon == KIND_APK) {
            try {
                val path = file.path
                // The !! throws when the archive can't be parsed, and the catch below then shows
                // the fallback icon.
                val packageArchiveInfo =
                    pm.getPackageArchiveInfo(path, PackageManager.GET_UNINSTALLED_PACKAGES)!!
                val applicationInfo = packageArchiveInfo.applicationInfo
                // Pointing both source paths at the archive lets getApplicationIcon read the icon
                // from an APK that isn't installed.
                applicationInfo!!.sourceDir = path
                applicationInfo.publicSourceDir = path
                imageView.setImageDrawable(pm.getApplicationIcon(applicationInfo))
                return
            } catch (e: Exception) {
                // Any failure while reading the APK falls back to the install drawable, tinted
                // with the theme's image tint color.
                imageView.setImageDrawable(
                    DeviceSettings.tintDrawable(
                        res,
                        R.drawable.pop_install,
                        DeviceSettings.getThemeColor(context, R.attr.color_imagetint)
                    )
                )
                return
            }
        }
        if (icon == KIND_PREVIEW) {
            BitmapUtils.loadImage(context, "file:///" + file.absolutePath, imageView)
        } else {
            imageView.setImageResource(icon)
        }
    }

    // 0 = other, 1 = image, 2 = video, 3 = apk, 4 = audio, 5 = text
    fun getFileType(fileName: String): Int {
        // Uses the same last-dot rule as setFileIcon.
        val dotIndex = fileName.lastIndexOf(".")
        // For example, "Song.MP3" gives "mp3", which maps to 4.
        val extension = fileName.substring(dotIndex + 1, fileName.length).lowercase(Locale.getDefault())
        var i = 0
        when (extension) {
            "3gp", "avi", "mp4" -> i = 2
            "gif", "jpg", "jpeg", "png", "bmp", "ico" -> i = 1
            "apk" -> i = 3
            "htm", "html", "txt", "xml" -> i = 5
            "m4a", "mid", "mp3", "ogg", "wav", "xmf" -> i = 4
        }
        // Extensions not listed above keep 0, the "other" category.
        return i
    }

    fun getMimeTypes(): Array<String> {
        return mimeTypes
    }
}
