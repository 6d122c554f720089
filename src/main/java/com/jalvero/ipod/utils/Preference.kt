/*
 * Base class for typed preferences: subclasses pass the context and key on every call, and reads
 * fall back to the given default when the key is absent. Writes go through apply, which updates
 * memory at once and saves to disk in the background, so a read straight after a set already sees
 * the new value.
 */
package com.jalvero.ipod.utils

import android.content.Context

/**
 * Typed reads and writes over the app's one preference file.
 */
open class Preference {
    protected fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return PreferenceHelper.getPreferences(context).getBoolean(key, defaultValue)
    }

    protected fun setBoolean(context: Context, key: String, value: Boolean) {
        PreferenceHelper.getPreferencesEditor(context).putBoolean(key, value).apply()
    }

    protected fun getInt(context: Context, key: String, defaultValue: Int): Int {
        return PreferenceHelper.getPreferences(context).getInt(key, defaultValue)
    }

    protected fun setInt(context: Context, key: String, value: Int) {
        PreferenceHelper.getPreferencesEditor(context).putInt(key, value).apply()
    }

    protected fun getString(context: Context, key: String, defaultValue: String): String {
        // The platform getString is declared nullable, so the elvis keeps this method's result
        // non-null by falling back to defaultValue.
        return PreferenceHelper.getPreferences(context).getString(key, defaultValue) ?: defaultValue
    }

    protected fun setString(context: Context, key: String, value: String) {
        PreferenceHelper.getPreferencesEditor(context).putString(key, value).apply()
    }
}
