/*
 * Songs entry whose label is read once from resources, while its submenu is rebuilt from
 * MusicMenu.getAllSongs on every read; it shows ic_navigate_next as its image.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

data class SongsMenuItem(val context: Context) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var text = context.getString(R.string.songs)
    override var isSingleLine = true

    override val menu: Menu get() {
        return MusicMenu.getAllSongs(context)
    }

    override val imageResource get() = R.drawable.ic_navigate_next
}
