/*
 * Song entry pairing the displayed title with its media id.
 */
package com.jalvero.ipod.menu

data class MusicSongMenuItem(
        override var text: String,
        var id: String,
        override var isSingleLine: Boolean = true

) : MenuItem()
