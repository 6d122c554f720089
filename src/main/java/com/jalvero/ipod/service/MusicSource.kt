package com.jalvero.ipod.service

import android.support.v4.media.MediaMetadataCompat

const val STATE_CREATED = 1
const val STATE_INITIALIZING = 2
const val STATE_INITIALIZED = 3
const val STATE_ERROR = 4

private const val TAG = "MusicSource"

/**
 * Interface for accessing music/media data.
 */
interface MusicSource : Iterable<MediaMetadataCompat> {

    val onReadyListeners: ArrayList<(Boolean) -> Unit>
    val metaDataList: MutableList<MediaMetadataCompat>

    val state: Int
    val isInitialized: Boolean

    /**
     * Begins loading the music source.
     */
    suspend fun load()

    /**
     * Resets the source to its created state.
     */
    fun reset()

    /**
     * Derived classes should call this method when they have finished initializing (either
     * successfully or due to an error).
     *
     * @param success Whether the MusicSource was successfully loaded or not.
     */
    fun sourceLoaded(success: Boolean)
}

/**
 * Base Kotlin class to remove as much boilerplate code for derived classes as possible.
 */
abstract class AbstractMusicSource : MusicSource {

  override val onReadyListeners: ArrayList<(Boolean) -> Unit> = ArrayList()
  /**
   * Only STATE_INITIALIZED and STATE_ERROR notify listeners; the other states just store the
   * value.
   */
  override var state: Int = STATE_CREATED
    set(value) {
      if (value == STATE_INITIALIZED || value == STATE_ERROR) {
        // The field is written inside the lock so every listener reads the state it is being told
        // about; listeners run on the caller's thread while the lock is held.
        synchronized(onReadyListeners) {
          field = value
          // Listeners are not removed after firing, so each later terminal state notifies them all
          // again.
          onReadyListeners.forEach { listener ->
            listener(state == STATE_INITIALIZED)
          }
        }
      } else {
        field = value
      }
    }

  override val metaDataList = mutableListOf<MediaMetadataCompat>()

  override val isInitialized: Boolean
    get() = state == STATE_INITIALIZED

  override fun sourceLoaded(success: Boolean) {
    // Routes through the state setter, so listeners are notified in both cases.
    state = if (success) STATE_INITIALIZED else STATE_ERROR
  }

}
