/*
 * One repeat option; set() writes its fixed value into the shared string preference.
 */
package com.jalvero.ipod.menu

import com.jalvero.ipod.utils.StringPreference

class RepeatMenuItem(
    override var text: String,
    var preference: StringPreference,
    var value: String
) : MenuItem() {
    fun set() {
        preference.set(value)
    }
}
