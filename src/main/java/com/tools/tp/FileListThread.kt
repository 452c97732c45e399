/*
 * Fills the file manager's shared item list from one directory on a background thread, sorts it by
 * the saved "sort" preference, then messages the handler: 0 on success, 1 when listFiles returns
 * null.
 */
package com.tools.tp

import java.io.File

class FileListThread(private val currentDir: File, private val fileManager: FileManagerFragment) : Thread() {
    override fun run() {
        val fileArray = currentDir.listFiles()
        // Cleared before the null check, so a failed listing leaves the list empty.
        fileManager.items.clear()
        if (fileArray != null) {
            for (i in fileArray.indices) {
                val file = fileArray[i]
                if (file != null) {
                    try {
                        fileManager.items.add(fileManager.FileItem(file))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            fileManager.fileAdapter.sortItems(fileManager.prefs.getInt("sort", 0))
            fileManager.handler.sendEmptyMessage(0)
        } else {
            fileManager.handler.sendEmptyMessage(1)
        }
    }

}
