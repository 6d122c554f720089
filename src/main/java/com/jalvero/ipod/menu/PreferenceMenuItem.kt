package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R
import com.jalvero.ipod.utils.BooleanPreference

/**
 * Menu row backed by a boolean preference stored under key, defaulting to default.
 */
data class PreferenceMenuItem(
    override var text: String,
    var context: Context,
    var key: String,
    var default: Boolean = true
) : MenuItem(), SecondTextItem {

    // TODO: see if there's a way to avoid having the constructor params and also these variables
    private val preference: BooleanPreference = BooleanPreference(context, key, default)

    /**
     * Read on every access, so the on/off label follows toggles without rebuilding the item.
     */
    override val secondText: String
        get() {
            return context.getString(
                if (isOn()) R.string.preference_on else R.string.preference_off
            )
        }

    /**
     * Return true if the preference this menu item represents is on
     */
    private fun isOn(): Boolean {
        return preference.isOn
    }

    /**
     * Persists the flipped value; secondText reflects it on its next read.
     */
    fun toggle() {
        preference.toggle()
    }
}
