/*
 * Wraps a single boolean setting stored under a fixed key.
 */
package com.jalvero.ipod.utils

import android.content.Context

class BooleanPreference(
    private val context: Context,
    private val key: String,
    private val defaultValue: Boolean = true
) : Preference() {

    val isOn: Boolean
        get() {
            return getBoolean(context, key, defaultValue)
        }

    fun toggle() {
        // Reads the current value before writing its negation, so an unset key with default true
        // gets stored as false.
        setBoolean(context, key, !isOn)
    }
}
