/*
 * Single-line entry labelled with the localized "all" string and a next arrow; every read of menu
 * rebuilds the artist's complete song list through MusicMenu.getSongsForArtist.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R

data class MusicAllArtistSongsMenuItem(
        val context: Context,
        val artist: String
) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var text = context.getString(R.string.all)
    override var isSingleLine = true

    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }

    override val menu: Menu get() {
        return MusicMenu.getSongsForArtist(context, artist)
    }
}
