/*
 * Builds a one-level browse tree: the root id maps to every song the music source yields at
 * construction time, and a lookup of any other id returns null.
 */
package com.jalvero.ipod.service

import android.support.v4.media.MediaMetadataCompat

const val BROWSABLE_ROOT = "/"
const val EMPTY_ROOT = "@empty@"
const val MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"

class BrowseTree(musicSource: MusicSource) {
  val searchableByUnknownCaller = true
  private val mediaIdToChildren = mutableMapOf<String, MutableList<MediaMetadataCompat>>()

  init {
    val rootList = mediaIdToChildren[BROWSABLE_ROOT] ?: mutableListOf()
    mediaIdToChildren[BROWSABLE_ROOT] = rootList
    for (song in musicSource) {
      rootList += song
    }
  }

  operator fun get(mediaId: String) = mediaIdToChildren[mediaId]
}
