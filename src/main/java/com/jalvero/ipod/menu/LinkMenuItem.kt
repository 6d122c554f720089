package com.jalvero.ipod.menu

import com.jalvero.ipod.R

/**
 * Url defaults to the displayed text when not given separately.
 */
data class LinkMenuItem(override var text: String,
                        var url: String = text) : MenuItem(), MoreImageItem {
    override val imageResource: Int
        get() = R.drawable.ic_navigate_next
}
