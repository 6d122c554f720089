/*
 * Playlists entry whose label comes from a string resource; each read of menu builds a fresh
 * submenu by calling MusicMenu.getPlaylists.
 */
package com.jalvero.ipod.menu

import android.content.Context
import com.jalvero.ipod.R

data class PlaylistsMenuItem(val context: Context) : MenuItem(), SongsFilterItem, MoreImageItem {

    override var text: String = context.getString(R.string.playlists)
    override var isSingleLine: Boolean = true

    override val menu: Menu? get() {
        return MusicMenu.getPlaylists(context)
    }

    override val imageResource: Int get() {
        return R.drawable.ic_navigate_next
    }
}
