/*
 * Checks that LocalMediaSource.load needs both the READ_EXTERNAL_STORAGE permission and mounted
 * storage. Without either, it ends in STATE_ERROR with no songs. With both, it reads every song of
 * the MediaProvider from stubs into MediaMetadataCompat. Each load reports to onReadyListeners,
 * true only on success. The song list is sorted by title ignoring case. Artist, album, raw genre,
 * track number, duration and path are all copied over.
 */
package com.jalvero.ipod.service

import android.Manifest
import android.content.pm.ProviderInfo
import android.os.Environment
import android.support.v4.media.MediaMetadataCompat
import com.jalvero.ipod.stubs.MediaProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalMediaSourceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loadFailsWithoutPermissionOrStorageAndListsTheSongsWithBoth() {
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val source = LocalMediaSource(app)
        val told = mutableListOf<Boolean>()
        // Records the Boolean of each ready call, one per load.
        source.onReadyListeners += { told += it }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        runBlocking { source.load() }
        // Storage is mounted but the permission is missing, so the load fails and lists nothing.
        assertEquals(STATE_ERROR to emptyList<MediaMetadataCompat>(), source.state to source.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        runBlocking { source.load() }
        // Now the permission is granted but the storage is removed, so the load fails again.
        assertEquals(STATE_ERROR, source.state)

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        runBlocking { source.load() }
        // Three loads give three calls: false, false, then true for the one that succeeded.
        assertEquals(STATE_INITIALIZED to listOf(false, false, true), source.state to told)
        val titles = source.map { it.getString(MediaMetadataCompat.METADATA_KEY_TITLE) }
        // Every song of the provider is listed, sorted by lowercase title.
        assertEquals(MediaProvider.songs.size to titles.sortedBy { it.lowercase() }, titles.size to titles)
        val song = source.single { it.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "Cruise Control" }
        val keys = listOf(MediaMetadataCompat.METADATA_KEY_ARTIST, MediaMetadataCompat.METADATA_KEY_ALBUM, MediaMetadataCompat.METADATA_KEY_GENRE)
        // The genre stays raw as "Rock,Jazz". Splitting it is left to the menus.
        assertEquals(listOf("The Rivets", "Second Gear", "Rock,Jazz"), keys.map(song::getString))
        // Duration is in milliseconds: 222000 ms is 3:42.
        assertEquals(2L to 222000L, song.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) to song.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        // The media URI is the file path from the provider.
        assertEquals(MediaProvider.songs.single { it.path.endsWith("/Cruise Control.mp3") }.path, song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
    }
}
