/*
 * A menu row holding a submenu, drawn on one line with a forward arrow.
 */
package com.jalvero.ipod.menu

import com.jalvero.ipod.R

data class MoreMenuItem(
        override var text: String,
        var menu: Menu
) : MenuItem(), MoreImageItem {
    override var isSingleLine = true

    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }
}
