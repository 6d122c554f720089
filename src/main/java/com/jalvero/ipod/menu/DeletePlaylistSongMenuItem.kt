/*
 * Menu entry pairing a playlist id with a song id; the caller always supplies the label.
 */
package com.jalvero.ipod.menu

import android.content.Context

data class DeletePlaylistSongMenuItem(val context: Context,
                                      override var text: String,
                                      val playlistId: String,
                                      val songId: String) : MenuItem()
