/*
 * Loads the local song library, answers browse requests from BrowseTree over it, and plays a queue
 * of its songs through one MediaPlayer. A client starts playback with onPlayFromMediaId, which
 * sets queue and index. playCurrent then prepares the track asynchronously; the prepared listener
 * starts the player and publishes PLAYING, and completion goes to onTrackEnd to pick the next
 * song. Every state change passes through setState, which keeps the state field equal to what the
 * session last published, and the callbacks check that field to choose which player calls to make.
 */
package com.jalvero.ipod.service

import android.app.Activity
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import com.jalvero.ipod.MainActivity
import com.jalvero.ipod.service.extensions.toUri
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Serves the songs of LocalMediaSource as a flat browse tree and plays them with MediaPlayer.
 */
class RetroPodService : MediaBrowserServiceCompat() {

  private lateinit var session: MediaSessionCompat
  private lateinit var mediaSource: LocalMediaSource
  private val player = MediaPlayer()
  private val scope = MainScope()

  private var queue: List<MediaMetadataCompat> = emptyList()
  /**
   * Zero-based position in queue; it starts at 0 over an empty queue and is only used to pick a
   * song after a non-empty queue has been set.
   */
  private var index = 0
  private var state = PlaybackStateCompat.STATE_NONE
  private var repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE
  private var shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE

  override fun onCreate() {
    super.onCreate()
    mediaSource = LocalMediaSource(this)
    session = MediaSessionCompat(this, "RetroPodService").apply {
      setCallback(SessionCallback())
      setPlaybackState(PlaybackState.EMPTY_PLAYBACK_STATE)
      isActive = true
    }
    sessionToken = session.sessionToken

    // prepareAsync in playCurrent finishes here, so playback starts and PLAYING is published only
    // once the track is ready.
    player.setOnPreparedListener {
      it.start()
      setState(PlaybackStateCompat.STATE_PLAYING)
    }
    player.setOnCompletionListener { onTrackEnd() }
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener, which would advance the queue.
    player.setOnErrorListener { _, _, _ ->
      setState(PlaybackStateCompat.STATE_ERROR)
      true
    }

    scope.launch { mediaSource.load() }
  }

  override fun onDestroy() {
    scope.cancel()
    player.release()
    session.isActive = false
    session.release()
    super.onDestroy()
  }

  override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
    BrowserRoot(BROWSABLE_ROOT, null)

  /**
   * Before the first load finishes, the result is detached and answered from a ready listener
   * instead. A failed load sends null, and each such call adds a listener of its own.
   */
  override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
    if (mediaSource.isInitialized) {
      result.sendResult(children(parentId))
    } else {
      result.detach()
      // The source keeps its listeners and calls them again on every later load, so this one
      // answers only once.
      var waiting = true
      mediaSource.onReadyListeners += { loaded ->
        if (waiting) {
          waiting = false
          result.sendResult(if (loaded) children(parentId) else null)
        }
      }
    }
  }

  /**
   * MediaMetadataCompat.getDescription leaves out the genre and the track number, which the music
   * menus read from the description's extras.
   */
  private fun children(parentId: String) = BrowseTree(mediaSource)[parentId]?.map { song ->
    val description = song.description
    val extras = Bundle(description.extras ?: Bundle()).apply {
      putString(MediaMetadata.METADATA_KEY_GENRE, song.getString(MediaMetadataCompat.METADATA_KEY_GENRE))
      putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, song.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER))
    }
    // Flags come from a custom metadata long; MediaMetadataCompat.getLong gives 0 for a missing
    // key, which makes the item neither browsable nor playable.
    MediaItem(
      MediaDescriptionCompat.Builder()
        .setMediaId(description.mediaId)
        .setTitle(description.title)
        .setSubtitle(description.subtitle)
        .setDescription(description.description)
        .setIconUri(description.iconUri)
        .setMediaUri(description.mediaUri)
        .setExtras(extras)
        .build(),
      song.getLong("com.jalvero.ipod.media.METADATA_KEY_FLAGS").toInt()
    )
  }?.toMutableList()

  /**
   * Every caller reaches this only with a non-empty queue, so queue[index] is in range.
   */
  private fun playCurrent() {
    val song = queue[index]
    session.setMetadata(song)
    // reset returns the player to idle, the state in which setDataSource is legal, whatever state
    // the previous track left behind.
    player.reset()
    try {
      player.setDataSource(this, song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).toUri())
      setState(PlaybackStateCompat.STATE_BUFFERING)
      player.prepareAsync()
    } catch (e: IOException) {
      setState(PlaybackStateCompat.STATE_ERROR)
    }
  }

  /**
   * With two songs: at index 0, playback moves to index 1. At index 1, Repeat One replays that
   * song, Repeat All wraps to index 0, and with neither, playback stops.
   */
  private fun onTrackEnd() {
    when {
      repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE -> playCurrent()
      index < queue.size - 1 -> { index++; playCurrent() }
      repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL -> { index = 0; playCurrent() }
      else -> setState(PlaybackStateCompat.STATE_STOPPED)
    }
  }

  private fun shuffleRest() {
    // Keeps the current song and those before it, and shuffles only the rest; at index 2 of 10,
    // songs 0 to 2 stay put and songs 3 to 9 are reordered.
    queue = queue.take(index + 1) + queue.drop(index + 1).shuffled()
  }

  private fun setState(
    newState: Int,
    position: Long = if (newState == PlaybackStateCompat.STATE_PLAYING || newState == PlaybackStateCompat.STATE_PAUSED) player.currentPosition.toLong() else 0L
  ) {
    state = newState
    var actions = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
      PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
      PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
    // Skip to next is offered only when a later song exists or Repeat All can wrap; skip to
    // previous is always offered.
    if (index < queue.size - 1 || repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) {
      actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
    }
    session.setPlaybackState(
      PlaybackStateCompat.Builder().setState(newState, position, 1f).setActions(actions).build()
    )
  }

  private inner class SessionCallback : MediaSessionCompat.Callback() {
    override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
      when (command) {
        ACTION_LOAD_MEDIA -> scope.launch {
          mediaSource.load()
          if (mediaSource.isInitialized) {
            cb?.send(Activity.RESULT_OK, null)
            // Tells subscribers of the root to reload, which brings them back to onLoadChildren.
            notifyChildrenChanged(BROWSABLE_ROOT)
          } else {
            cb?.send(Activity.RESULT_CANCELED, null)
            session.sendSessionEvent(FAILURE, null)
          }
        }
        ACTION_PLAYLIST_INFO -> cb?.send(Activity.RESULT_OK, Bundle().apply {
          putInt(PLAYLIST_POSITION, index)
          putInt(PLAYLIST_COUNT, queue.size)
        })
      }
    }

    override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
      val songs = mediaSource.associateBy { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) }
      val ids = extras?.getStringArrayList(MainActivity.QUEUE) ?: listOf(mediaId)
      // Unknown ids are dropped, so the ids a, x, b with x missing from the library give a
      // two-song queue, and the index is then found in that shortened list.
      val newQueue = ids.mapNotNull { songs[it] }
      val newIndex = newQueue.indexOfFirst { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId }
      // A requested id that is not in the new queue leaves the current playback unchanged.
      if (newIndex < 0) return
      queue = newQueue
      index = newIndex
      if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) shuffleRest()
      playCurrent()
    }

    override fun onPlay() {
      // Paused resumes the player; stopped or failed restarts the current song; buffering, playing
      // and none do nothing.
      when (state) {
        PlaybackStateCompat.STATE_PAUSED -> {
          player.start()
          setState(PlaybackStateCompat.STATE_PLAYING)
        }
        PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_ERROR -> if (queue.isNotEmpty()) playCurrent()
      }
    }

    override fun onPause() {
      if (state == PlaybackStateCompat.STATE_PLAYING) {
        player.pause()
        setState(PlaybackStateCompat.STATE_PAUSED)
      }
    }

    override fun onStop() {
      // reset, unlike stop, is allowed in every player state, the error state included.
      player.reset()
      setState(PlaybackStateCompat.STATE_STOPPED)
    }

    override fun onSkipToNext() {
      when {
        index < queue.size - 1 -> index++
        repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL && queue.isNotEmpty() -> index = 0
        else -> return
      }
      playCurrent()
    }

    override fun onSkipToPrevious() {
      if (queue.isEmpty()) return
      // At the first song, this restarts that song from the top.
      if (index > 0) index--
      playCurrent()
    }

    override fun onSeekTo(pos: Long) {
      // Seeks only when a track is prepared; the requested position is published rather than read
      // back from the player.
      if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
        player.seekTo(pos.toInt())
        setState(state, pos)
      }
    }

    override fun onSetRepeatMode(mode: Int) {
      repeatMode = mode
      session.setRepeatMode(mode)
      // The skip-to-next action depends on the repeat mode.
      if (state != PlaybackStateCompat.STATE_NONE) setState(state)
    }

    override fun onSetShuffleMode(mode: Int) {
      shuffleMode = mode
      session.setShuffleMode(mode)
      // Turning shuffle off keeps the shuffled order; only turning it on reorders the queue.
      if (mode == PlaybackStateCompat.SHUFFLE_MODE_ALL) shuffleRest()
    }
  }

  companion object {
    const val ACTION_LOAD_MEDIA = "RetroPodService.ACTION_LOAD_MEDIA"
    const val ACTION_PLAYLIST_INFO = "RetroPodService.ACTION_PLAYLIST_INFO"
    const val PLAYLIST_POSITION = "RetroPodService.ACTION_PLAYLIST_INFO.position"
    const val PLAYLIST_COUNT = "RetroPodService.ACTION_PLAYLIST_INFO.count"
    const val FAILURE = "RetroPodService.FAILURE"
  }
}
