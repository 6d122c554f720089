/*
 * Reports whether external storage is currently readable.
 */
package com.jalvero.ipod.utils

import android.os.Environment

object StorageHelper {
    fun isMounted(): Boolean {
        return when (Environment.getExternalStorageState()) {
            // A read-only mount also counts, so true does not mean writes will succeed.
            Environment.MEDIA_MOUNTED,
            Environment.MEDIA_MOUNTED_READ_ONLY -> true
            else -> false
        }
    }
}
