/*
 * Reads and edits MediaStore audio playlists on the external volume through the content resolver.
 * createPlaylist returns the new row's Uri, and getPlaylistId turns it into the numeric id that
 * the member methods take. Songs are appended by counting the existing members and using that
 * count as the next play_order. Reads return plain string ids and names, with playlists ordered by
 * name and songs by play_order, and each query closes its cursor before returning.
 */
package com.jalvero.ipod.music

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.ContentResolverCompat

object Playlists {
  fun addSongsToPlaylist(context: Context, playlistId: Long, songId: String): Uri? {
    val projection = arrayOf("_id")
    val uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId)
    val cursor =
      ContentResolverCompat.query(context.contentResolver, uri, projection, null, null, "play_order", null)
    // Ends as the number of member rows, because cursor.count is the same on every pass, and stays
    // 0 for a null or empty cursor. With 3 members, the new song gets play_order 3 and sorts after
    // them.
    var count = 0
    if (cursor != null && cursor.moveToFirst()) {
      do {
        count = cursor.count
      } while (cursor.moveToNext())
    }
    cursor?.close()

    val members = ContentValues()
    members.put("play_order", count)
    members.put("audio_id", songId)
    members.put("playlist_id", playlistId)

    return context.contentResolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), members)
  }

  fun createPlaylist(context: Context, name: String): Uri? {
    val playlists = ContentValues()
    playlists.put("name", name)
    // Stored in seconds since the epoch, as MediaStore keeps it.
    playlists.put("date_modified", System.currentTimeMillis() / 1000)

    return context.contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlists)
  }

  fun deletePlaylist(context: Context, playlistId: String): Int {
    return context.contentResolver.delete(
      MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id = ?", arrayOf(playlistId)
    )
  }

  fun deletePlaylistSong(context: Context, playlistId: Long, songId: String): Int {
    // Matches on audio_id, so every entry of that song in the playlist is removed; the result is
    // the number of rows deleted.
    return context.contentResolver.delete(
      MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), "audio_id = ?", arrayOf(songId)
    )
  }

  fun getPlaylistId(result: Uri): Long {
    // Takes the id from the last path segment of the Uri returned by createPlaylist; a non-numeric
    // segment makes toLong throw NumberFormatException.
    return result.pathSegments.last().toLong()
  }

  fun getPlaylists(context: Context): List<Pair<String, String>> {
    val projection = arrayOf("_id", "name")
    val cursor =
      ContentResolverCompat.query(context.contentResolver, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, "name", null)
    val playlists: MutableList<Pair<String, String>> = mutableListOf()
    if (cursor != null && cursor.moveToFirst()) {
      do {
        val id = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
        val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
        playlists.add(Pair(id, name))
      } while (cursor.moveToNext())
    }
    cursor?.close()
    return playlists
  }

  fun getSongs(context: Context, playlistId: String): List<String> {
    val projection = arrayOf("audio_id")
    // playlistId must parse as a Long, otherwise toLong throws before any query runs.
    val uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId.toLong())
    val cursor =
      ContentResolverCompat.query(context.contentResolver, uri, projection, "is_music != 0", null, "play_order", null)
    val songs: MutableList<String> = mutableListOf()
    if (cursor != null && cursor.moveToFirst()) {
      do {
        songs.add(cursor.getString(cursor.getColumnIndexOrThrow("audio_id")))
      } while (cursor.moveToNext())
    }
    cursor?.close()
    return songs
  }
}
