/*
 * Loads the device's local music from MediaStore into a list of MediaMetadataCompat entries and
 * exposes that list by iteration. load checks PermissionsHelper and StorageHelper, then runs the
 * catalog query on the IO dispatcher, and from turns each row into metadata, running one extra
 * genre query per song. State moves from STATE_CREATED through STATE_INITIALIZING to
 * STATE_INITIALIZED, or goes straight to STATE_ERROR. The inherited state setter calls the ready
 * listeners only for those last two states. Until a load succeeds, iteration yields nothing.
 */
package com.jalvero.ipod.service

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore.Audio.AudioColumns
import android.provider.MediaStore.Audio.Genres
import android.provider.MediaStore.Audio.Media
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat

import androidx.core.content.ContentResolverCompat

import com.jalvero.ipod.utils.PermissionsHelper
import com.jalvero.ipod.utils.StorageHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A local source of music that's on the device
 */
class LocalMediaSource(val context: Context) : AbstractMusicSource() {

  /**
   * Replaced as a whole by each successful load. reset leaves it as it is, so iteration still
   * yields the last loaded songs.
   */
  private var catalog: List<MediaMetadataCompat> = emptyList()

  init {
    state = STATE_CREATED
  }

  override fun iterator(): Iterator<MediaMetadataCompat> =
    catalog.iterator()

  private suspend fun fetchCatalog(): List<MediaMetadataCompat> {
    return withContext(Dispatchers.IO) {
      val columns = arrayOf(
        AudioColumns._ID,
        AudioColumns.ARTIST_ID,
        AudioColumns.ARTIST,
        AudioColumns.ALBUM_ID,
        AudioColumns.ALBUM,
        AudioColumns.TITLE,
        AudioColumns.DURATION,
        AudioColumns.TRACK,
        AudioColumns.DATA,
        AudioColumns.IS_PODCAST
      )
      // Keeps only rows flagged as music, ordered by MediaStore's default sort order for audio.
      val selection = "${AudioColumns.IS_MUSIC} != 0"
      val sortOrder = Media.DEFAULT_SORT_ORDER
      val cursor =
        ContentResolverCompat.query(context.contentResolver, Media.EXTERNAL_CONTENT_URI, columns, selection, null, sortOrder, null)

      val catalog = mutableListOf<MediaMetadataCompat>()

      if (cursor != null) {
        // A new cursor sits before the first row, so moveToNext visits every row; a null cursor
        // leaves the catalog empty.
        while (cursor.moveToNext()) {
          catalog += from(MediaMetadataCompat.Builder(), cursor).build()
        }
      }

      if (cursor != null && !cursor.isClosed) {
        cursor.close()
      }

      catalog
    }
  }

  /**
   * @param builder a MediaMetadataCompat.Builder
   */
  private fun from(builder: MediaMetadataCompat.Builder, data: Cursor): MediaMetadataCompat.Builder {
    // The art Uri is built from the album id for every row, whether or not the album has art, and
    // is used for both art keys.
    val albumArtworkUri = getAlbumCover(albumId = data.getLong(data.getColumnIndex(AudioColumns.ALBUM_ID)))

    fun getColumnStringVal(column: String): String? {
      return data.getString(data.getColumnIndex(column))
    }
    fun getColumnLongVal(column: String): Long {
      return data.getLong(data.getColumnIndex(column))
    }
    fun getColumnIntVal(column: String): Int {
      return data.getInt(data.getColumnIndex(column))
    }

    // Read as an Int. Its decimal string becomes the media id, and the Int itself keys the genre
    // query below.
    val mediaId = getColumnIntVal(AudioColumns._ID)

    with(builder) {
      // Media ID
      putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId.toString())
      // Title
      putString(MediaMetadataCompat.METADATA_KEY_TITLE, getColumnStringVal(AudioColumns.TITLE))
      // Artist
      putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getColumnStringVal(AudioColumns.ARTIST))
      // Album
      putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getColumnStringVal(AudioColumns.ALBUM))
      // Duration
      putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getColumnLongVal(AudioColumns.DURATION))
      // File location
      putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, getColumnStringVal(AudioColumns.DATA))
      // Album art
      putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtworkUri.toString())
      // Track Number
      putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, getColumnLongVal(AudioColumns.TRACK))
      // Custom keys: every entry is marked playable, and the value of the podcast column is copied
      // as a long.
      putLong("com.jalvero.ipod.media.METADATA_KEY_FLAGS", MediaBrowserCompat.MediaItem.FLAG_PLAYABLE.toLong())
      putLong("com.jalvero.ipod.media.METADATA_KEY_IS_PODCAST", getColumnIntVal(AudioColumns.IS_PODCAST).toLong())

      // Display Title
      putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getColumnStringVal(AudioColumns.TITLE))
      // Display Artist
      putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, getColumnStringVal(AudioColumns.ARTIST))
      // Display Album name
      putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, getColumnStringVal(AudioColumns.ALBUM))
      // Album cover
      putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, albumArtworkUri.toString())
      // Genres, comma separated
      putString(MediaMetadataCompat.METADATA_KEY_GENRE, getGenre(mediaId).joinToString(","))
      // Download status: always reported as downloaded
      putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
    }

    return builder
  }

  /**
   * MediaStore's album art for the album, whether or not the album has any.
   */
  fun getAlbumCover(albumId: Long): Uri =
    ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)

  /**
   * Runs a separate query per song against the genres for that audio id. A song with genres Rock
   * and Pop yields [Rock, Pop], which from joins to "Rock,Pop". A song with no genres yields an
   * empty list and an empty string.
   */
  private fun getGenre(id: Int): List<String> {
    val uri = Genres.getContentUriForAudioId("external", id)
    val cursor = ContentResolverCompat.query(context.contentResolver, uri, arrayOf(Genres.NAME), null, null, null, null)
    val genres = mutableListOf<String>()

    if (cursor != null && cursor.moveToFirst()) {
      do {
        genres.add(cursor.getString(cursor.getColumnIndex(Genres.NAME)))
      } while (cursor.moveToNext())
    }

    cursor?.close()

    return genres
  }

  override suspend fun load() {
    // Both failure checks set STATE_ERROR without touching the catalog, and the setter then calls
    // the listeners with false.
    if (!PermissionsHelper.hasPermissions(context)) {
      state = STATE_ERROR
    } else if (!StorageHelper.isMounted()) {
      state = STATE_ERROR
    } else {
      // Setting STATE_INITIALIZING does not notify listeners; only the assignment of
      // STATE_INITIALIZED after fetchCatalog returns calls them, with true.
      state = STATE_INITIALIZING
      catalog = fetchCatalog()
      state = STATE_INITIALIZED
    }
  }

  override fun reset() {
    state = STATE_CREATED
  }

  companion object {
    private const val TAG = "LocalMediaSource"
  }

}
