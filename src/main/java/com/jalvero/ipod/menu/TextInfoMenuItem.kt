package com.jalvero.ipod.menu

/**
 * A row showing a fixed info text beside its label.
 */
data class TextInfoMenuItem(override var text: String, val info: String) : MenuItem(), SecondTextItem {
    override val secondText: String
        get() = info
}
