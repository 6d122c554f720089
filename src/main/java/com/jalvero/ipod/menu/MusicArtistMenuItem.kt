/*
 * Artist entry that shows a next arrow and rebuilds its submenu on each read of menu.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R

data class MusicArtistMenuItem(
        override var text: String,
        val context: Context
) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var isSingleLine = true

    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }

    override val menu: Menu get() {
        val menu = MusicMenu.getAlbumsForArtist(context, text)
        // getAlbumsForArtist always prepends an all-songs item, so two items or fewer means at
        // most one album and the song list is shown directly.
        return if (menu.items.size <= 2) {
            MusicMenu.getSongsForArtist(context, text)
        } else {
            menu
        }
    }
}
