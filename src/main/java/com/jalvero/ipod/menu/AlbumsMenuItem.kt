/*
 * Single-line Albums row with a next arrow whose submenu is not stored: each read of menu asks
 * MusicMenu for the album list again.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

data class AlbumsMenuItem(val context: Context) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var text = context.getString(R.string.albums)
    override var isSingleLine = true

    override val menu: Menu get() {
        return MusicMenu.getAlbums(context)
    }

    override val imageResource get() = R.drawable.ic_navigate_next
}
