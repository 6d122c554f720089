/*
 * Menu item whose secondText is the song count, recomputed through MusicMenu on every read.
 */
package com.jalvero.ipod.menu

import android.content.Context

data class SongCountMenuItem(override var text: String, val context: Context) : MenuItem(),
    SecondTextItem {
    override val secondText: String
        get() = MusicMenu.getSongCount(context).toString()
}
