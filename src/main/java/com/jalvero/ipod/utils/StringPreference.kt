/*
 * Binds one key and its default to a context, reading and writing the string value through the
 * base class.
 */
package com.jalvero.ipod.utils

import android.content.Context

class StringPreference(
    private val context: Context,
    private val key: String,
    private val default: String
) : Preference() {
    fun get(): String {
        return getString(context, key, default)
    }

    fun set(value: String) {
        setString(context, key, value)
    }
}
