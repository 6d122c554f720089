/*
 * Menu entry naming the playlist to delete by id, labelled with the delete string by default.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

data class DeletePlaylistMenuItem(val context: Context,
                                  override var text: String = context.getString(R.string.delete),
                                  val playlistId: String) : MenuItem()
