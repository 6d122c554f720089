/*
 * Album row whose displayed text is also the lookup key: each read of menu asks MusicMenu again
 * for the songs of the album named text.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R

/**
 * An album row that opens to the album's songs.
 */
data class MusicAlbumMenuItem(
        override var text: String,
        val context: Context
) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var isSingleLine = true

    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }

    override val menu: Menu get() {
        return MusicMenu.getSongsForAlbum(context, text)
    }
}
