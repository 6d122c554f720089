package com.jalvero.ipod.menu

import android.content.Context
import android.os.Environment
import android.support.v4.media.MediaBrowserCompat
import com.jalvero.ipod.utils.PreferenceHelper

/**
 * Keeps only media items whose containing folder is enabled in preferences.
 */
internal fun ArrayList<MediaBrowserCompat.MediaItem>.filterDirectories(context: Context): List<MediaBrowserCompat.MediaItem> {
    return filter { item ->
        val uri = item.description.mediaUri
        // Items with no URI, or no path or file name, are always kept.
        if (uri == null) {
            true
        } else {
            val path = uri.path
            val fileName = uri.lastPathSegment

            return@filter if (fileName == null || path == null) {
                true
            } else {
                // Strips the file name and external storage root, leaving the relative folder the
                // enabled check works on.
                val folderName = path.replace(fileName, "")
                        .replace(Environment.getExternalStorageDirectory().toString() + "/", "")
                PreferenceHelper.isFolderEnabled(context, folderName)
            }
        }
    }
}
