/*
 * Shows and edits the repeat mode, stored as a string preference under KEY_REPEAT that defaults to
 * REPEAT_ALL. Construction first moves any old boolean "repeatAll" setting into that preference.
 * secondText turns the stored value into a localized label, and menu builds a three-option submenu
 * whose RepeatMenuItem entries all write to this same preference object.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R
import com.jalvero.ipod.utils.BooleanPreference
import com.jalvero.ipod.utils.PreferenceHelper
import com.jalvero.ipod.utils.StringPreference

class RepeatPreferenceMenuItem(val context: Context, override var text: String =
    context.getString(R.string.repeat)) : MenuItem(), SecondTextItem {

    /**
     * Declared before the init block, so it is already set when the migration runs, because Kotlin
     * runs initializers in source order.
     */
    private val preference: StringPreference = StringPreference(context, KEY_REPEAT, REPEAT_ALL)

    override val secondText: String
        get() {
            // A stored value outside the three constants throws here, whereas menu falls back to
            // index 0.
            return when (preference.get()) {
                REPEAT_ALL -> context.getString(R.string.repeat_all)
                REPEAT_ONE -> context.getString(R.string.repeat_one)
                REPEAT_NONE -> context.getString(R.string.repeat_none)
                else -> throw IllegalStateException("Unknown Repeat Option")
            }
        }

    // Migrate from the old repeat system
    init {
        if (PreferenceHelper.hasPreference(context, "repeatAll")) {
            val bp = BooleanPreference(context, "repeatAll", true)
            if (bp.isOn) {
                preference.set(REPEAT_ALL)
            } else {
                preference.set(REPEAT_NONE)
            }
            // Removing the old key means the migration runs at most once.
            PreferenceHelper.clear(context, "repeatAll")
        }
    }

    val menu: Menu get() {
        return Menu(
            context.getString(R.string.repeat),
            listOf(
                RepeatMenuItem(context.getString(R.string.repeat_all), preference, REPEAT_ALL),
                RepeatMenuItem(context.getString(R.string.repeat_one), preference, REPEAT_ONE),
                RepeatMenuItem(context.getString(R.string.repeat_none), preference, REPEAT_NONE)
            )
            ,
            when(preference.get()) {
                REPEAT_ALL -> 0
                REPEAT_ONE -> 1
                REPEAT_NONE -> 2
                else -> 0
            }
        )
    }

    companion object {
        const val KEY_REPEAT = "repeat"
        const val REPEAT_ALL = "all"
        const val REPEAT_ONE = "one"
        const val REPEAT_NONE = "none"
    }
}
