/*
 * Playlist entry carrying playlist and song ids; each read of menu builds that playlist's songs
 * through MusicMenu.getSongsForPlaylist, passing its text and playlistId.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R

data class SelectPlaylistMenuItem(
    val context: Context,
    override var text: String,
    val playlistId: String,
    val songId: String
) : MenuItem(), SongsFilterItem, MoreImageItem {

    override var isSingleLine: Boolean = true

    override val menu: Menu? get() {
        return MusicMenu.getSongsForPlaylist(context, text, playlistId)
    }

    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }
}
