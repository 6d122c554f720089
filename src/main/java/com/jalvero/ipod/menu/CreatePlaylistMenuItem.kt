/*
 * Menu entry for creating a playlist from a song; the label defaults to the new-playlist string
 * unless text is passed.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

data class CreatePlaylistMenuItem(val context: Context,
                                  override var text: String = context.getString(R.string.new_playlist),
                                  val songId: String,
                                  val onTheGoCount: Int) : MenuItem()
