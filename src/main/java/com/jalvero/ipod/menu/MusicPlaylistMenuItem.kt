/*
 * Playlist entry keyed by id, with text as its name; each read of menu rebuilds the playlist's
 * songs, or a hint item when it is empty.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R

data class MusicPlaylistMenuItem(
        val context: Context,
        override var text: String,
        val id: String
) : MenuItem(), SongsFilterItem, MoreImageItem {
    override var isSingleLine = true

    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }

    override val menu: Menu get() {
        return MusicMenu.getSongsForPlaylist(context, text, id)
    }
}
