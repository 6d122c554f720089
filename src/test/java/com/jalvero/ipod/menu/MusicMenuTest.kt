/*
 * Feeds MusicMenu a library of MediaItems built like the service's, then checks the menus derived
 * from it: folder filtering through the Settings menu, artist and album grouping with track order,
 * comma-split genres, and playlists read from the MediaProvider of stubs. MusicMenu holds the
 * library in shared state, so each test sets it with setMusic first and the @After method empties
 * it again.
 */
package com.jalvero.ipod.menu

import android.content.pm.ProviderInfo
import android.media.MediaMetadata
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import com.jalvero.ipod.R
import com.jalvero.ipod.music.Playlists
import com.jalvero.ipod.stubs.MediaProvider
import com.jalvero.ipod.ui.RecordingListener
import com.jalvero.ipod.ui.MenuItemAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MusicMenuTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A song as the service lists it: artist as subtitle, album as description, genre and track in the extras. */
    private fun song(id: Int, title: String, artist: String = "", album: String = "", track: Long = 0, genre: String = "", folder: String = "Music") =
        MediaItem(
            MediaDescriptionCompat.Builder().setMediaId("$id").setTitle(title).setSubtitle(artist).setDescription(album)
                .setMediaUri(Uri.parse("${Environment.getExternalStorageDirectory()}/$folder/$id.mp3"))
                .setExtras(Bundle().apply {
                    // An empty genre is the default. Song 3 in the genre test keeps it and appears
                    // under no genre.
                    putString(MediaMetadata.METADATA_KEY_GENRE, genre)
                    // Within an album, songs follow this number. First Gear lists ids 2, 1, 4 for
                    // tracks 1, 2, 3.
                    putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, track)
                }).build(),
            MediaItem.FLAG_PLAYABLE
        )

    @After
    fun forgetTheLibrary() {
        // Without this reset, the next test would start from this test's songs and fetched flag.
        MusicMenu.setMusic(emptyList())
        MusicMenu.hasFetchedMusic = false
    }

    /**
     * Fails with a NullPointerException if no menu is given.
     */
    private fun texts(menu: Menu?) = menu!!.items.map { it.text }
    /**
     * Throws ClassCastException for any item that is not a SongsFilterItem. The result can be
     * null.
     */
    private fun open(item: MenuItem) = (item as SongsFilterItem).menu

    @Test
    fun aFolderSwitchedOffLeavesEveryList() {
        // The three songs sit in Music, Download and Music/Live, so each folder holds exactly one
        // song.
        MusicMenu.setMusic(listOf(
            song(1, "A", "X", "One", genre = "Rock"), song(2, "B", "Y", "Two", genre = "Jazz", folder = "Download"),
            song(3, "C", "X", "One", folder = "Music/Live")
        ))
        assertEquals(listOf("A", "B", "C"), texts(MusicMenu.getAllSongs(app)))
        val settings = SettingsMenu.getSettingsMenu(app)
        val listener = RecordingListener()
        val adapter = MenuItemAdapter(listener.proxy, settings)
        // Position 4 of the Settings menu is Folders.
        settings.selectedPosition = 4
        adapter.selectItem(true) // Folders
        // Folder names end in a slash and come sorted. Music/Live is listed apart from Music.
        assertEquals(listOf("Download/", "Music/", "Music/Live/"), texts(adapter.menu))
        adapter.selectItem(true) // Download/ off
        // Switching a folder reaches the listener as onSettingUpdated, with the item's text.
        assertEquals(listOf("onSettingUpdated(folder:Download/)"), listener.calls)
        adapter.moveBack()
        adapter.moveBack() // leaving Settings from Folders drops the cached lists
        // Song 2 was the only song in Download, so its artist Y, album Two and genre Jazz vanish
        // along with it.
        assertEquals(listOf("A", "C"), texts(MusicMenu.getAllSongs(app)))
        assertEquals(listOf("X"), texts(MusicMenu.getArtists(app)))
        assertEquals(listOf("One"), texts(MusicMenu.getAlbums(app)))
        assertEquals(listOf("Rock"), texts(MusicMenu.getGenres(app)))
        assertEquals(listOf("1", "3"), MusicMenu.getSongs(app).map { it.mediaId })
        val folders = MusicMenu.getFolders(app) // still lists the folder, to switch it back on
        // Download sorts first, so its Off comes first.
        assertEquals(listOf("Off", "On", "On"), folders.items.map { (it as PreferenceMenuItem).secondText })
    }

    @Test
    fun anArtistWithMoreThanOneAlbumOpensAllAndTheAlbumsElseItsSongs() {
        MusicMenu.setMusic(listOf(
            song(1, "Ignition", "Rivets", "First Gear", 2), song(2, "Spark Plug", "Rivets", "First Gear", 1),
            song(3, "Overdrive", "Rivets", "Second Gear", 1), song(4, "Open Road", "Rivets", "First Gear", 3),
            song(5, "Velvet", "Mona", "Blue Hours", 2), song(6, "Autumn", "Mona", "Blue Hours", 1)
        ))
        // Artists come sorted by name, so Mona is destructured before Rivets.
        val (mona, rivets) = MusicMenu.getArtists(app).items.map(::open)
        // With two albums, the artist menu starts with All and then lists the albums.
        assertEquals("Rivets" to listOf("All", "First Gear", "Second Gear"), rivets!!.name to texts(rivets))
        // All orders by track number across albums (1, 1, 2, 3). The tie keeps library order, so
        // Spark Plug (id 2) comes before Overdrive (id 3), not by title.
        assertEquals(listOf("Spark Plug", "Overdrive", "Ignition", "Open Road"), texts(open(rivets.items[0])))
        // With one album, the artist opens the songs directly, in track order: Autumn (1), then
        // Velvet (2).
        assertEquals("Mona" to listOf("Autumn", "Velvet"), mona!!.name to texts(mona))
        val album = open(MusicMenu.getAlbums(app).items.single { it.text == "First Gear" })!!
        assertEquals(listOf("2", "1", "4"), album.items.map { (it as MusicSongMenuItem).id })
    }

    @Test
    fun genresAreSplitOnCommasAndTrimmed() {
        // "Rock, Jazz" gives Rock and Jazz. " Jazz " is trimmed to the same Jazz. "Blues," yields
        // only Blues. Song 3 has no genre.
        MusicMenu.setMusic(listOf(song(1, "B", genre = "Rock, Jazz"), song(2, "A", genre = " Jazz "), song(3, "C"), song(4, "D", genre = "Blues,")))
        val genres = MusicMenu.getGenres(app)
        assertEquals(listOf("Blues", "Jazz", "Rock"), texts(genres))
        // Jazz holds A (from " Jazz ") and B (from "Rock, Jazz"). A comes first, although the
        // library lists B first.
        assertEquals(listOf("A", "B"), texts(open(genres.items[1])))
    }

    @Test
    fun emptyPlaylistsShowTheHintAndOnTheGoNumbersContinue() {
        // Registers the MediaProvider under the "media" authority so that Playlists' queries reach
        // it.
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        MusicMenu.setMusic(listOf(song(1, "A"), song(2, "B")))
        // The same hint stands in the playlist list when there are none, and inside a playlist
        // that is empty.
        val hint = listOf(app.getString(R.string.create_playlist_info))
        assertEquals(hint, texts(MusicMenu.getPlaylists(app)))
        listOf("On-The-Go 1", "Road", "On-The-Go 2").forEach { Playlists.createPlaylist(app, it) }
        // Playlists sort by name: On-The-Go 1, On-The-Go 2, Road. Index 2 is therefore Road.
        val road = MusicMenu.getPlaylists(app).items[2] as MusicPlaylistMenuItem
        assertEquals("Road" to hint, road.text to texts(road.menu))
        Playlists.addSongsToPlaylist(app, road.id.toLong(), "2")
        // The same item's menu now lists song 2, B.
        assertEquals(listOf("B"), texts(road.menu))
        val select = MusicMenu.getSelectPlaylistMenu(app, MusicSongMenuItem("A", "1"))
        // New Playlist comes first, then the existing playlists by name.
        assertEquals(listOf("New Playlist", "On-The-Go 1", "On-The-Go 2", "Road"), texts(select))
        val create = select.items[0] as CreatePlaylistMenuItem
        // The two existing On-The-Go playlists are counted, and the create item keeps the id of
        // the song it was opened for.
        assertEquals(2 to "1", create.onTheGoCount to create.songId)
    }
}
