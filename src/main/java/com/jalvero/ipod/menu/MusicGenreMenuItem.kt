/*
 * Single-line genre entry with a next arrow; each read of menu recomputes the songs whose
 * comma-separated genre tag contains this exact text.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R

data class MusicGenreMenuItem(
        override var text: String,
        val context: Context
) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var isSingleLine = true

    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }

    override val menu: Menu get() {
        return MusicMenu.getSongsForGenre(context, text)
    }
}
