/*
 * Single-line Genres row with a next arrow whose submenu is not stored: each read of menu asks
 * MusicMenu for the genre list again.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

data class GenresMenuItem(val context: Context) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var text = context.getString(R.string.genres)
    override var isSingleLine = true

    override val menu: Menu get() {
        return MusicMenu.getGenres(context)
    }

    override val imageResource get() = R.drawable.ic_navigate_next
}
