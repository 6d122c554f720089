/*
 * Menu item with caller-supplied text whose image is the navigate-next arrow.
 */
package com.jalvero.ipod.menu

import com.jalvero.ipod.R

data class NowPlayingMenuItem(override var text: String) : MenuItem(), MoreImageItem {
    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }
}
