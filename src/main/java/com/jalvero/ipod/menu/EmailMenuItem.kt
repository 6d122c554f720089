/*
 * Menu entry for an email address, which defaults to its text, shown with a next arrow.
 */
package com.jalvero.ipod.menu

import com.jalvero.ipod.R

data class EmailMenuItem(override var text: String,
                         var address: String = text) : MenuItem(), MoreImageItem {
    override val imageResource: Int
        get() = R.drawable.ic_navigate_next
}
