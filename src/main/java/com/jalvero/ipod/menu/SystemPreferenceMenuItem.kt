package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R
import com.jalvero.ipod.utils.BooleanPreference
import com.jalvero.ipod.utils.PreferenceHelper

/**
 * Menu row backed by a boolean preference stored under key, defaulting to whether the system
 * setting systemKey is on.
 */
data class SystemPreferenceMenuItem(
    override var text: String,
    var context: Context,
    var key: String,
    var systemKey: String
) : MenuItem(), SecondTextItem {

    private val preference: BooleanPreference = BooleanPreference(
        context, key, PreferenceHelper.hasSystemEnabled(context.contentResolver, systemKey)
    )

    override val secondText: String
        get() {
            return context.getString(
                if (preference.isOn) R.string.preference_on else R.string.preference_off
            )
        }

    fun toggle() {
        preference.toggle()
    }
}
