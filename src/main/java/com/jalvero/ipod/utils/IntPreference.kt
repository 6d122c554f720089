/*
 * Wraps a single integer setting under a fixed key, with -1 as the default unless another is
 * given.
 */
package com.jalvero.ipod.utils

import android.content.Context

class IntPreference(
    private val context: Context,
    private val key: String,
    private val defaultValue: Int = -1
) : Preference() {

    fun get(): Int {
        return getInt(context, key, defaultValue)
    }

    fun set(newValue: Int) {
        setInt(context, key, newValue)
    }
}
