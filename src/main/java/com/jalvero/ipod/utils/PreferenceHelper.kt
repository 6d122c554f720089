/*
 * Gives access to the app's private SharedPreferences file, with the setting keys and helpers to
 * read, clear and reset them. Every helper goes through getPreferences, so all settings share one
 * file. Folder switches are stored under keys built from the folder path, while system settings
 * are read separately from Settings.System.
 */
package com.jalvero.ipod.utils

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

class PreferenceHelper {
    companion object {
        private const val PREF_FILE_NAME = "com.jalvero.ipod"

        const val KEY_SHUFFLE = "shuffle"
        const val KEY_CLICKER = "clicker"
        const val KEY_CLICKER_SOUND = "clicker_sound"
        const val KEY_REPEAT_ALL = "repeatAll"

        const val KEY_WHEEL_STYLE = "wheel_style"
        const val KEY_WHEEL_COLOR = "wheel_color"
        const val KEY_BACKGROUND_COLOR = "color"
        const val KEY_DISPLAY_COLOR = "display_color"
        /**
         * Takes a folder path, so "/music" gives the key "folder:/music".
         */
        const val KEY_FOLDER_PATH = "folder:%s"

        fun reset(context: Context) {
            // Removes every key in the file, folder switches included.
            getPreferencesEditor(context).clear().apply()
        }

        fun hasPreference(context: Context, key: String): Boolean {
            return getPreferences(context).contains(key)
        }

        fun clear(context: Context, key: String) {
            return getPreferencesEditor(context).remove(key).apply()
        }

        fun isFolderEnabled(context: Context, path: String): Boolean {
            // A folder with no stored key counts as enabled.
            return getPreferences(context).getBoolean(
                    getFolderPathPreference(path), true)
        }

        // Nothing stores an allowed-folder list (folders are switched per key), so it is empty.
        fun getAllowedFolders(context: Context): List<String> = emptyList()

        fun hasSystemEnabled(contentResolver: ContentResolver, key: String): Boolean {
            // A missing setting and a zero both read as false, and any nonzero value reads as
            // true.
            return Settings.System.getInt(contentResolver, key, 0) != 0;
        }

        fun getFolderPathPreference(path: String): String {
            return String.format(KEY_FOLDER_PATH, path)
        }

        fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
        }

        fun getPreferencesEditor(context: Context): SharedPreferences.Editor {
            return getPreferences(context).edit()
        }
    }
}
