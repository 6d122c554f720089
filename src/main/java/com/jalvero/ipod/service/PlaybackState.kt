package com.jalvero.ipod.service

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

object PlaybackState {
  /**
   * Has no title, which the activity reads as nothing playing.
   */
  val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder().build()

  val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()
}
