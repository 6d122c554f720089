// Stands in for the phone's MediaStore media provider (authority "media"): an in-memory SQLite
// database seeded from stubs/songs.tsv that answers the audio, genre and playlist URIs of the app.
package com.jalvero.ipod.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import java.io.File

class MediaProvider : ContentProvider() {
  class Song(val id: Long, val path: String, val duration: Int)

  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    listOf(
      "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, " +
        "album TEXT, album_id INTEGER, track INTEGER, duration INTEGER, is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0)",
      "CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
      "CREATE TABLE genres_map (audio_id INTEGER, genre_id INTEGER)",
      "CREATE VIEW audio_genres AS SELECT g._id AS _id, g.name AS name, m.audio_id AS audio_id FROM genres g JOIN genres_map m ON m.genre_id = g._id",
      "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_modified INTEGER)",
      "CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
      "CREATE VIEW members_music AS SELECT m.*, a.is_music AS is_music FROM members m JOIN audio a ON a._id = m.audio_id"
    ).forEach(db::execSQL)
    val root = Environment.getExternalStorageDirectory().absolutePath
    val artists = mutableMapOf<String, Long>()
    val albums = mutableMapOf<String, Long>()
    songs = File("stubs/songs.tsv").readLines().filter { !it.startsWith("#") && it.isNotBlank() }.map { line ->
      val f = line.split("\t")
      val id = db.insert("audio", null, ContentValues().apply {
        put("_data", "$root/${f[0]}"); put("title", f[1]); put("title_key", f[1].lowercase())
        put("artist", f[2]); put("artist_id", artists.getOrPut(f[2]) { artists.size + 1L })
        put("album", f[3]); put("album_id", albums.getOrPut(f[3]) { albums.size + 1L })
        put("track", f[4].toInt()); put("duration", f[5].toInt())
      })
      f[6].split(",").filter { it.isNotEmpty() }.forEach { genre ->
        db.execSQL("INSERT OR IGNORE INTO genres (name) VALUES (?)", arrayOf(genre))
        db.execSQL("INSERT INTO genres_map (audio_id, genre_id) SELECT ?, _id FROM genres WHERE name = ?", arrayOf(id, genre))
      }
      Song(id, "$root/${f[0]}", f[5].toInt())
    }
    return true
  }

  /**
   * The table, and the column and value that the URI's id pins, of content://media/external/audio/...;
   * null for the URIs it does not hold, such as album art and image thumbnails.
   */
  private fun target(uri: Uri, reading: Boolean): Triple<String, String?, String?>? {
    val s = uri.pathSegments
    return when {
      s.size < 3 || s[1] != "audio" -> null
      s[2] == "media" && s.size == 3 -> Triple("audio", null, null)
      s[2] == "media" && s.size == 4 -> Triple("audio", "_id", s[3])
      s[2] == "media" && s[4] == "genres" -> Triple("audio_genres", "audio_id", s[3])
      s[2] == "playlists" && s.size == 3 -> Triple("playlists", null, null)
      s[2] == "playlists" && s.size == 4 -> Triple("playlists", "_id", s[3])
      s[2] == "playlists" && s[4] == "members" -> Triple(if (reading) "members_music" else "members", "playlist_id", s[3])
      else -> null
    }
  }

  private fun where(key: String?, selection: String?) =
    listOfNotNull(key?.let { "$it = ?" }, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }

  private fun args(value: String?, selectionArgs: Array<String>?) =
    (listOfNotNull(value) + (selectionArgs ?: emptyArray())).toTypedArray()

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
    target(uri, true)?.let { (table, key, value) ->
      db.query(table, projection, where(key, selection), args(value, selectionArgs), null, null, sortOrder)
    }

  /**
   * Neither insert, delete nor update tells content observers of the change, unlike MediaStore, so
   * an observer registered on these URIs hears nothing.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val (table, key, value) = target(uri, false)!!
    val row = ContentValues(values).apply { if (key != null) put(key, value) }
    return ContentUris.withAppendedId(uri, db.insert(table, null, row))
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
    target(uri, false)!!.let { (table, key, value) -> db.delete(table, where(key, selection), args(value, selectionArgs)) }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
    target(uri, false)!!.let { (table, key, value) -> db.update(table, values, where(key, selection), args(value, selectionArgs)) }

  /**
   * Gives null for every URI, where MediaStore returns the MIME type of the rows the URI names.
   */
  override fun getType(uri: Uri): String? = null

  companion object {
    /** The seeded songs, for the media player's durations. */
    var songs: List<Song> = emptyList()
  }
}
