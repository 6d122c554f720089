/*
 * Runs Playlists against the MediaProvider of stubs. It creates two playlists, adds songs with a
 * repeated id, removes every entry of one song, and deletes a playlist, checking the listings
 * after each step.
 */
package com.jalvero.ipod.music

import android.content.pm.ProviderInfo
import com.jalvero.ipod.stubs.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun createAddDeleteASongAndDeleteAPlaylist() {
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        // createPlaylist returns a nullable result. getPlaylistId takes the numeric id from it.
        val road = Playlists.getPlaylistId(Playlists.createPlaylist(app, "Road")!!)
        val chill = Playlists.getPlaylistId(Playlists.createPlaylist(app, "Chill")!!)
        // Playlists come as id/name string pairs in name order, so Chill comes before Road.
        assertEquals(listOf("$chill" to "Chill", "$road" to "Road"), Playlists.getPlaylists(app))
        // Adding keeps the order given and allows duplicates. Song 3 ends up in Road twice.
        listOf("3", "1", "3", "2").forEach { Playlists.addSongsToPlaylist(app, road, it) }
        assertEquals(listOf("3", "1", "3", "2"), Playlists.getSongs(app, "$road"))
        assertEquals(emptyList<String>(), Playlists.getSongs(app, "$chill"))
        // Both entries of song 3 go, and the result is the row count, 2.
        assertEquals(2, Playlists.deletePlaylistSong(app, road, "3"))
        assertEquals(listOf("1", "2"), Playlists.getSongs(app, "$road"))
        // Deleting a playlist returns its row count, 1.
        assertEquals(1, Playlists.deletePlaylist(app, "$chill"))
        assertEquals(listOf("$road" to "Road"), Playlists.getPlaylists(app))
    }
}
